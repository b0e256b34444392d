package com.bravevik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravevik.models.People;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, as the app's sign-in stores it in the "PREFERENCE" preferences: the
 * profile's JSON under "me", the user's id under "id" and the token that requests send as
 * Authorization under "token".
 */
public class Me {
    private final SharedPreferences prefs;

    public Me(Context context) {
        prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    public People loadMe() {
        try {
            return new People(new JSONObject(prefs.getString("me", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
            return new People(new JSONObject());
        }
    }

    public String loadId() {
        return prefs.getString("id", "");
    }

    public String loadToken() {
        return prefs.getString("token", "");
    }
}
