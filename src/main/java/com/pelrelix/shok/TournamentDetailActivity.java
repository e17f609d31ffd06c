/*
 * Shows a tournament passed as a serialized intent extra: its name in the bar, its description as
 * styled HTML, and its images in a ViewPager with a circle indicator and Prev and Next buttons.
 * currentIndex follows the pager through onPageSelected, and the buttons clamp it before moving
 * the pager. After the description finishes loading, sign-up and sign-in links appear only when no
 * user is stored under "user_login". A successful sign-in result opens MeActivity.
 */
package com.pelrelix.shok;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrelix.shok.adapter.TournamentPhotoAdapter;
import com.pelrelix.shok.domain.ImageItem;
import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class TournamentDetailActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ExAQuery aqSub;

	@Override
	int layoutId() {
		return R.layout.activity_tournament_detail;
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = View.inflate(getActivityContext(), R.layout.actionbar_back, null);
		aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		return actionbarView;
	}

	/**
	 * Request code used to start SignInActivity; onActivityResult acts only on this code.
	 */
	private static final int SIGNIN_REQUEST = 1345;
	public static final String TOURNAMENT_DATA = "tournament_data";
	ViewPager viewPager;
	private List<ImageItem> imageItems;
	private Tournament tournament;
	/**
	 * Page currently shown; onPageSelected keeps it in step with swipes as well as with button
	 * presses.
	 */
	private int currentIndex = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llBack:
				finish();
				break;
			case R.id.tvSignUp:
				goToActivity(AccountActivity.class);
				break;

			case R.id.tvSignIn:
				goToActivityForResult(SignInActivity.class, SIGNIN_REQUEST);
				break;

			case R.id.cmdPrev:
				// Clamped at the low end: Prev on page 0 stays on 0.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = 0;
				}
				displayPhoto();
				break;

			case R.id.cmdNext:
				currentIndex++;
				// With three images, Next on index 2 gives 3, which is clamped back to 2. With no
				// images this yields -1, which displayPhoto's range check ignores.
				if (currentIndex >= imageItems.size()) {
					currentIndex = imageItems.size() - 1;
				}
				displayPhoto();
				break;

		}

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		aq.id(R.id.tvSignUp).clicked(this);
		aq.id(R.id.tvSignIn).clicked(this);
		aq.id(R.id.cmdPrev).clicked(this);
		aq.id(R.id.cmdNext).clicked(this);

		viewPager = (ViewPager) aq.id(R.id.pager).getView();
		viewPager.setOnPageChangeListener(this);
		CirclePageIndicator indicator = (CirclePageIndicator) aq.id(R.id.indicator).getView();

		// The tournament extra is required, and its image list must not be null, because size() is
		// called on it below.
		tournament = (Tournament) getIntent().getSerializableExtra(TOURNAMENT_DATA);
		imageItems = tournament.getImages();

		// With no images the pager gets no adapter, and the navigation buttons and indicator are
		// hidden.
		if (imageItems.size() == 0) {
			aq.id(R.id.cmdPrev).invisible();
			aq.id(R.id.cmdNext).invisible();
			aq.id(R.id.indicator).invisible();
		} else {
			TournamentPhotoAdapter adapter = new TournamentPhotoAdapter(imageItems);
			viewPager.setAdapter(adapter);

			indicator.setViewPager(viewPager);
			// Binding the indicator takes over the pager's page-change listener, so the activity
			// registers through the indicator to keep receiving onPageSelected.
			indicator.setOnPageChangeListener(this);
		}

		displayData();

	}

	private void displayData() {
		aq.id(R.id.webviewTournament).backgroundColorId(R.color.transparent);
		aqSub.id(R.id.tvTitle).text(tournament.getName());
		String style = "<style media='screen' type='text/css'> @font-face { font-family: 'Gotham'; src: url('file:///android_asset/fonts/%s');} html, body {width:100%;height: 100%;margin: 0px;padding: 0px;} .html_description {background-color: #047AFF; color: white; padding: 10px;font-family: 'Gotham'; font-style: normal;font-weight: normal;} </style>";
		// Only the literal "%s" is replaced; the "100%;" sizes in the same string do not match it
		// and stay intact.
		style = style.replace("%s", "Gotham-Book.otf");

		String description = tournament.getDescription();

		description = Utilities.buidlHtmlDataWithStyle(description, style, "%s%s%s");

		int textSize = getResources().getInteger(R.integer.general_text_int);
		aq.id(R.id.webviewTournament).getWebView().getSettings().setDefaultFontSize(textSize);
		aq.id(R.id.webviewTournament).getWebView().getSettings().setDefaultTextEncodingName("utf-8");
		aq.id(R.id.webviewTournament).getWebView().loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
		aq.id(R.id.webviewTournament).getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Waits 500 ms after the page finishes, then shows sign-up and sign-in when no
				// "user_login" entry exists and removes them from the layout with GONE when one
				// does.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!PreferenceHelper.hasKey(getActivityContext(), "user_login")) {
							aq.id(R.id.tvSignUp).visibility(View.VISIBLE);
							aq.id(R.id.tvSignIn).visibility(View.VISIBLE);
						} else {
							aq.id(R.id.tvSignUp).visibility(View.GONE);
							aq.id(R.id.tvSignIn).visibility(View.GONE);
						}

					}
				}, 500);

			}
		});

		// Starts on currentIndex, which is 0 on first display.
		displayPhoto();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SIGNIN_REQUEST == requestCode && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, MeActivity.class);
			intent.putExtra("from_sign_in", true);
			// The extra tells MeActivity that it was opened right after a sign-in.
			goToActivity(intent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Display image tournament
	 */
	private void displayPhoto() {
		// Skips the move when the index lies outside the list, which covers an empty list.
		if (!(currentIndex < 0 || currentIndex >= imageItems.size()))
			viewPager.setCurrentItem(currentIndex);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Records the page reached by a swipe, so Prev and Next step from where the user actually
		// is.
		currentIndex = position;
	}

}
