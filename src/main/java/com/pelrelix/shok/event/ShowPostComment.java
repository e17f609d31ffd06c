/*
 * Payload-free event; ClassifieldsFragment responds by opening the classified upload screen for a
 * result.
 */
package com.pelrelix.shok.event;

public class ShowPostComment {

}
