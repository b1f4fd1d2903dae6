// Stand-in for the Branch deep-link SDK (its dependencies are not served here): initSession hands
// back the launch link's query parameters, with the link itself (without its query) as
// "~referring_link", as the referring params.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * This calls back before returning, whereas Branch's SDK answers asynchronously after a
     * network request.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null) {
                params.put("~referring_link", data.buildUpon().clearQuery().build().toString());
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            callback.onInitFinished(params, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }
}
