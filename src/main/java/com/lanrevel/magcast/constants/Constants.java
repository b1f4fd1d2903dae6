package com.lanrevel.magcast.constants;

/**
 * The magazine's id and the publisher's server addresses. Every address derives from one base URL,
 * which the system property "magcast.server.url" sets (default: the stub server on this machine).
 */
public class Constants {

    public static final int MAGAZINE_ID = 1042;
    public static final int DEVELOPMENT = 0;

    /**
     * Read once, when the class loads. A property set later does not change any of these
     * addresses.
     */
    public static final String SERVER_URL = System.getProperty("magcast.server.url", "http://localhost:8089");

    public static final String SERVER_PRODUCTS_URL = SERVER_URL + "/api/magazines/" + MAGAZINE_ID + "/products";
    public static final String NEW_SERVER_PRODUCTS_URL = SERVER_URL + "/api/v2/magazines/" + MAGAZINE_ID + "/products";
    // callers append "&a=validate"
    public static final String NEW_SERVER_URL = SERVER_URL + "/api/v2/index.php?magazineId=" + MAGAZINE_ID;
    public static final String SERVER_USERS_URL = SERVER_URL + "/api/magazines/" + MAGAZINE_ID + "/users";
    public static final String SERVER_SUBSCRIPTION_URL = SERVER_URL + "/api/magazines/" + MAGAZINE_ID + "/subscriptions";
    public static final String ERROR_LOG_URL = SERVER_URL + "/api/errors";
    public static final String PUSH_NOTIFICATION_SERVER_URL = SERVER_URL + "/api/push";
    // callers append "publication_id=..."
    public static final String MAGSFAST_EVENTS_URL = SERVER_URL + "/events/log?";
    public static final String SERVER_AP_DTC_URL = SERVER_URL + "/dtc/purchase-history";

    // preference key of the event user code a deep link brings
    public static final String EVENT_USER_CODE = "EventUserCode";

    // the width the pages' viewport is rewritten to, and the page height that goes with it
    public static final int DEFAULT_PAGE_WIDTH = 768;
    public static final int DEFAULT_PAGE_HEIGHT = 1024;
}
