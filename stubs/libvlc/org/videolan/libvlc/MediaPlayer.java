/*
 * Keeps a playback state and two track lists for the current Media. play() clears the tracks and
 * selections, then either sets Playing and posts Playing, plus Vout when views are attached, or
 * sets Ended and posts EncounteredError. stop and release drop events not yet delivered. Track
 * setters keep the current id unless the given id is listed.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for libVLC's MediaPlayer (not the real library; see README). play() opens the media's
 * URL with java.net.URL and decodes nothing: an opened stream plays, one that can't be opened
 * ends in state Ended. Tracks are read from an HLS playlist's #EXT-X-MEDIA lines. Events reach the
 * listener on the main looper, as libVLC's do.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final Pattern MEDIA_TAG = Pattern.compile("#EXT-X-MEDIA:.*TYPE=(AUDIO|SUBTITLES)");
    private static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\"");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<TrackDescription> mAudioTracks = new ArrayList<>();
    private final List<TrackDescription> mSpuTracks = new ArrayList<>();
    private EventListener mListener;
    private Media mMedia;
    private int mState;
    private int mAudioTrack = -1, mSpuTrack = -1;
    private SurfaceView mVideoView;
    private boolean mViewsAttached;
    private boolean mReleased;

    private final IVLCVout mVout = new IVLCVout() {
        public void setVideoView(SurfaceView videoView) {
            mVideoView = videoView;
        }

        public void attachViews() {
            mViewsAttached = mVideoView != null;
        }

        public void detachViews() {
            mViewsAttached = false;
        }
    };

    /**
     * The LibVLC argument is ignored, unlike libVLC, whose player is created on that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        if (mReleased) {
            throw new IllegalStateException("the player is released");
        }
        mHandler.removeCallbacksAndMessages(null);
        mAudioTracks.clear();
        mSpuTracks.clear();
        mAudioTrack = mSpuTrack = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(mMedia.getUri().toString()).openStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            // Only a playlist is read to its end: any other stream may never end.
            if (line != null && line.trim().equals("#EXTM3U")) {
                while ((line = in.readLine()) != null) {
                    Matcher tag = MEDIA_TAG.matcher(line);
                    Matcher name = NAME.matcher(line);
                    if (tag.find() && name.find()) {
                        List<TrackDescription> tracks = tag.group(1).equals("AUDIO") ? mAudioTracks : mSpuTracks;
                        tracks.add(new TrackDescription(mAudioTracks.size() + mSpuTracks.size() + 1, name.group(1)));
                    }
                }
            }
            mState = Media.State.Playing;
            send(Event.Playing);
            if (mViewsAttached) {
                send(Event.Vout);
            }
        } catch (IOException | RuntimeException e) {
            mState = Media.State.Ended;
            send(Event.EncounteredError);
        }
    }

    private void send(int type) {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onEvent(new Event(type));
            }
        });
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        mState = Media.State.Stopped;
    }

    /** Frees the player: later play() calls throw, as libVLC's do once its native player is freed. */
    public void release() {
        stop();
        mListener = null;
        mReleased = true;
    }

    public boolean isPlaying() {
        return mState == Media.State.Playing;
    }

    public int getPlayerState() {
        return mState;
    }

    public TrackDescription[] getAudioTracks() {
        return mAudioTracks.isEmpty() ? null : mAudioTracks.toArray(new TrackDescription[0]);
    }

    public TrackDescription[] getSpuTracks() {
        return mSpuTracks.isEmpty() ? null : mSpuTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    public boolean setAudioTrack(int id) {
        return (mAudioTrack = select(mAudioTracks, id, mAudioTrack)) == id;
    }

    public boolean setSpuTrack(int id) {
        return (mSpuTrack = select(mSpuTracks, id, mSpuTrack)) == id;
    }

    private static int select(List<TrackDescription> tracks, int id, int current) {
        for (TrackDescription track : tracks) {
            if (track.id == id) {
                return id;
            }
        }
        return current;
    }
}
