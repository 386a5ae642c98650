package com.dalmero.onedirectionmusikoffline;

/**
 * A downloaded track: its URI and the path of its local file.
 */
public class TrackResult {
    public final String uri;
    public final String path;

    public TrackResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
