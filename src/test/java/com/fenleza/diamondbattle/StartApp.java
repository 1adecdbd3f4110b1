package com.fenleza.diamondbattle;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import games.core.GAME_EVENT_ID;
import games.core.NativeCall;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): MainActivity created and resumed under Robolectric, through the app's
 * own manifest and resources. It plays the game's part only: it listens for what NativeCall sends
 * and prints each call while the app comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String method = intent.getStringExtra(NativeCall.EXTRA_METHOD);
                String data = intent.getStringExtra(NativeCall.EXTRA_DATA);
                if (intent.hasExtra(NativeCall.EXTRA_EVENT_ID)) {
                    int id = intent.getIntExtra(NativeCall.EXTRA_EVENT_ID, 0);
                    for (GAME_EVENT_ID event : GAME_EVENT_ID.values()) {
                        if (event.getValue() == id) {
                            method += " " + event;
                        }
                    }
                }
                System.out.println("game received: " + method + (data != null ? " " + data : ""));
            }
        }, new IntentFilter(NativeCall.ACTION), Context.RECEIVER_NOT_EXPORTED);

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("MainActivity is up");
    }
}
