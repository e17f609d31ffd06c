/*
 * Holds a payment response read from JSON: a response type, a client block naming platform, SDK
 * version and environment, and a response block with state and id.
 */
package com.pelrelix.shok.parsedata;

public class PaypalResult {
	public static final String SUCCEED_STATE = "approved";

	public String response_type;
	public Client client;
	public Response response;
	public class Client{
		public String platform;
		public String product_name;
		public String paypal_sdk_version;
		public String environment;
	}
	
	public class Response{
		public String state;
		public String id;
		public String create_time;
		public String intent;
	}
}
