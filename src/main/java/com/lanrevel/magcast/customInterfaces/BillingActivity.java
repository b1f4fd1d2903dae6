package com.lanrevel.magcast.customInterfaces;

import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;

/**
 * An activity that holds a billing helper, so in-page links can start purchases from it.
 */
public interface BillingActivity {

    /**
     * Callers start purchases through the helper this returns.
     */
    PlayStoreBillingHelper getPlayStoreBillingHelper();
}
