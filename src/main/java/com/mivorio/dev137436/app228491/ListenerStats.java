package com.mivorio.dev137436.app228491;

/**
 * The seven values of a stream server's status page (/7.html):
 * current listeners, status, peak, max, unique listeners, bitrate and the song title.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    public String streamTitle = "";

    /**
     * The shared "no stats" marker; callers compare with it by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }

    /**
     * Parses a status page: its text without tags is the seven values, comma separated (the
     * title may hold commas). Returns null for a page that doesn't hold them.
     */
    static ListenerStats parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.streamTitle = values[6].trim();
        return stats;
    }
}
