/*
 * Turns system audio broadcasts into commands for the music service. An audio-becoming-noisy
 * broadcast sends a pause command. A media button press is mapped from its key code to a command
 * action. Each command is made explicit by resolving its service and is delivered with
 * startService, and nothing is sent unless the service is already running.
 */
package com.sysatra.lithiumplayer.ui.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.AndroidUtils;

import java.util.List;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {

        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Pause playback when audio output is about to become noisy.

            if (AndroidUtils.isServiceRunning(ctx, LithiumMusicService.class))
                ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.PAUSE")));
        }

        else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            // Checked first so that a button press never starts a stopped service.
            if (AndroidUtils.isServiceRunning(ctx, LithiumMusicService.class)) {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                // Only key-down events are handled, so a single press, which also delivers a
                // key-up, sends one command.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.PLAY")));
                            break;

                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.SKIPNEXT")));
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.SKIPBACK")));
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.PAUSE")));
                            break;

                        // The headset hook and the play/pause key both toggle playback.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.TOGGLE")));
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            ctx.startService(toExplicitIntent(ctx, new Intent("com.sysatra.lithiumplayer.STOP")));
                            break;
                    }
            }
        }
    }

    /**
     * Finds the installed service that handles the intent's action and returns a copy of the
     * intent with that component set, because newer Android releases refuse implicit intents for
     * starting services. Returns null when no service, or more than one service, matches.
     */
    private static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> matches = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;
        if (matches != null && matches.size() == 1) {
            ResolveInfo match = matches.get(0);

            String packageName = match.serviceInfo.packageName;
            String className = match.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }

        return explicitIntent;
    }
}
