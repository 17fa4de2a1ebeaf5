package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Stand-in for libVLC's IVLCVout (not the real library; see README): binds the view that the
 * video is drawn on.
 */
public interface IVLCVout {

    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();
}
