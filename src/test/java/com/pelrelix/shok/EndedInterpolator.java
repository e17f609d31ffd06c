package com.pelrelix.shok;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's legacy graphics answer Interpolator's native time lookup with 0 (NORMAL), so a
 * scrollbar fade never ends and each faded frame asks for the next: idle() then never returns.
 * Here every fade has ended.
 */
@Implements(Interpolator.class)
public class EndedInterpolator {

	@Implementation
	protected static int nativeTimeToValues(long instance, int msec, float[] values) {
		return 2; // Interpolator.Result.FREEZE_END
	}
}
