/*
 * Lazily created singleton that runs start-up tasks once the publisher's data is ready. It shows
 * the magazine's splash page when enabled and hands the current context to each upsell page popup
 * of the loaded magazine.
 */
package com.lanrevel.magcast.helpers;

import android.app.Application;
import android.content.Context;

import com.lanrevel.magcast.models.magazineSettings.MCUpsellPagePopup;

public class MCServicesHelper {

    private static MCServicesHelper servicesHelper;

    public static MCServicesHelper getInstance() {
        if(servicesHelper == null) {
            servicesHelper = new MCServicesHelper();
        }
        return servicesHelper;
    }

    /**
     * Starts the services once the main activity's data is ready
     */
    public void startServicesAtMainActivityOnReady(Context context) {
        // Requires a loaded magazine, since getMagazine() is used here without a null check.
        boolean doSplashPage = MCPublisher.sharedPublisher(context).getMagazine().isDoSplashPage();
        if (doSplashPage) {
            MCPublisher.sharedPublisher(context).getMagazine().getSplashPage().displayWithCheckingConditions(context);
        }
        // Update context for every model
        getInstance().updateContextForServices(context);
    }

    /**
     * Starts the services when the application is created
     */
    public void startServicesAtApplicationCreated(Application application) {

    }

    public void updateContextForServices(Context context) {

        // Returns early when no magazine has loaded yet.
        MCPublisher publisher = MCPublisher.sharedPublisher(context);
        if(publisher.getMagazine() == null) {
            return;
        }

        // Each popup receives the new context, so this must run again whenever the active context
        // changes.
        for (MCUpsellPagePopup u : publisher.getMagazine().getUpsellPages()) {
            u.setContext(context);
        }

    }

}
