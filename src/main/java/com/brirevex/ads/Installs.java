/*
 * Saves the "referrer" extra of a received broadcast into the private preferences file
 * "brirevex.installs", under the first unused key from "0" to "99".
 */
package com.brirevex.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class Installs extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = null;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            referrer = bundle.getString("referrer");
            Log.i("Brirevex", String.format("Install referrer %s", referrer));
        }

        if (referrer != null) {
            SharedPreferences prefs = context.getSharedPreferences("brirevex.installs", Context.MODE_PRIVATE);

            // Uses at most 100 slots. Once all are taken, the referrer is discarded.
            for (int i = 0; i < 100; i++) {
                if (!prefs.contains(Integer.toString(i))) {
                    // commit writes synchronously before onReceive returns.
                    prefs.edit().putString(Integer.toString(i), referrer).commit();
                    break;
                }
            }
        }
    }
}
