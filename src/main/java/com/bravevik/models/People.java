/*
 * Reads one person's JSON object once, in the constructor, into fields that the getters hand back
 * unchanged; nothing is parsed later and there are no setters. Missing text keys give "" through
 * optString, missing numbers give 0 through optInt, a missing or null gender gives null, and a
 * missing block array gives an empty list, so a profile built from "{}" (as Me.loadMe falls back
 * to) still answers every getter.
 */
package com.bravevik.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One person as the chat server sends it, read from its JSON under the names the getters carry.
 * Every text value, numbers and Unix times included, is kept as a String ("" when absent), since
 * the screens pass them on as string extras and compare them with equals; gender stays null when
 * the JSON has none.
 */
public class People {
    private String _id;
    private String first_name;
    private String user_birthday;
    private String online;
    private Boolean gender;
    private String picture;
    private String picture1;
    private String picture2;
    private String picture3;
    private String picture4;
    private String about;
    private String work;
    private String education;
    private String hobbies;
    private String location;
    private String latitude;
    private String androidID;
    private String iosID;
    private int distance;
    private int number1;
    private int number2;
    private int number3;
    /**
     * Created empty here so that getBlock never returns null, even when the JSON has no block
     * array.
     */
    private List<String> block = new ArrayList<>();

    public People(JSONObject json) {
        _id = json.optString("_id");
        first_name = json.optString("first_name");
        user_birthday = json.optString("user_birthday");
        online = json.optString("online");
        // isNull is true both for an absent key and for JSON null, so either gives null; only a
        // present value reaches optBoolean, which gives true for true or "true" and false for
        // anything else.
        gender = json.isNull("gender") ? null : json.optBoolean("gender");
        picture = json.optString("picture");
        picture1 = json.optString("picture1");
        picture2 = json.optString("picture2");
        picture3 = json.optString("picture3");
        picture4 = json.optString("picture4");
        about = json.optString("about");
        work = json.optString("work");
        education = json.optString("education");
        hobbies = json.optString("hobbies");
        location = json.optString("location");
        latitude = json.optString("latitude");
        androidID = json.optString("androidID");
        iosID = json.optString("iosID");
        distance = json.optInt("distance");
        number1 = json.optInt("number1");
        number2 = json.optInt("number2");
        number3 = json.optInt("number3");
        // optJSONArray gives null for an absent key or for a value that is not an array, which the
        // loop condition checks before reading length.
        JSONArray ids = json.optJSONArray("block");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // Each id is kept as text in array order, duplicates included: ["carla","ben"] becomes
            // carla, then ben.
            block.add(ids.optString(i));
        }
    }

    public String get_id() {
        return _id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getUser_birthday() {
        return user_birthday;
    }

    public String getOnline() {
        return online;
    }

    public Boolean getGender() {
        return gender;
    }

    public String getPicture() {
        return picture;
    }

    public String getPicture1() {
        return picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public String getPicture4() {
        return picture4;
    }

    public String getAbout() {
        return about;
    }

    public String getWork() {
        return work;
    }

    public String getEducation() {
        return education;
    }

    public String getHobbies() {
        return hobbies;
    }

    public String getLocation() {
        return location;
    }

    public String getlatitude() {
        return latitude;
    }

    public String getAndroidID() {
        return androidID;
    }

    public String getIosID() {
        return iosID;
    }

    public int getDistance() {
        return distance;
    }

    public int getNumber1() {
        return number1;
    }

    public int getNumber2() {
        return number2;
    }

    public int getNumber3() {
        return number3;
    }

    /** The ids this user has blocked; only the signed-in user's own profile carries them. */
    public List<String> getBlock() {
        // Returns the list field itself, not a copy, so a caller that adds or removes ids changes
        // this object.
        return block;
    }
}
