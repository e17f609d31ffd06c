/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), which is not served here: the base type of the
 * kits handed to Fabric.with. It carries nothing. This is not the real library.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
