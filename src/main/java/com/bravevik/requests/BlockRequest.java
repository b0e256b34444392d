package com.bravevik.requests;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the chat server to block the target for me, or to unblock it when it is blocked already.
 */
public class BlockRequest {
    private final Context context;
    private final String myId;
    private final String targetId;

    public BlockRequest(Context context, String myId, String targetId) {
        this.context = context;
        this.myId = myId;
        this.targetId = targetId;
    }

    public void makeRequest() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", myId);
            json.put("target", targetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonPost.send(context, "api/user/block", json);
    }
}
