package com.brirevex.ads;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallsTest {

    @Test
    public void multiplexHandsReferrerToInstallsWhichKeepsEachUnderNextKey() {
        Application app = RuntimeEnvironment.getApplication();
        for (String referrer : new String[] {"utm_source=shop", "utm_source=friend"}) {
            Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
            broadcast.setClassName(app, InstallMultiplex.class.getName());
            broadcast.putExtra("referrer", referrer);
            new InstallMultiplex().onReceive(app, broadcast);
        }
        SharedPreferences installs = app.getSharedPreferences("brirevex.installs", Context.MODE_PRIVATE);
        assertEquals("utm_source=shop", installs.getString("0", null));
        assertEquals("utm_source=friend", installs.getString("1", null));
        assertFalse(installs.contains("2"));
    }
}
