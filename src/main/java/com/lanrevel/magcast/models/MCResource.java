/*
 * Reads a resource's title, description and image path from the server's JSON once, in the
 * constructor.
 */
package com.lanrevel.magcast.models;

import org.json.JSONObject;

/**
 * One of the magazine's resources, as the server lists them.
 */
public class MCResource {

    private String title;
    private String description;
    private String imagePath;

    public MCResource(JSONObject json) {
        // optString returns an empty string for a missing key, so none of the three getters
        // returns null.
        title = json.optString("title");
        description = json.optString("description");
        imagePath = json.optString("imagePath");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }
}
