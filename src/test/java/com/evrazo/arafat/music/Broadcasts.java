/*
 * Collects local broadcasts for a fixed set of actions into a list, in the order they arrive, so
 * tests can assert on event sequences. take() drains the list as short names, while last() finds
 * the newest broadcast of one kind without draining anything. Registration happens in the
 * constructor, so close() must be called, or the receiver keeps collecting after its test.
 */
package com.evrazo.arafat.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions in the order that they come.
 */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent that carries a category matches only if the filter lists it, so adding DEFAULT
        // lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    // Each action's last segment, followed by its STATUS extra where it has one; then forgets them.
    List<String> take() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, so an action ending ".broadcast.STATUS_CHANGE"
            // becomes "STATUS_CHANGE".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String key : intent.getExtras().keySet()) {
                // Any extra whose key ends in ".STATUS" is appended, giving names like
                // "STATUS_CHANGE QUEUED".
                if (key.endsWith(".STATUS")) {
                    name += " " + intent.getStringExtra(key);
                }
            }
            names.add(name);
        }
        received.clear();
        return names;
    }

    Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // Searches from the newest broadcast backwards and matches the dot, so a name matches
            // only as a whole last segment. Returns null when there is none.
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        return null;
    }
}
