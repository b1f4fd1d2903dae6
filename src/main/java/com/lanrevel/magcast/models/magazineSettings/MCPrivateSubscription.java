package com.lanrevel.magcast.models.magazineSettings;

import org.json.JSONObject;

/**
 * The magazine's private (account) subscription settings, as the server sends them.
 */
public class MCPrivateSubscription {

    private JSONObject settings;

    /**
     * Holds the server's JSON object itself; the reference is kept, not copied.
     */
    public MCPrivateSubscription(JSONObject json) {
        this.settings = json;
    }
}
