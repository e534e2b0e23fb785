/*
 * Exposes two permission name strings as compile-time constants, each prefixed with the app's
 * package name.
 */
package com.lorveno.huntingscout;

/**
 * Permission names declared by the app.
 */
public final class Manifest {
    /**
     * Lets callers write Manifest.permission.NAME when they need one of these strings.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorveno.huntingscout.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.lorveno.huntingscout.permission.MAPS_RECEIVE";
    }

}
