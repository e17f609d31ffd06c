/*
 * Event class with no payload; receiving an instance is the whole signal.
 */
package com.pelrelix.shok.event;

public class PrizeClick {

}
