/*
 * Mutable holder for three tags; RemoteInfoTask fills it from extractMetadata, which gives null
 * for an absent tag.
 */
package com.mivorio.dev137436.app228491;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
