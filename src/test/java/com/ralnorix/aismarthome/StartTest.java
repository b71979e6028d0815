/*
 * Starts the app in a fresh world with no hub stored and checks the main screen it reaches: a
 * toolbar, a tab widget of four tabs with the second hidden and the third shown, and the add-a-hub
 * hint carrying the txtAddDeviceHint text.
 */
package com.ralnorix.aismarthome;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash hands over to the main screen; with no hub stored it offers to add one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void setUp() throws Exception
    {
        AppHarness.newWorld();
    }

    @Test
    public void splashOpensMainScreenWithTabsAndTheAddHubHint() throws Exception
    {
        MainActivity main = AppHarness.start();

        assertNotNull(main.findViewById(R.id.mainToolbar));
        TabWidget tabs = MainActivity._TabHost.getTabWidget();
        assertEquals(4, tabs.getTabCount());
        assertEquals(View.GONE, tabs.getChildAt(1).getVisibility());     // the Sensor tab stays hidden
        assertEquals(View.VISIBLE, tabs.getChildAt(2).getVisibility());

        AlertDialog hint = (AlertDialog) AppHarness.dialog();
        assertNotNull("add-a-hub hint", hint);
        // The hint's text is read from the dialog's android.R.id.message view, so the comparison
        // is with the shown message itself.
        assertEquals(main.getString(R.string.txtAddDeviceHint),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
    }
}
