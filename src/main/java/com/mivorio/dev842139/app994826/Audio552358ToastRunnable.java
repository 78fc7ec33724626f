package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class Audio552358$19 implements Runnable {
  final Audio552358 this$0;
  
  Audio552358$19(final Audio552358 this$0) {
    this.this$0=this$0;
  }
  
  @Override
  public final void run() {
    // Dismisses dialog 3 and reports the failure with a long toast. Dialog 2 is not shown.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
