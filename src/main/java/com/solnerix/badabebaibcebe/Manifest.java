/*
 * Holds the app's custom cloud-to-device messaging permission name as a string constant.
 */
package com.solnerix.badabebaibcebe;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solnerix.badabebaibcebe.permission.C2D_MESSAGE";
    }
}
