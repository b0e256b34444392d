/*
 * Builds one POST of the JSON body to ChatServer.URL plus the path, with the stored token as the
 * Authorization header, and runs it on an AsyncTask so the blocking call stays off the main
 * thread; send returns at once and the caller gets no result.
 */
package com.bravevik.requests;

import android.content.Context;
import android.os.AsyncTask;

import com.bravevik.utils.ChatServer;
import com.bravevik.utils.Me;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts a JSON body to the chat server off the UI thread, authorized by the stored token, as
 * DetailActivity1.getDistance does. A failure is only logged.
 */
class JsonPost {

    static void send(final Context context, final String path, final JSONObject body) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Request request = new Request.Builder()
                        .addHeader("Authorization", new Me(context).loadToken())
                        .post(RequestBody.create(JSON, body.toString()))
                        .url(ChatServer.URL + path)
                        .build();
                try {
                    Response response = new OkHttpClient().newCall(request).execute();
                    // Closing the response frees its body and connection; the status is never
                    // read, so an error reply counts as done.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
