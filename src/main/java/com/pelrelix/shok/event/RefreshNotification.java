/*
 * Empty event class; the posted type alone is what subscribers match on.
 */
package com.pelrelix.shok.event;

public class RefreshNotification {

}
