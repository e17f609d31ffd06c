/*
 * Card token reply: the token from the stripe_token key, or an error message and code.
 */
package com.pelrelix.shok.parsedata;

import com.google.gson.annotations.SerializedName;

public class StripeToken {
	@SerializedName("stripe_token")
    public String transactionToken;
    public String error;
    public int error_code;
}
