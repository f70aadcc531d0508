package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio14314 radio;
  
  TrackInfoErrorRunnable(Radio14314 radio)
  { this.radio = radio; }

  @Override
  public final void run()
  {
    radio.removeDialog(Radio14314.DIALOG_TRACK_PROGRESS);
    // radio serves as the toast's Context. The progress dialog is removed before the toast appears.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
