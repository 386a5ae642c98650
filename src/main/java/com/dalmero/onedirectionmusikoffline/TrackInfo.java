/*
 * Reads the artist, album and genre tags of a local audio file with MediaMetadataRetriever. Any
 * field is null when its tag is absent.
 */
package com.dalmero.onedirectionmusikoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Throws a RuntimeException when the file's tags cannot be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return trackInfo;
        } finally {
            // Frees the retriever's native resources even when setDataSource throws.
            retriever.release();
        }
    }
}
