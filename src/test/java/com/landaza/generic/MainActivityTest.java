/*
 * Builds MainActivity through its full Robolectric lifecycle and checks the text its single view
 * shows right after setup.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, with the stand-in DNS directory of stubs/dns-directory running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsTheServerUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity sets a bare TextView as its content, so that view is the first child of
        // android.R.id.content.
        ViewGroup content = activity.findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        System.out.println("MainActivity shows: " + shown);
        // The expected url ends with a slash, unlike the portal base the DnsManager tests use.
        assertEquals("http://www.member-portal.example/", shown);
    }
}
