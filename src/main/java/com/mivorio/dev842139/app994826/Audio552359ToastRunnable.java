/*
 * Closes a failed track info fetch by removing the wait dialog and informing the user, without
 * opening the info dialog.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class Audio552359ToastRunnable implements Runnable {
  final Audio552359 activity;
  
  Audio552359ToastRunnable(final Audio552359 activity) {
    this.activity=activity;
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and reports the failure with a long toast. Dialog 2 is not shown.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
