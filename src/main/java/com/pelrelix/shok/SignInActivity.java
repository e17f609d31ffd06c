/*
 * Sign-in form with email and password fields, each with its own highlight layout and clear
 * button, kept in three parallel arrays where one index refers to the same field in all of them.
 * Focus changes, Next and Prev buttons move a current index through the fields and wrap at both
 * ends, and typing updates which clear buttons are shown. Done validates the input and sends a
 * SignIn request. On success it fires a push-enable request, stores the user, returns RESULT_OK
 * and closes; a string error from the server is shown in an alert instead.
 */
package com.pelrelix.shok;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.EnablePush;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.util.GCMHelper;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class SignInActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {
	/**
	 * Sentinel for "no field selected", set far enough from the real indices that one Next or Prev
	 * press from it (-9 or -11) is recognisable in changeSelection.
	 */
	private static final int INIT_VALUE = -10;
	/**
	 * Index 0 is email and index 1 is password in textViews, layouts and closeBtns; the three
	 * arrays must keep the same order and length.
	 */
	private static final int[] textViews = new int[] { R.id.txtEmail, R.id.txtPassword };

	private static final int[] layouts = new int[] { R.id.llEmail, R.id.llPassword };
	private static final int[] closeBtns = new int[] { R.id.imgEmailClose, R.id.imgPasswordClose };
	private int currentTextviewIndex;

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		aqSub.id(R.id.tvTitle).text(R.string.sign_in);
		aqSub.id(R.id.tvDone).text(R.string.done).clicked(this);
		return actionbarView;
	}

	@Override
	int layoutId() {
		return R.layout.activity_sign_in;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		currentTextviewIndex = INIT_VALUE;
		int i;
		for (i = 0; i < textViews.length; i++) {
			// The textChanged method below is bound by name, so renaming it breaks the
			// clear-button updates.
			aq.id(textViews[i]).focused(this).textChanged(this, "textChanged");
		}
		for (i = 0; i < closeBtns.length; i++) {
			aq.id(closeBtns[i]).clicked(this);
		}
		// Sets the starting clear-button visibility from any text the fields already hold.
		checkforShowDeleteButton();
		aq.id(R.id.imgPrev).clicked(this);
		aq.id(R.id.imgNext).clicked(this);
		aq.id(R.id.imgClose).clicked(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			changeFocus(v.getId());
			scrollToNextView(v.getId());
		}
	}

	private void changeSelection(int index) {
		// The first Next or Prev press after nothing was selected starts at the email field.
		if (index == INIT_VALUE + 1 || index == INIT_VALUE - 1) {
			index = 0;
		}
		// Wraps around at both ends. With two fields, Next from password gives 2, which becomes 0;
		// Prev from email gives -1, which becomes 1.
		if (index >= textViews.length) {
			index = 0;
		} else if (index < 0) {
			index = textViews.length - 1;
		}

		currentTextviewIndex = index;
		// Focusing the field also triggers onFocusChange, which highlights it and sets
		// currentTextviewIndex again through changeFocus.
		aq.id(textViews[currentTextviewIndex]).focus();
	}

	private void resetState() {
		int i;
		for (i = 0; i < layouts.length; i++) {
			aq.id(layouts[i]).backgroundColorId(R.color.tab_bg);
		}

		for (i = 0; i < textViews.length; i++) {
			aq.id(textViews[i]).hintColorId(R.color.hint_text);
		}
		checkforShowDeleteButton();
	}

	private void checkforShowDeleteButton() {
		for (int i = 0; i < textViews.length; i++) {
			// A clear button shows only while its field holds text.
			if (aq.id(textViews[i]).isEmptyText()) {
				aq.id(closeBtns[i]).invisible();
			} else {
				aq.id(closeBtns[i]).visible();
			}
		}
	}

	/**
	 * Event focus change
	 */
	private void changeFocus(int viewId) {
		// Clears every highlight first, so only the newly focused field ends up marked.
		resetState();
		for (int i = 0; i < textViews.length; i++) {
			if (textViews[i] == viewId) {
				aq.id(layouts[i]).backgroundColorId(R.color.tab_bg_selected);
				aq.id(textViews[i]).hintColorId(R.color.main);
				currentTextviewIndex = findSelectionTextViewIndex(viewId);
				break;
			}
		}
	}

	private int findSelectionTextViewIndex(int viewId) {
		for (int i = 0; i < textViews.length; i++) {
			if (textViews[i] == viewId) {
				return i;
			}
		}
		// Unknown ids map to 0, the email field.
		return 0;
	}

	private void clearAndFocus(int viewId) {
		aq.id(viewId).clear();
		aq.id(viewId).focus();
	}

	/**
	 * Clear & Focus on text
	 */
	private boolean clearText(int viewId) {
		// Maps a clear button to the field at the same index. A true result tells onClick that the
		// click was handled.
		for (int i = 0; i < closeBtns.length; i++) {
			if (closeBtns[i] == viewId) {
				clearAndFocus(textViews[i]);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (clearText(v.getId()) == false) {
			switch (v.getId()) {
				case R.id.imgClose:
					Utilities.hideSoftKeyboard(this);
					resetState();
					// Going back to the sentinel makes the next Next or Prev press start at the
					// email field.
					currentTextviewIndex = INIT_VALUE;
					break;
				case R.id.imgNext:
					changeSelection(++currentTextviewIndex);
					break;
				case R.id.imgPrev:
					changeSelection(--currentTextviewIndex);
					break;
				case R.id.llBack:
					finish();
					break;
				case R.id.tvDone:
					signIn();
					break;
			}
		}
	}

	/**
	 * Service sign in
	 */
	public void signIn() {
		if (verifyInput()) {
			getSpiceManager().execute(new SignIn(aq.id(R.id.txtEmail).getText().toString(), aq.id(R.id.txtPassword).getText().toString()),
					new SimpleSpiceListener<UserInfo>() {

						@Override
						public void onRequestSuccess(UserInfo result) {
							// Only a String error counts as a failure. The alert shows it and the
							// user stays on this screen.
							if (result.getError() != null && result.getError() instanceof String) {
								Utilities.showAlert(SignInActivity.this, "Error", String.valueOf(result.getError()), getString(R.string.ok));
							} else {
								// Enable push service
								getSpiceManager().execute(
										new EnablePush(result.getToken(), GCMHelper.getRegistrationId(getActivityContext())),
										new SimpleSpiceListener<UserInfo>() {
											@Override
											public void onRequestSuccess(UserInfo result) {
											}
										});

								// Stored under "user_login", the same key TournamentDetailActivity
								// checks to decide whether to show its sign-in buttons.
								PreferenceHelper.storeObject(SignInActivity.this, "user_login", result);
								// The caller receives RESULT_OK in onActivityResult;
								// TournamentDetailActivity uses it to open MeActivity.
								setResult(RESULT_OK);
								finish();
								Utilities.hideSoftKeyboard(getActivityContext());
							}
						}

						@Override
						public void onRequestFailure(SpiceException ex) {
							super.onRequestFailure(ex);
						}
					});
		}
	}

	/**
	 * Check valid input
	 */
	private boolean verifyInput() {
		String message = getString(R.string.msg_input_require) + " ";
		String okButton = getString(R.string.ok);
		// Checks run in a fixed order: empty email, empty password, then email format. The first
		// failure scrolls to its field, shows one alert and stops.
		if (TextUtils.isEmpty(aq.id(R.id.txtEmail).getText().toString())) {
			scrollToView(R.id.llEmail, R.id.txtEmail);
			Utilities.showAlert(this, null, message + "Email", okButton);
			return false;
		} else if (TextUtils.isEmpty(aq.id(R.id.txtPassword).getText().toString())) {
			scrollToView(R.id.llPassword, R.id.txtPassword);
			Utilities.showAlert(this, null, message + "Password", okButton);
			return false;
		} else if (Patterns.EMAIL_ADDRESS.matcher(aq.id(R.id.txtEmail).getText().toString()).matches() == false) {
			scrollToView(R.id.llEmail, R.id.txtEmail);
			Utilities.showAlert(this, null, "Email " + getString(R.string.msg_not_valid), okButton);
			return false;
		}
		return true;
	}

	/**
	 * Scroll to control
	 */
	private void scrollToView(int layoutId, int viewId) {
		// Scrolls so the top of the scroll view sits at the bottom edge of the field's layout,
		// then focuses the field.
		aq.id(R.id.scrollAddress).getScrollView().scrollTo(0, aq.id(layoutId).getView().getBottom());
		aq.id(viewId).focus();
	}

	private void scrollToNextView(int viewId) {
		int currentIndex = findSelectionTextViewIndex(viewId);
		// Skips the first and last index. With two fields, 0 is the first and 1 meets 1 >= 2 - 1,
		// so this method returns before scrolling.
		if (currentIndex == 0 || currentIndex >= layouts.length - 1) {
			return;
		} else {
			aq.id(R.id.scrollAddress).getScrollView().scrollTo(0, aq.id(layouts[currentIndex]).getView().getTop());
		}
	}

	// Called by name through the textChanged binding in init()
	public void textChanged(CharSequence s, int start, int before, int count) {
		checkforShowDeleteButton();
	}
}
