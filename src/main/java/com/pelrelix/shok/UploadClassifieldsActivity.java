/*
 * Collects a classified listing (description, price, phone, email, location, photo and the premium
 * and "ono" flags), checks it, stores it locally marked as uploading, starts UploadService and
 * hands the item back to the caller. The address field autocompletes from the suburb and state
 * DAOs. The lat and lng fields are filled from a picked suggestion or from the saved user's
 * suburb, and addressChanged clears them when the focused address is edited. Premium listings go
 * through PaymentUtil first and are uploaded only when the PAY_REQUEST result carries a paypal or
 * stripe token. The isValidatingSuburb flag links Validator.fixText and onFocusChange so that
 * focus returns to an address that was rejected or left empty.
 */
package com.pelrelix.shok;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;

import com.pelrelix.shok.adapter.AddressAdapter;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.domain.Suburb;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.parsedata.ClassifieldParam;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PaymentUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

public class UploadClassifieldsActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
	/**
	 * Extra keys of the result intent: ITEM_PARAM holds the ClassifieldParam and NEW_ITEM_RESULT
	 * holds the stored Classifields.
	 */
	public static final String ITEM_PARAM = "item_param";
	public static final String NEW_ITEM_RESULT = "new_item";
	private static final int PAY_REQUEST = 2324;
	private static final int VIEW_GALLERY_REQUEST = 120;
	/**
	 * Loaded in loadData; while it is null, postClassifield still runs verifyInput but never
	 * uploads or pays.
	 */
	private UserInfo user;
	/**
	 * Stays null until a photo comes back from CameraRollActivity, and verifyInput rejects the
	 * listing until then.
	 */
	private String galleryImagePath;
	/**
	 * Set by fixText or by leaving the address empty, and consumed by the next onFocusChange call.
	 */
	private boolean isValidatingSuburb;
	private String lat;
	private String lng;

	@Override
	int layoutId() {
		return R.layout.activity_upload_classifields;
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(
				R.layout.actionbar_classifield_post, null);
		ExAQuery aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		aqSub.id(R.id.tvPost).clicked(this);
		return actionbarView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgClassifieldAvatar:
			Intent intent = new Intent(this, CameraRollActivity.class);
			intent.putExtra("single_mode", true);
			goToActivityForResult(intent, VIEW_GALLERY_REQUEST);
			break;
		case R.id.llBack:
			finish();
			break;
		case R.id.tvPost:
			postClassifield();
			break;
		case R.id.imgDelAddress:
			aq.id(R.id.txtClassifieldsAddress).clear();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Validation runs before the user check, so alerts still appear without a login. A premium
	 * listing defers the upload to onActivityResult.
	 */
	private void postClassifield() {
		if (verifyInput() && user != null) {
			boolean premium = aq.id(R.id.chkPremium).isChecked();
			if (premium) {
				doPayment();

			} else
				doupload();
		}
	}

	private void doPayment() {
		PaymentDetail payment = new PaymentDetail(5.0,
				"SHOK Premium Listing", "AUD");
		PaymentUtil.doPayment(getActivityContext(), payment, PAY_REQUEST, false);
	}

	/**
	 * The premium flag is read from the checkbox again here, so on the paid path it reflects the
	 * box as it is when payment returns.
	 */
	private void doupload() {
		boolean premium = aq.id(R.id.chkPremium).isChecked();
		String token = user.getToken();
		String message = aq.id(R.id.txtMessage).getText().toString();
		String price = aq.id(R.id.txtPrice).getText().toString();
		boolean ono = aq.id(R.id.chkOno).isChecked();
		String location = aq.id(R.id.txtClassifieldsAddress).getText()
				.toString();
		String phone = aq.id(R.id.txtPhone).getText().toString();
		String email = aq.id(R.id.txtEmail).getText().toString();
		
		ClassifieldParam params = new ClassifieldParam(token, message, galleryImagePath,
				price, ono, premium, location, phone, email, lng, lat);
		
		Classifields newItem = new Classifields();
		// The creation time is the current moment, formatted in UTC with the zone name appended.
		newItem.setCreatedAt(Utilities.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss zzz",TimeZone.getTimeZone("UTC")));
		newItem.setLocalUrl(galleryImagePath);
		newItem.setLocation(location);
		newItem.setMessage(message);
		newItem.setPremiumListing(premium);
		newItem.setEmail(email);
		newItem.setPhone(phone);
		newItem.setUploading(true);
		newItem.setToken(token);
		newItem.setOno(ono);
		newItem.setLat(lat);
		newItem.setLng(lng);
		// A price that isn't a valid number is left out of the stored item but still goes to the
		// server as text in params.
		if (Utilities.isValidNumber(price))
			newItem.setPrice(Double.parseDouble(price));

		// A failed insert is only printed; the service is still started and the item is still
		// returned to the caller.
		try {
			getDatabaseHelper().getClassifieldsDao().create(newItem);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		UploadService.kickOffUpload(this);
		
		Intent result = new Intent();
		result.putExtra(NEW_ITEM_RESULT, newItem);
		result.putExtra(ITEM_PARAM, params);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its alert and returns false.
	 */
	private boolean verifyInput() {
		String message = getString(R.string.msg_input_require) + " ";
		if (aq.id(R.id.txtMessage).isEmptyText()) {
			Utilities.showAlert(this, null, message + "Description",
					getString(R.string.ok));
			return false;
		}
		if (aq.id(R.id.txtPhone).isEmptyText()) {
			Utilities.showAlert(this, null, message + "Phone",
					getString(R.string.ok));
			return false;
		}
		if (aq.id(R.id.txtEmail).isEmptyText()) {
			Utilities.showAlert(this, null, message + "Email",
					getString(R.string.ok));
			return false;
		}

		if (aq.id(R.id.txtPrice).isEmptyText()) {
			Utilities.showAlert(this, null, message + "Price",
					getString(R.string.ok));
			return false;
		}

		if (aq.id(R.id.txtClassifieldsAddress).isEmptyText()) {
			Utilities.showAlert(this, null, message + "Location",
					getString(R.string.ok));
			return false;
		}

		if (galleryImagePath == null) {
			Utilities.showAlert(this, null,
					getString(R.string.msg_photo_require),
					getString(R.string.ok));
			return false;
		}
		
		// The text must split into at least a suburb and a state. "Bondi, NSW" checks "Bondi" and
		// "NSW", a bare "Bondi" fails, and any parts after the second are ignored.
		String[] suburbLocation = aq.id(R.id.txtClassifieldsAddress).getText().toString().split(",");
		if(suburbLocation.length < 2
				|| !getDatabaseHelper().getSuburbDao().isValidSuburb(suburbLocation[0].trim())
				|| !getDatabaseHelper().getStateDao().isValidState(suburbLocation[1].trim())){
			Utilities.showAlert(this, null, getString(R.string.msg_address_invalid), getString(R.string.ok));
			return false;
		}
		
		// Coordinates come from a picked suggestion or the user's saved suburb. Typing an address
		// without picking one leaves them empty.
		if ( TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
			Utilities.showAlert(this, null, getString(R.string.msg_location_not_exist), getString(R.string.ok));
			return false;
		}
		
		return true;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		aq.id(R.id.imgClassifieldAvatar).clicked(this);
		aq.id(R.id.imgDelAddress).clicked(this);
		loadData();
		// loadData runs before the textChanged binding below, so writing the saved address does
		// not reach addressChanged and clear the coordinates loadData just looked up.
		final AddressAdapter adapter = new AddressAdapter(this, getDatabaseHelper().getStateDao(), getDatabaseHelper().getSuburbDao());
		aq.id(R.id.txtClassifieldsAddress).autocompleteAdapter(adapter).textViewItemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Suggestions are cursor rows. AutoCompleteTextView writes the suggestion text
				// before calling this listener, so the coordinates set here are not undone by
				// addressChanged.
				Cursor res = (Cursor) adapter.getItem(position);
				if(res != null){
					Suburb item = Suburb.fromCursor(res);
					lat = item.getLat();
					lng = item.getLng();
				}
			}
			
		});
		aq.id(R.id.txtClassifieldsAddress).focused(this).textChanged(this, "addressChanged").getAutoCompleteTextView().setValidator(new Validator());
		aq.id(R.id.txtMessage).focused(this);
		aq.id(R.id.txtPrice).focused(this);
		aq.id(R.id.txtPhone).focused(this);
		aq.id(R.id.txtEmail).focused(this);
	}
	
	// Called by name through the textChanged binding in init(): an address the user edits no longer
	// has the coordinates of the saved or picked suburb; picking a suggestion sets them again. Text
	// put back while the field has no focus, as after a rotation, keeps them.
	public void addressChanged(CharSequence s, int start, int before, int count) {
		if (aq.id(R.id.txtClassifieldsAddress).getView().hasFocus()) {
			lat = null;
			lng = null;
		}
	}

	private class Validator implements AutoCompleteTextView.Validator {

		@Override
		public CharSequence fixText(CharSequence invalidText) {
			isValidatingSuburb = true;
			return invalidText;
		}

		@Override
		public boolean isValid(CharSequence text) {
			boolean res = true;
			String[] suburbLocation = text.toString().split(",");
			if(suburbLocation.length == 2){
				res = getDatabaseHelper().getSuburbDao().isValidSuburb(suburbLocation[0].trim())
						&& getDatabaseHelper().getStateDao().isValidState(suburbLocation[1].trim());
			}else{
				res = getDatabaseHelper().getSuburbDao().isValidSuburb(text.toString());
			}
			return res;
		}
		
	}

	/**
	 * Every registered text field reports here. A flag set while the address loses focus is acted
	 * on at the next call, such as the one for the field gaining focus, which pulls focus back to
	 * the address.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (isValidatingSuburb){ //address was cleared or failed validation
			isValidatingSuburb = false;
			aq.id(R.id.txtClassifieldsAddress).focus(); //keep focus on the address field
			int cursorPosition = aq.id(R.id.txtClassifieldsAddress).getText()
					.length();
			aq.id(R.id.txtClassifieldsAddress).getEditText()
					.setSelection(cursorPosition);
			// The dropdown is reopened only when there is text to match; an emptied field just
			// gets focus back.
			if (cursorPosition > 0)
				aq.id(R.id.txtClassifieldsAddress).getAutoCompleteTextView()
						.showDropDown();
			
		}else if(v.getId() == R.id.txtClassifieldsAddress){
			if(!hasFocus){
				if(TextUtils.isEmpty(aq.id(R.id.txtClassifieldsAddress).getText().toString()))
					isValidatingSuburb = true;
				else
					((AutoCompleteTextView)v).performValidation();
			}
		}

	}

	/**
	 * The address is the user's location if set. Otherwise it is "suburb, state", for example
	 * "Bondi" and "NSW" giving "Bondi, NSW", or the suburb or the state alone.
	 */
	private void loadData() {
		user = PreferenceHelper.getObject(this, "user_login",
				UserInfo.class);
		String address;
		if(user != null){
			if (!TextUtils.isEmpty(user.getLocation()))
				address = user.getLocation();
			else {
				address = user.getSuburb();
				if (!TextUtils.isEmpty(address)
						&& !TextUtils.isEmpty(user.getState()))
					address = address + ", " + user.getState();
				else if (!TextUtils.isEmpty(user.getState()))
					address = user.getState();
			}
			if(!TextUtils.isEmpty(address)){
				String set[] = address.split(",");
				// The length check matters: a string such as "," splits into an empty array. When
				// only a state is known, the state name is looked up as a suburb, and lat/lng are
				// set only if a match is found.
				if (set.length > 0) {
					Suburb suburb = getDatabaseHelper().getSuburbDao().getByName(set[0].trim());
					if (suburb != null) {
						lat = suburb.getLat();
						lng = suburb.getLng();
					}
				} 
			}

			aq.id(R.id.txtClassifieldsAddress).text(address);
			aq.id(R.id.txtPhone).text(user.getPhone());
			aq.id(R.id.txtEmail).text(user.getEmail());
			// chkOno starts checked, and the listener is attached after that, so setting it causes
			// no callback.
			aq.id(R.id.chkOno).checked(true).checked(this);
			aq.id(R.id.chkPremium).checked(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VIEW_GALLERY_REQUEST
				&& resultCode == Activity.RESULT_OK && data != null) {
			galleryImagePath = data
					.getStringExtra("image_path");
			ImageLoader.getInstance().displayImage(
					"file:///" + galleryImagePath,
					aq.id(R.id.imgClassifieldAvatar).getImageView(),
					GeneralUtil.getSmallDisplayOption(R.drawable.place_holder_post));
		}
		// Gallery results also reach super.onActivityResult, because this condition fails for
		// them.
		if (requestCode == PAY_REQUEST
				&& resultCode == Activity.RESULT_OK
				&& (data.hasExtra("paypal_token") || data
						.hasExtra("stripe_token"))) {
			doupload();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chkPremium:
			// Only checking the premium box shows the notice; unchecking it, or any change to
			// chkOno, does nothing.
			if (isChecked)
				Utilities
						.showAlert(this, null,
								getString(R.string.msg_premium_notify),
								getString(R.string.ok));
			break;
		default:
			break;
		}
	}

}
