package com.pelrelix.shok;

/**
 * Permission names used for registering the device with GCM.
 */
public final class Manifest {
    @SuppressWarnings("UnusedDeclaration")
    public static final class permission {
        /**
         * The permission name used for GCM registration. It must equal the permission declared for
         * the app.
         */
        public static final String C2D_MESSAGE = "com.pelrelix.pocketprints.permission.C2D_MESSAGE";
    }
}
