package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for libVLC's Media (not the real library; see README): the location of a stream.
 */
public class Media {

    /** The player states that the stand-in reports, with libVLC's values. */
    public static class State {
        public static final int Playing = 3;
        public static final int Stopped = 5;
        public static final int Ended = 6;
    }

    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Options tune libVLC's own decoders, which the stand-in doesn't have. */
    public void addOption(String option) {
    }

    /** The player keeps what it needs; the stand-in's Media holds nothing native to free. */
    public void release() {
    }
}
