package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loggingInOpensTheDashboard() {
        Intent next = Session.logInToDashboard();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Session.app());
        assertNotNull(prefs.getString("loginkey", null));
        MainActivity dashboard = Session.open(next, MainActivity.class);
        System.out.println("Dashboard: " + Screens.describe(dashboard));
    }
}
