/*
 * Broadcast receiver whose constructor and onReceive are empty, so each broadcast it gets is
 * accepted and nothing happens.
 */
package com.belrevex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallShortcutReceiver extends BroadcastReceiver {

    public InstallShortcutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
