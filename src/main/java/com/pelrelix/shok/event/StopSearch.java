/*
 * Payload-free event; ClassifieldsFragment responds by restoring its tabs and hiding the search
 * container.
 */
package com.pelrelix.shok.event;

public class StopSearch {

}
