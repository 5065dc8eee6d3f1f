package com.pelrelio.sounds.watercock;

/**
 * What a stream server reports about a live stream.
 */
public class StreamStatistics {
    private static final StreamStatistics EMPTY = new StreamStatistics();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The one shared instance standing for "no statistics"; callers compare with it by identity.
     */
    static StreamStatistics empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
