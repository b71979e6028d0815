package com.ralnorix.aismarthome;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): Robolectric's own TabHost shadow keeps tabs in a list of
 * its own and never adds their indicators to the TabWidget. These shadows implement nothing, so the
 * real TabHost and TabSpec run, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup
{
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow
    {
    }
}
