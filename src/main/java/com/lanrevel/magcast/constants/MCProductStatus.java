/*
 * Integer codes compared against MCProduct.getStatus(). The issues list's downloads folder keeps
 * only status 2, and invisible products are hidden at 0.
 */
package com.lanrevel.magcast.constants;

public class MCProductStatus {
	public static final int MCProductStatusNotAvailable = 0;
	public static final int MCProductStatusDownloading = 1;
	public static final int MCProductStatusAvailable = 2;
	public static final int MCProductStatusPurchased = 3;
	public static final int MCProductStatusPurchasing = 4;
	public static final int MCProductStatusIsSubscriberOnly = 5;
}
