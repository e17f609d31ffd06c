/*
 * Payload-free event; ClassifieldsFragment responds by hiding its tabs and showing the search
 * container.
 */
package com.pelrelix.shok.event;

public class ShowSearch {

}
