/*
 * Holds one immutable snapshot of listener counts, bitrate and song title. The package-private
 * constructor takes its arguments in a different order from the fields: current listeners, then
 * online, peak, max, unique and bitrate. A swapped argument therefore compiles silently.
 */
package com.mivorio.dev842139.app994826;

/**
 * Stats of a Shoutcast v1 server as read from its /7.html page. empty() is the one shared "no
 * metadata" value; the screens compare it by identity.
 */
public class ShoutcastMetadata {
    /**
     * All zeros and an empty title, so online reads as off air and getSongTitle still returns a
     * non-null string.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server reports a source on air. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song title; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
