package com.bravevik.models;

import org.json.JSONObject;

/**
 * A person the signed-in user matched with, as MatchAdapter lists them: the same fields as People.
 */
public class Matches extends People {

    public Matches(JSONObject json) {
        super(json);
    }
}
