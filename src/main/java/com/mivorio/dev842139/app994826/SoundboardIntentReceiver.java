/*
 * Broadcast receiver whose onReceive has an empty body, so every broadcast it receives is ignored.
 */
package com.mivorio.dev842139.app994826;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

}
