package com.dalmero.onedirectionmusikoffline;

/**
 * One track of a playlist; path is the URI of its audio.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
