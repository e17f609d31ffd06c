/*
 * Fetches the user's notifications, passing the token as a query parameter when it is non-empty.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.NotificationListResult;

public class GetNotifications extends BaseGetRequest<NotificationListResult> {

	public GetNotifications(String token) {
		super(NotificationListResult.class, "user/notifications.json");

		addParams("token", token);
	}
}
