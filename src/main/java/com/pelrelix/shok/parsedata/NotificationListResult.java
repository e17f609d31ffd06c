/*
 * Concrete list type of Notification, the result class of the notifications request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Notification;

import java.util.ArrayList;

public class NotificationListResult extends ArrayList<Notification> {

}
