package com.dalmero.onedirectionmusikoffline;

import android.widget.Toast;

final class Audioplayer_1619768555_9022b6bf4a$19
  implements Runnable
{
  final Audioplayer_1619768555_9022b6bf4a outer;
  
  Audioplayer_1619768555_9022b6bf4a$19(Audioplayer_1619768555_9022b6bf4a outer)
  {
    this.outer = outer;
  }
  
  public final void run()
  {
    outer.removeDialog(3);
    // Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
