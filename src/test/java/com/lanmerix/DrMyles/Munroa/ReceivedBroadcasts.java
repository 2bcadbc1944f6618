/*
 * Collects the intents sent through LocalBroadcastManager for a given set of actions, so tests can
 * look up the latest one by the last word of its action. The receiver registers itself in its
 * constructor and must be unregistered when the test ends. received keeps arrival order, and a
 * test may clear it to ignore earlier broadcasts.
 */
package com.lanmerix.DrMyles.Munroa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class ReceivedBroadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<Intent>();

    ReceivedBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category in the filter, an intent that carries that category still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast received whose action ends in ".broadcast." + name, or null. */
    Intent last(String name) {
        // Scanning from the end makes the newest match win; null means nothing with that suffix
        // has arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith(".broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
}
