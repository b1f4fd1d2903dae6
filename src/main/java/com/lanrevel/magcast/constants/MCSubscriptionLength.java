/*
 * Integer constants for subscription lengths, one per period name. SemiAnnually and SemiAnnual
 * share the value 187, so the two names compare equal.
 */
package com.lanrevel.magcast.constants;

public class MCSubscriptionLength {
    public static final int MCSubscriptionLengthWeekly = 8;
    public static final int MCSubscriptionLengthMonthly = 32;
    public static final int MCSubscriptionLengthBiMonthly = 63;
    public static final int MCSubscriptionLengthQuarterly = 94;
    public static final int MCSubscriptionLengthSemiAnnually = 187;
    public static final int MCSubscriptionLengthSemiAnnual = 187;
    public static final int MCSubscriptionLengthAnnual = 366;
    public static final int MCSubscriptionLengthTwoYear = 731;
    public static final int MCSubscriptionLengthThreeYear = 1096;
}
