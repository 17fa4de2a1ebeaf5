package com.app.freeboxtvandroid.util;

import org.videolan.libvlc.LibVLC;

/**
 * Holds the one libVLC instance that the player and its media share.
 */
public class VLCInstance {

    private static LibVLC sLibVLC;

    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC();
        }
        return sLibVLC;
    }
}
