/*
 * Lets the user attach a size and a fish type to an image path passed in the launching intent,
 * then forwards all three as a CatchParam to MeActivity. On init it runs a GetFish request through
 * the spice manager. Success caches the returned StringList on GlobalApplication and fills the
 * fish spinner; failure falls back to that cached list when one exists. Tapping post checks the
 * size, then the selected fish, then the saved login user, and stops at the first that is missing.
 */
package com.pelrelix.shok;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.parsedata.CatchParam;
import com.pelrelix.shok.parsedata.StringList;
import com.pelrelix.shok.request.GetFish;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class UploadCatchActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String IMAGE_PATH = "image_path";
	private String imagePath;

	@Override
	int layoutId() {
		return R.layout.activity_upload_catch;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// imagePath is not checked here; a missing extra leaves it null, and postCatch passes that
		// null into CatchParam.
		imagePath = getIntent().getStringExtra(IMAGE_PATH);
		getFish();
	}

	private void getFish() {
		getSpiceManager().execute(new GetFish(),
				new SimpleSpiceListener<StringList>() {

					@Override
					public void onRequestSuccess(final StringList result) {
						GlobalApplication.getInstance().setFishes(result);
						loadData(result);
					}
					// With no cached list the spinner gets no adapter, so no fish type can be
					// selected and postCatch shows the missing-fish-type alert.
					@Override
					public void onRequestFailure(SpiceException ex) {
						
						if(GlobalApplication.getInstance().getFishes()!=null){
							loadData(GlobalApplication.getInstance().getFishes());
						}
					}
				});
	}

	/**
	 * The closed spinner uses item_fish_selected and the open list uses item_fish; the keyboard
	 * opens on the size field only once the list has loaded.
	 */
	private void loadData(StringList result) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_fish_selected, result);
		adapter.setDropDownViewResource(R.layout.item_fish);
		aq.id(R.id.spinFishType).adapter(adapter);
		Utilities.showSoftKeyboard(this, aq.id(R.id.txtSize).getView());
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(
				R.layout.actionbar_catch_post, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		aqSub.id(R.id.tvPost).clicked(this);
		return actionbarView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBack:
			finish();
			break;
		case R.id.tvPost:
			postCatch();
			break;
		default:
			break;
		}
	}

	private void postCatch() {
		if (aq.id(R.id.txtSize).isEmptyText()) {
			String message = getString(R.string.msg_input_require);
			Utilities.showAlert(this, null, message + "Size",
					getString(R.string.ok));
		} else {
			Object fishType = aq.id(R.id.spinFishType).getSelectedItem();
			if (fishType == null) {
				Utilities.showAlert(this, null,
						getString(R.string.msg_missing_fish_type),
						getString(R.string.ok));
			} else {

				// If no user is stored under "user_login" the tap does nothing and shows no alert.
				UserInfo user = PreferenceHelper.getObject(this,
						"user_login", UserInfo.class);

				if (user != null) {
					CatchParam param = new CatchParam(user.getToken(),
							imagePath, aq.id(R.id.txtSize).getText().toString(),
							fishType.toString());
					Intent intent = new Intent(this, MeActivity.class);
					intent.putExtra("catch_data", param);
					goToActivity(intent);
					// The activity finishes after starting MeActivity, so going back does not
					// return to this form.
					finish();
				}
			}
		}
	}

}
