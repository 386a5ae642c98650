/*
 * Receives the TrackInfo read for a track through one callback.
 */
package com.dalmero.onedirectionmusikoffline;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
