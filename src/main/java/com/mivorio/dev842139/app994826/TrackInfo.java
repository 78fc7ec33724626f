/*
 * Plain mutable holder that TrackInfoTask.readTags fills.
 */
package com.mivorio.dev842139.app994826;

/**
 * Tags read from an audio file or URL. Each field is null when the tag is missing.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
