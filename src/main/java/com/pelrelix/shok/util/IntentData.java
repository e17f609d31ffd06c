/*
 * Constant extra keys and a request code; PaymentUtil uses PAYMENT_DATA as the key for the payment
 * it hands to each payment activity.
 */
package com.pelrelix.shok.util;

public class IntentData {

	public static final String CATEGORY = "category";
    public static final String PAYPAL_TOKEN = "paypal_token";
    public static final String STRIPE_TOKEN = "stripe_token";
    public static final String FAME_PHOTO = "fame_photo";
    public static final int PAYMENT_REQUEST = 123;
    public static final String PAYMENT_DATA = "payment_data";
}
