/*
 * Event carrying one flag that reports whether the camera can auto-focus, which subscribers read
 * through isCanAutoFocus.
 */
package com.pelrelix.shok.event;

public class AutoFocusAvailable {
	private boolean canAutoFocus;
	
	public AutoFocusAvailable(boolean canAutoFocus) {
		this.canAutoFocus = canAutoFocus;
	}

	public boolean isCanAutoFocus() {
		return canAutoFocus;
	}

	public void setCanAutoFocus(boolean canAutoFocus) {
		this.canAutoFocus = canAutoFocus;
	}
}
