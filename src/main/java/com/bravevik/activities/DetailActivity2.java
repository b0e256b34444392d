package com.bravevik.activities;

/**
 * The profile screen opened from the people, likes, matches and visits lists, with the extras
 * com.bravevik.DetailActivity2.*.
 */
public class DetailActivity2 extends DetailActivity1 {
}
