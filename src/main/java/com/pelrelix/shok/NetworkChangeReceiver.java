/*
 * Starts UploadService on every received broadcast while GeneralUtil reports the device online, so
 * pending uploads resume.
 */
package com.pelrelix.shok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrelix.shok.util.GeneralUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {

		if(GeneralUtil.isOnline(context)){
			UploadService.kickOffUpload(context);
		}
	}
}
