package com.pelrelix.shok;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's fake TabHost and TabSpec, which find the TabWidget only through an
 * Activity and so miss the tabs of a fragment's view, with the framework's own code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
