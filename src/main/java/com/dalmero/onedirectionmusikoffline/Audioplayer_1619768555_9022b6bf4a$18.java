package com.dalmero.onedirectionmusikoffline;

final class Audioplayer_1619768555_9022b6bf4a$18
  implements Runnable
{
  final Audioplayer_1619768555_9022b6bf4a outer;
  final AudioItem audioItem;
  
  Audioplayer_1619768555_9022b6bf4a$18(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  /**
   * The fallback path when no track info is available: dialog 3 is removed and dialog 2 is shown
   * with only the title and path filled in.
   */
  public final void run()
  {
    outer.removeDialog(3);
    
    Audioplayer_1619768555_9022b6bf4a.access$5300(outer);
    
    Audioplayer_1619768555_9022b6bf4a.access$5500(outer);
    
    outer.trackInfoTitle = audioItem.title;
    // These fields are blanked so values from an earlier track are not shown.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoGenre = "";
    outer.trackInfoDetails = "";
    outer.trackInfoPath = audioItem.path;
    Audioplayer_1619768555_9022b6bf4a.access$5100(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
