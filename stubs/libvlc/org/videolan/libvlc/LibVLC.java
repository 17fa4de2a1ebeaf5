package org.videolan.libvlc;

/**
 * Stand-in for libVLC's LibVLC (not the real library; see README): the instance that media and
 * players are made with.
 */
public class LibVLC {
}
