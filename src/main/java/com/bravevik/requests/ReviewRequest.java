/*
 * Wraps one review of a card as the JSON {_id, target, review} and hands it to JsonPost, which
 * posts it to api/user/review in the background.
 */
package com.bravevik.requests;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends my review of a swiped card to the chat server: "yes" or "no".
 */
public class ReviewRequest {
    private final Activity activity;
    private final String myId;
    private final String targetId;
    private final String review;

    public ReviewRequest(Activity activity, String myId, String targetId, String review) {
        this.activity = activity;
        this.myId = myId;
        this.targetId = targetId;
        this.review = review;
    }

    public void makeRequest() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", myId);
            json.put("target", targetId);
            json.put("review", review);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The activity only serves as the Context for reading the token; the call returns before
        // the request is sent.
        JsonPost.send(activity, "api/user/review", json);
    }
}
