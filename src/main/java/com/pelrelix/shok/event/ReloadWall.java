/*
 * Event class with no fields; its type is the only information it carries.
 */
package com.pelrelix.shok.event;

public class ReloadWall {

}
