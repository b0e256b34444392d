package com.bravevik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bravevik.utils.ChatServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * What the tests share: the chat server stand-in (stubs/server.js, started once at the address the
 * chat.server setting names, with the lines it prints kept), the signed-in user, and people.
 */
public final class TestSupport {
    /** A picture the app can load: a solid 200 x 200 square. */
    public static final String PICTURE =
            new File("src/main/res/drawable/placeholder_male.png").toURI().toString();
    private static final List<String> lines = new ArrayList<>();
    private static Process standIn;

    private TestSupport() {
    }

    /** Starts the stand-in, the first time, and forgets the lines it has printed so far. */
    public static void startStandIn() throws Exception {
        synchronized (lines) {
            lines.clear();
        }
        if (standIn != null) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(URI.create(ChatServer.URL).getPort()));
        standIn = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitLine("listening at " + ChatServer.URL);
    }

    /** Waits for the line the stand-in prints that holds every one of the parts, and gives it. */
    public static String awaitLine(String... parts) throws Exception {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (lines) {
                for (String line : lines) {
                    if (Arrays.stream(parts).allMatch(line::contains)) {
                        found[0] = line;
                    }
                }
            }
            return found[0] != null;
        }, "a line of the stand-in with " + Arrays.toString(parts) + "; it printed " + lines);
        return found[0];
    }

    /** Waits for the socket.io event from Anna to the recipient, with all five fields, and gives its line. */
    public static String awaitMessage(String event, String recipient, String recipientName) throws Exception {
        String line = awaitLine(event, "\"recipient\":\"" + recipient + "\"");
        assertTrue(line, line.matches(event + " \\{\"user\":\"anna\",\"recipient\":\"" + recipient
                + "\",\"username\":\"Anna\",\"recipientname\":\"" + recipientName + "\",\"time\":\\d{13}}"));
        return line;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + what);
    }

    /** Stores the signed-in user as the app's sign-in does: profile, id and token. */
    public static void signIn(Context context, JSONObject me) {
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("me", me.toString())
                .putString("id", me.optString("_id"))
                .putString("token", "token-" + me.optString("_id"))
                .commit();
    }

    /** A person with every field, as the chat server sends one; born the given years ago, less a day. */
    public static JSONObject person(String id, String name, int age) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("_id", id)
                .put("first_name", name)
                .put("user_birthday", String.valueOf(now - (long) (age * 365.25 * 86400) - 86400))
                .put("online", String.valueOf(now - 60))
                .put("gender", true)
                .put("picture", PICTURE)
                .put("picture1", PICTURE)
                .put("picture2", PICTURE)
                .put("picture3", PICTURE)
                .put("picture4", PICTURE)
                .put("about", name + " likes long walks")
                .put("work", "Engineer")
                .put("education", "University of Oslo")
                .put("hobbies", "Climbing")
                .put("location", "Moss")
                .put("latitude", "59.43")
                .put("androidID", "android-" + id)
                .put("iosID", "")
                .put("distance", 12)
                .put("number1", 82)
                .put("number2", 47)
                .put("number3", 90)
                .put("block", new org.json.JSONArray());
    }
}
