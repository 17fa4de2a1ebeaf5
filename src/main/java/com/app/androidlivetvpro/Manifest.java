/*
 * Declares the permission name string exposed as Manifest.permission.C2D_MESSAGE.
 */
package com.app.androidlivetvpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.app.fbxtv.permission.C2D_MESSAGE";
    }
}
