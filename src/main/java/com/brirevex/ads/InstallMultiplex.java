/*
 * Re-delivers a received broadcast to every other enabled, exported receiver declared in the same
 * package that matches the intent. Each one is instantiated by reflection and its onReceive is
 * called directly with the same, re-targeted intent.
 */
package com.brirevex.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class InstallMultiplex extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Clears the explicit component, so the query matches receivers by the intent's action and
        // data instead of returning only this one.
        intent.setComponent(null);

        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);

        for (ResolveInfo receiver: receivers) {
            ActivityInfo ai = receiver.activityInfo;
            // Skipping this class's own entry prevents it from calling itself recursively.
            if (ai.enabled && ai.exported && ai.packageName.equals(context.getPackageName()) &&
                !ai.name.equals(this.getClass().getName())) {
                try {
                    String classname = ai.name;
                    Log.d("Brirevex", String.format("Multiplexing install broadcast receiver %s", classname));
                    Class cls = Class.forName(classname); 
                    // Needs a public no-argument constructor. Any failure is caught per receiver,
                    // so the remaining receivers still run.
                    BroadcastReceiver br = (BroadcastReceiver)cls.newInstance();
                    // Re-targets the shared intent at the receiver being called before handing it
                    // over.
                    intent.setClassName(context, classname);
                    br.onReceive(context, intent);
                } catch (Throwable t) {
                    Log.e("Brirevex", String.format("Error multiplexing install broadcast receiver %s", ai.name), t);
                    t.printStackTrace();
                }
            }
        }
    }
}
