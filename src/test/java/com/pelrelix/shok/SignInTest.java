/*
 * Drives SignInActivity against the test server, once with a good password and once with a wrong
 * one. A success must finish the screen with RESULT_OK and store the account under user_login. A
 * server error must show in an Error dialog, keep the screen open and store nothing.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.util.PreferenceHelper;

import org.junit.Test;

public class SignInTest extends ShokTestBase {

	@Test
	public void signInStoresUserAndReturnsOk() throws Exception {
		final SignInActivity activity = start(SignInActivity.class, null);
		AccountTest.type(activity, R.id.txtEmail, "ann@shok.test");
		AccountTest.type(activity, R.id.txtPassword, "ann12345");
		activity.findViewById(R.id.tvDone).performClick();
		// Sign-in is asynchronous, so the main looper runs until the activity finishes.
		waitFor(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		UserInfo stored = PreferenceHelper.getObject(app, "user_login", UserInfo.class);
		assertEquals("Ann", stored.getNickname());
		assertFalse(stored.isFree());
	}

	@Test
	public void serverErrorIsShownInAlert() throws Exception {
		SignInActivity activity = start(SignInActivity.class, null);
		AccountTest.type(activity, R.id.txtEmail, "ann@shok.test");
		AccountTest.type(activity, R.id.txtPassword, "wrong-one");
		activity.findViewById(R.id.tvDone).performClick();
		waitFor(() -> dialogText().contains("Wrong password"));

		// texts() lists shown text one line per view, so a dialog titled Error begins with that
		// line.
		assertTrue(dialogText().startsWith("Error\n"));
		assertFalse(activity.isFinishing());
		// A failed attempt leaves no stored session.
		assertNull(PreferenceHelper.getObject(app, "user_login", UserInfo.class));
	}
}
