/*
 * Payload-free event class; handlers need nothing beyond its type.
 */
package com.pelrelix.shok.event;

public class ReloadClassifield {

}
