package com.dalmero.onedirectionmusikoffline;

final class Audioplayer_1619768555_9022b6bf4a$17
  implements TrackInfoCallback
{
  final Audioplayer_1619768555_9022b6bf4a outer;
  final AudioItem audioItem;
  
  Audioplayer_1619768555_9022b6bf4a$17(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    outer.removeDialog(3);
    
    Audioplayer_1619768555_9022b6bf4a.access$5300(outer);
    outer.trackInfoTitle = audioItem.title;
    // A null trackInfo blanks the artist, album and genre so values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoGenre = "";
    }
    outer.trackInfoDetails = "";
    outer.trackInfoPath = audioItem.path;
    Audioplayer_1619768555_9022b6bf4a.access$5100(outer);
    // trackInfoShown is set before showDialog(2) is called.
    outer.trackInfoShown = true;
    Audioplayer_1619768555_9022b6bf4a.access$5500(outer);
    outer.showDialog(2);
  }
}
