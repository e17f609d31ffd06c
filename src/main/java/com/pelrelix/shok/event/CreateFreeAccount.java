/*
 * Event class with no fields; subscribers act on its type alone.
 */
package com.pelrelix.shok.event;

public class CreateFreeAccount {
}
