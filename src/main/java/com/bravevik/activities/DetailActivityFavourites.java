package com.bravevik.activities;

/**
 * The profile screen opened from the favourites list, with the extras
 * com.bravevik.DetailActivityFavourites.*.
 */
public class DetailActivityFavourites extends DetailActivity1 {
}
