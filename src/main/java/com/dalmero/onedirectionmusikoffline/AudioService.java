package com.dalmero.onedirectionmusikoffline;

/**
 * Told by the playlist managers of each playlist they load or expand. Nothing plays audio in this
 * app, so the playlist is only kept.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
