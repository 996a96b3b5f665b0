/*
 * Turns a media-button key-down into a PAUSE command for PlayerAudioService when that service is
 * running, and shows a short toast for every broadcast it receives.
 */
package com.mivorio.dev540689.app540152.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class SleepTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"Received!",Toast.LENGTH_SHORT).show();
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // getInstance is non-null only between the service's onStartCommand and onDestroy, so
            // a stopped service is never started just to pause.
            if(PlayerAudioService.getInstance() != null) {
                Intent playerServiceIntent = new Intent(context, PlayerAudioService.class);
                playerServiceIntent.setAction(PlayerAudioService.ACTION_PAUSE);
                context.startService(playerServiceIntent);
            }

        }
        // Reached only for media-button broadcasts that carry a key event. It stops an ordered
        // broadcast from reaching lower-priority receivers.
        abortBroadcast();
    }
}
