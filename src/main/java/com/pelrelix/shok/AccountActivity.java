/*
 * Runs the account registration screen: twelve form fields, kept in three parallel id arrays
 * (field, row container, clear button), are filled by hand, from a picked contact, or by
 * reverse-geocoding the device location, and are then submitted. Focus changes drive row
 * highlighting, scrolling and suburb validation, with currentTextviewIndex tracking the active
 * field for the prev/next arrows. Tapping Done checks the input, builds the shared account object,
 * and uses a sign-in request to find out whether the email is already known. After that, either a
 * stored payment token is attached or a CreateFreeAccount event is posted; that event comes back
 * to onEvent, which sends the create request. On success the user is stored in preferences, push
 * is enabled, and MeActivity opens.
 */
package com.pelrelix.shok;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.pelrelix.shok.adapter.IDatabaseFilter;
import com.pelrelix.shok.adapter.KeywordAdapter;
import com.pelrelix.shok.domain.Account;
import com.pelrelix.shok.domain.State;
import com.pelrelix.shok.domain.Suburb;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.event.CreateFreeAccount;
import com.pelrelix.shok.request.CreateAccount;
import com.pelrelix.shok.request.EnablePush;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.util.GCMHelper;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.google.android.gms.location.LocationRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

/**
 * One focus listener and one click listener, this activity itself, serve every form field and
 * button, so both callbacks tell the views apart by their ids.
 */
public class AccountActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {
    public static final String ACCOUNT_RESULT_KEY = "account_result";
    /**
     * Marks that no field is selected. changeSelection maps INIT_VALUE + 1 and INIT_VALUE - 1 to
     * 0, so pressing prev or next when nothing is selected always starts at the first field.
     */
    private static final int INIT_VALUE = -10;
    /**
     * Request code for the contact picker started in showContact; onActivityResult matches on it
     * to tell a contact result apart from a payment result.
     */
    private static final int PICK_CONTACT_REQUEST = 223;

    // register form
    private static final int[] textViews =
            { R.id.txtAddressName, R.id.txtNickname, R.id.txtCompanyName, R.id.txtPhone, R.id.txtEmail,
                    R.id.txtBirth, R.id.txtPassword, R.id.txtConfirm, R.id.txtAddress, R.id.txtSuburb, R.id.txtState,
                    R.id.txtPostCode };
    /**
     * Row containers, in the same order and the same count (twelve) as textViews. Index i in every
     * array refers to the same form field, so an entry must be added or removed in all three
     * arrays at once.
     */
    private static final int[] layouts = { R.id.llAddressName, R.id.llNickname, R.id.llCompanyName, R.id.llPhone,
            R.id.llEmail, R.id.llBirth, R.id.llPassword, R.id.llConfirm, R.id.llAddress, R.id.llSuburb, R.id.llState,
            R.id.llPostCode };
    /**
     * Clear buttons, parallel to textViews. clearText and checkforShowDeleteButton find a button's
     * field purely by array position.
     */
    private static final int[] closeBtns = { R.id.imgAddressNameClose, R.id.imgNicknameClose,
            R.id.imgCompanyNameClose, R.id.imgPhoneClose, R.id.imgEmailClose, R.id.imgBirthClose,
            R.id.imgPasswordClose, R.id.imgConfirmClose, R.id.imgAddressClose, R.id.imgSuburbClose,
            R.id.imgStateClose, R.id.imgPostCodeClose };

    /**
     * Index into textViews of the highlighted field, or INIT_VALUE when none is highlighted.
     * onClick pre-increments or pre-decrements it before changeSelection wraps it back into range.
     */
    private int currentTextviewIndex;

    /**
     * Latest fix from the update stream set up in init. It stays null until the first fix arrives,
     * and in that case getCurrentAddress asks for the last known location instead.
     */
    private Location currentLocation;
    /**
     * Built by addAccount only after verifyInput passes. determineRegister, registerAccount and
     * the payment branch of onActivityResult all read it, so they rely on addAccount having run
     * first.
     */
    private Account account;

    ReactiveLocationProvider locationProvider;
    /**
     * Subscription to location updates; onDestroy disposes it.
     */
    private Disposable locationDisposable;

    /**
     * Both are assigned at the end of init and are used by onPause and onResume to persist
     * mUpdatesRequested.
     */
    SharedPreferences.Editor mEditor;
    SharedPreferences mPrefs;

    // Are we currently checking suburb?
    private boolean isValidatingSuburb;

    /**
     * Set only when a suburb is picked from the suggestion list. addAccount sends its short name
     * only while the state field still shows this state's name.
     */
    private State selectedState;

    // Flag that indicates if a request is underway.
    boolean mUpdatesRequested = false;

    @Override
    public void onPause() {
        // Save the current setting for updates
        super.onPause();
        // Pairs with the registration in onResume, so onEvent only receives CreateFreeAccount
        // events while the screen is in the foreground.
        EventBus.getDefault().unregister(this);
        // commit writes synchronously, so the flag is on disk before the activity goes to the
        // background.
        mEditor.putBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", mUpdatesRequested);
        mEditor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with registerSticky, so besides live events the subscriber also receives the
        // most recent sticky event of a type it handles, if one exists.
        EventBus.getDefault().registerSticky(this);
        /*
         * Get any previous setting for location updates Gets "false" if an
         * error occurs
         */
        if (mPrefs.contains("com.example.android.location.KEY_UPDATES_REQUESTED")) {
            mUpdatesRequested = mPrefs.getBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);

        } else { // Else, turn off location updates
            mEditor.putBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);
            mEditor.commit();
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected View getActionBarView() {
        // Custom action bar with a back row and a Done label. Both route to onClick: llBack
        // finishes the activity and tvDone calls addAccount.
        View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
        ExAQuery aqSub = new ExAQuery(actionbarView);
        aqSub.id(R.id.imgBack).visible();
        aqSub.id(R.id.llBack).clicked(this);
        aqSub.id(R.id.tvTitle).text(R.string.register_acc);
        aqSub.id(R.id.tvDone).text(R.string.done).clicked(this);
        return actionbarView;
    }

    @Override
    int layoutId() {
        return R.layout.activity_account;
    }

    @SuppressWarnings("ResourceType")
    @SuppressLint("MissingPermission")
    @Override
    public void init(Bundle savedInstanceState) {
        // Asks for high-accuracy fixes every 70000 ms (70 seconds).
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(70000);
        locationProvider = new ReactiveLocationProvider(getActivityContext());
        // Each fix is published to the application object and cached in currentLocation. Errors
        // are only printed, so on failure the cache stays as it was.
        locationDisposable = locationProvider.getUpdatedLocation(locationRequest)
                .subscribe(new Consumer<Location>() {
                    @Override
                    public void accept(Location location) throws Exception {
                        GlobalApplication.getInstance().setLocationInfo(location);
                        currentLocation = location;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

        // Starts with no field highlighted.
        currentTextviewIndex = INIT_VALUE;
        for (int textView : textViews) {
            // Each field reports focus changes to onFocusChange. The "textChanged" string matches
            // the public textChanged method declared below, which refreshes the clear buttons
            // after each edit.
            aq.id(textView).focused(this).textChanged(this, "textChanged");
        }
        for (int closeBtn : closeBtns) {
            aq.id(closeBtn).clicked(this);
        }
        // Sets the clear buttons' visibility for any text already in the fields before the user
        // edits anything.
        checkforShowDeleteButton();
        aq.id(R.id.imgPrev).clicked(this);
        aq.id(R.id.imgNext).clicked(this);
        aq.id(R.id.imgBookmark).clicked(this);
        aq.id(R.id.imgLocation).clicked(this);
        aq.id(R.id.imgClose).clicked(this);

        // Suggestions come from the suburb table: the DAO filters on the typed text and the result
        // is handed to the adapter as a cursor.
        final KeywordAdapter adapter = new KeywordAdapter(this, new IDatabaseFilter() {

            @Override
            public Cursor filter(CharSequence value) throws SQLException {
                return getDatabaseHelper().getSuburbDao().getCursor(getDatabaseHelper().getSuburbDao().filter(value));
            }
        });

        aq.id(R.id.txtSuburb).autocompleteAdapter(adapter).textViewItemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is a cursor positioned on the chosen row, which
                // Suburb.fromCursor reads.
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    Suburb suburb = Suburb.fromCursor(cursor);
                    // Choosing a suburb also fills the post code and, when the suburb has a state
                    // id, the state name.
                    aq.id(R.id.txtPostCode).text(suburb.getSuburbPostCode());
                    String stateId = suburb.getStateId();
                    if (!TextUtils.isEmpty(stateId)) {
                        try {
                            // The looked-up state is kept in selectedState so that addAccount can
                            // send its short name. If the lookup throws, the exception is printed
                            // and the state field and selectedState keep their old values.
                            State state = getDatabaseHelper().getStateDao().queryForFeild(stateId, null, null);
                            selectedState = state;
                            aq.id(R.id.txtState).text(state.getStateName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // performValidation on this field calls Validator.isValid; when the text fails, the
        // platform replaces the text with the result of fixText.
        AutoCompleteTextView txtSuburb = (AutoCompleteTextView) aq.id(R.id.txtSuburb).getView();
        txtSuburb.setValidator(new Validator());

        // Set the default values to false
        mUpdatesRequested = false;

        // Must run before onPause or onResume use mEditor or mPrefs.
        mPrefs = PreferenceHelper.getShareReference(this);

        mEditor = mPrefs.edit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates so the subscriber no longer writes into a destroyed activity.
        locationDisposable.dispose();
    }

    /**
     * Keeps the suburb field focused until it holds a known suburb. When the suburb field loses
     * focus while empty, or its validation fails (fixText sets isValidatingSuburb), the next focus
     * event, typically another field gaining focus, clears the flag and moves focus back to the
     * suburb field. Example: the user types "Xyz", which is not in the table, and taps the phone
     * field. The suburb loses focus, isValid returns false, and fixText sets the flag. The phone
     * field's focus event then sends focus back to the suburb field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (isValidatingSuburb) {
            isValidatingSuburb = false;
            // reset focus
            aq.id(R.id.txtSuburb).focus();
            // reset cursor position
            int textLength = aq.id(R.id.txtSuburb).getText().length();
            // Places the cursor after the existing text, so the user continues editing at the end
            // of it.
            aq.id(R.id.txtSuburb).getEditText().setSelection(textLength);
        } else {
            if (hasFocus) {
                // Highlights the field that gained focus and scrolls its row into view.
                changeFocus(v.getId());
                scrollToNextView(v.getId());
            }
            // reset current error input, and display helper error if not found
            // match
            if (v.getId() == R.id.txtSuburb && !hasFocus) {
                if (TextUtils.isEmpty(aq.id(R.id.txtSuburb).getText().toString())) {
                    isValidatingSuburb = true;
                } else {
                    ((AutoCompleteTextView) v).performValidation();
                }
            }
        }
    }

    /**
     * Wraps the index around the form. Example with twelve fields: next from index 11 gives 12,
     * which becomes 0; prev from 0 gives -1, which becomes 11. From INIT_VALUE, both -9 and -11
     * become 0. Focusing the field then fires onFocusChange, which sets the highlight and the same
     * index again.
     */
    private void changeSelection(int index) {
        if (index == INIT_VALUE + 1 || index == INIT_VALUE - 1)
            index = 0;
        if (index >= textViews.length)
            index = 0;
        else if (index < 0)
            index = textViews.length - 1;
        currentTextviewIndex = index;
        aq.id(textViews[currentTextviewIndex]).focus();
    }

    @SuppressWarnings("ResourceType")
    private void resetState() {
        for (int i = 0; i < layouts.length; i++) {
            aq.id(layouts[i]).backgroundColorId(R.color.tab_bg);
        }
        for (int i = 0; i < textViews.length; i++) {
            aq.id(textViews[i]).hintColorId(R.color.hint_text);
            aq.id(textViews[i]).getEditText().setCursorVisible(false);
        }
        checkforShowDeleteButton();
    }

    @SuppressWarnings("ResourceType")
    private void checkforShowDeleteButton() {
        for (int i = 0; i < textViews.length; i++) {
            if (aq.id(textViews[i]).isEmptyText()) {
                aq.id(closeBtns[i]).invisible();
            } else {
                aq.id(closeBtns[i]).visible();
            }
        }
    }

    @SuppressWarnings("ResourceType")
    private void changeFocus(int id) {
        resetState();
        for (int i = 0; i < textViews.length; i++) {
            if (textViews[i] == id) {
                aq.id(layouts[i]).backgroundColorId(R.color.tab_bg_selected);
                aq.id(textViews[i]).hintColorId(R.color.main);
                aq.id(textViews[i]).getEditText().setCursorVisible(true);
                currentTextviewIndex = findSelectionTextViewIndex(id);
                break;
            }
        }
    }

    /**
     * Returns 0 both for the first field and for an id that is not in textViews, so callers cannot
     * tell these two cases apart.
     */
    private int findSelectionTextViewIndex(int id) {
        for (int i = 0; i < textViews.length; i++) {
            if (textViews[i] == id)
                return i;
        }
        return 0;
    }

    /**
     * Focusing after clearing fires onFocusChange, so the emptied field becomes highlighted and
     * current.
     */
    private void clearAndFocus(int id) {
        aq.id(id).clear();
        aq.id(id).focus();
    }

    /**
     * Returns true when the id belongs to a clear button, in which case onClick skips its switch.
     */
    private boolean clearText(int id) {
        for (int i = 0; i < closeBtns.length; i++) {
            if (closeBtns[i] == id) {
                clearAndFocus(textViews[i]);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!clearText(v.getId()))
            switch (v.getId()) {
                case R.id.imgPrev:
                    // The field is updated before the call, so changeSelection sees the new index
                    // and wraps it.
                    changeSelection(--currentTextviewIndex);
                    break;
                case R.id.imgNext:
                    changeSelection(++currentTextviewIndex);
                    break;
                case R.id.imgClose:
                    // Hides the keyboard and drops the highlight only when a valid field other
                    // than the suburb field is active; while the suburb field is active, this
                    // button does nothing.
                    if (currentTextviewIndex >= 0 && currentTextviewIndex < textViews.length
                            && textViews[currentTextviewIndex] != R.id.txtSuburb) {
                        Utilities.hideSoftKeyboard(this);
                        resetState();
                        currentTextviewIndex = INIT_VALUE;
                    }
                    break;
                case R.id.imgBookmark:
                    showContact();
                    break;
                case R.id.imgLocation:
                    getCurrentAddress();
                    break;
                case R.id.llBack:
                    finish();
                    break;
                case R.id.tvDone:
                    addAccount();
                    break;
                default:
                    break;
            }
    }

    /**
     * Called by EventBus, on the event type, for the CreateFreeAccount event that doPayment posts.
     * This event is what moves registration on when no payment token is stored.
     */
    public void onEvent(CreateFreeAccount event) {
        registerAccount();
    }

    private void showContact() {
        // The picked contact comes back to onActivityResult under PICK_CONTACT_REQUEST.
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, PICK_CONTACT_REQUEST);
    }

    @SuppressLint({ "NewApi", "MissingPermission" })
    private void getCurrentAddress() {
        // Fills the address fields from a location: the cached fix if there is one, otherwise a
        // one-time last-known lookup.
        if (this.currentLocation == null) {
            // The task runs once the last-known fix arrives; with no fix nothing is filled.
            locationProvider.getLastKnownLocation().subscribe(new Consumer<Location>() {
                @Override
                public void accept(Location location) throws Exception {
                    currentLocation = location;
                    // The fix is cached, so later taps geocode it directly without another lookup.
                    new GetAddressTask(AccountActivity.this).execute(location);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                }
            });
        } else {
            new GetAddressTask(this).execute(currentLocation);
        }
    }

    /**
     * Nothing happens unless every check in verifyInput passes. The sign-in request, sent with the
     * entered email and a fixed password literal, serves as an existence check on the email.
     */
    public void addAccount() {
        if (verifyInput()) {
            Utilities.hideSoftKeyboard(this);
            account = new Account();
            account.setName(aq.id(R.id.txtAddressName).getText().toString());
            account.setAddress(aq.id(R.id.txtAddress).getText().toString());
            account.setPostCode(aq.id(R.id.txtPostCode).getText().toString());
            account.setSuburb(aq.id(R.id.txtSuburb).getText().toString());
            account.setCompanyName(aq.id(R.id.txtCompanyName).getText().toString());
            account.setPhone(aq.id(R.id.txtPhone).getText().toString());
            account.setEmail(aq.id(R.id.txtEmail).getText().toString());
            account.setPassword(aq.id(R.id.txtPassword).getText().toString());
            account.setNickname(aq.id(R.id.txtNickname).getText().toString());
            account.setBirthDay(aq.id(R.id.txtBirth).getText().toString());
            // Example: after picking a suburb, the field shows the selected state's name. If the
            // user leaves it unchanged (case ignored), the state's short name is sent; if the user
            // edits it, the typed text is sent as is.
            if (selectedState != null && selectedState.getStateName() != null
                    && selectedState.getStateName().equalsIgnoreCase(aq.id(R.id.txtState).getText().toString()))
                account.setState(selectedState.getStateShortName());
            else
                account.setState(aq.id(R.id.txtState).getText().toString());
            getSpiceManager().execute(new SignIn(account.getEmail(), "!@#$@#%%&^!@#!@#$@^^%*&*^~!!"),
                    new SimpleSpiceListener<UserInfo>() {

                        @Override
                        public void onRequestSuccess(UserInfo result) {
                            // Only a string error starting with this text moves on to
                            // registration. Any other reply, including one with no error, is
                            // reported as a duplicate email.
                            if (result.getError() != null && result.getError() instanceof String
                                    && (result.getError().toString()).startsWith("Email address cant not found")) {
                                // determine to display the paypal layout or
                                // directly create account
                                determineRegister();
                            } else {
                                Utilities.showAlert(getActivityContext(), null,
                                        getString(R.string.msg_err_email_duplicate), getString(R.string.ok));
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
     * Tokens are found here only when an earlier payment result was stored and no account has been
     * created since. Either one is enough to skip doPayment.
     */
    private void determineRegister() {
        // use a stored paypal or stripe token if there is one

        String paypalToken = PreferenceHelper.getString(this, "paypal_transaction_token", null);
        String stripeToken = PreferenceHelper.getString(this, "stripe_transaction_token", null);
        if (paypalToken == null && stripeToken == null) {
            doPayment();
        } else {
            account.setPaypalToken(paypalToken);
            account.setStripeToken(stripeToken);
            registerAccount();
        }
    }

    /**
     * Posts a plain, non-sticky event; only a subscriber registered at that moment, such as this
     * activity's onEvent, calls registerAccount.
     */
    private void doPayment() {
        EventBus.getDefault().post(new CreateFreeAccount());
    }

    /**
     * Sends the account built by addAccount. A string error from the server is shown verbatim, a
     * non-string error or a request failure shows a generic message, and a reply with no error
     * completes sign-up.
     */
    private void registerAccount() {
        getSpiceManager().execute(new CreateAccount(account), new SimpleSpiceListener<UserInfo>() {

            @Override
            public void onRequestSuccess(UserInfo result) {
                if (result != null) {
                    if (result.getError() != null) {
                        if (result.getError() instanceof String)
                            Utilities.showAlert(getActivityContext(), null, String.valueOf(result.getError()),
                                    getString(R.string.ok));
                        else
                            Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_err_create_acc),
                                    getString(R.string.ok));
                    } else {
                        // The stored tokens are removed only after a successful create, so a
                        // failed attempt keeps them for the next try through determineRegister.
                        PreferenceHelper.removeData(getActivityContext(), "paypal_transaction_token");
                        PreferenceHelper.removeData(getActivityContext(), "stripe_transaction_token");
                        // store user info to share preference
                        PreferenceHelper.storeObject(getActivityContext(), "user_login", result);
                        // enable push notification in the server
                        getSpiceManager().execute(new EnablePush(result.getToken(),
                                GCMHelper.getRegistrationId(getActivityContext())), new SimpleSpiceListener<UserInfo>() {

                                    @Override
                                    public void onRequestSuccess(UserInfo result) {

                                    }

                                });

                        // The from_sign_in flag tells MeActivity where it was opened from. finish
                        // removes this form from the back stack.
                        Intent intent = new Intent(getActivityContext(), MeActivity.class);
                        intent.putExtra("from_sign_in", true);
                        goToActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onRequestFailure(SpiceException ex) {
                super.onRequestFailure(ex);
                Utilities.showAlert(getActivityContext(), null, getString(R.string.msg_err_create_acc),
                        getString(R.string.ok));
            }

        });
    }

    /**
     * The checks run in a fixed order, and only the first failure is reported. Example: with both
     * nickname and phone empty, only "Nickname" is shown. Emptiness checks come first, then the
     * password match, the MM/dd/yyyy birthday format, the email pattern, and finally the post code
     * lookup in the suburb table.
     */
    private boolean verifyInput() {
        String msg = getString(R.string.msg_input_require) + " ";
        String ok = getString(R.string.ok);
        if (TextUtils.isEmpty(aq.id(R.id.txtAddressName).getText().toString())) {
            scrollToView(R.id.llAddressName, R.id.txtAddressName);
            Utilities.showAlert(this, null, msg + "Name", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtNickname).getText().toString())) {
            scrollToView(R.id.llNickname, R.id.txtNickname);
            Utilities.showAlert(this, null, msg + "Nickname", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtPhone).getText().toString())) {
            scrollToView(R.id.llPhone, R.id.txtPhone);
            Utilities.showAlert(this, null, msg + "Phone", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtEmail).getText().toString())) {
            scrollToView(R.id.llEmail, R.id.txtEmail);
            Utilities.showAlert(this, null, msg + "Email", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtAddress).getText().toString())) {
            scrollToView(R.id.llAddress, R.id.txtAddress);
            Utilities.showAlert(this, null, msg + "Street Address", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtSuburb).getText().toString())) {
            scrollToView(R.id.llSuburb, R.id.txtSuburb);
            Utilities.showAlert(this, null, msg + "Suburb", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtState).getText().toString())) {
            scrollToView(R.id.llState, R.id.txtState);
            Utilities.showAlert(this, null, msg + "State", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtPostCode).getText().toString())) {
            scrollToView(R.id.llPostCode, R.id.txtPostCode);
            Utilities.showAlert(this, null, msg + "Post code", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtPassword).getText().toString())) {
            scrollToView(R.id.llPassword, R.id.txtPassword);
            Utilities.showAlert(this, null, msg + "Password", ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtConfirm).getText().toString())) {
            scrollToView(R.id.llConfirm, R.id.txtConfirm);
            Utilities.showAlert(this, null, msg + "Confirm Password", ok);
            return false;
        } else if (!aq.id(R.id.txtConfirm).getText().toString()
                .equals(aq.id(R.id.txtPassword).getText().toString())) {
            scrollToView(R.id.llConfirm, R.id.txtConfirm);
            Utilities.showAlert(this, null, getString(R.string.msg_not_match), ok);
            return false;
        } else if (TextUtils.isEmpty(aq.id(R.id.txtBirth).getText().toString())) {
            scrollToView(R.id.llBirth, R.id.txtBirth);
            Utilities.showAlert(this, null, msg + "Birthday", ok);
            return false;
        } else if (!GeneralUtil.canParseDate(aq.id(R.id.txtBirth).getText().toString(), "MM/dd/yyyy")) {
            scrollToView(R.id.llBirth, R.id.txtBirth);
            Utilities.showAlert(this, null, "Birthday" + " " + getString(R.string.msg_not_valid), ok);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(aq.id(R.id.txtEmail).getText().toString()).matches()) {
            scrollToView(R.id.llEmail, R.id.txtEmail);
            Utilities.showAlert(this, null, "Email" + " " + getString(R.string.msg_not_valid), ok);
            return false;
        } else if (!getDatabaseHelper().getSuburbDao().verifyPostCode(aq.id(R.id.txtPostCode).getText().toString())) {
            // The post code failure scrolls to the post code field's bottom edge but, unlike
            // scrollToView, does not move focus.
            aq.id(R.id.scrollAddress).scrollTo(0, aq.id(R.id.txtPostCode).getView().getBottom());
            Utilities.showAlert(this, null, "Suburb or Postcode" + " " + getString(R.string.msg_not_valid), ok);
            return false;
        }
        return true;
    }

    /**
     * Scrolls to the row's bottom edge, then focuses the field, which fires onFocusChange so the
     * field is highlighted.
     */
    private void scrollToView(int layoutId, int viewId) {
        aq.id(R.id.scrollAddress).getScrollView().scrollTo(0, aq.id(layoutId).getView().getBottom());
        aq.id(viewId).focus();
    }

    private void scrollToNextView(int viewId) {
        int index = findSelectionTextViewIndex(viewId);
        // Index 0, which is also what unknown ids map to, and the last index (post code) do not
        // scroll.
        if (index == 0 || index >= layouts.length - 1)
            return;
        // Aligns the top of the row with the top of the scroll view.
        aq.id(R.id.scrollAddress).getScrollView().scrollTo(0, aq.id(layouts[index]).getView().getTop());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A contact result is handled only with RESULT_OK and non-null data. Exceptions from the
        // contact queries are printed, and in that case fetchContact never reaches the lines that
        // fill the fields.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK && data != null) {
            final Uri contactData = data.getData();
            if (contactData != null) {
                try {

                    fetchContact(contactData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (123 == requestCode && resultCode == RESULT_OK && data != null) {
            String paypalToken = null;
            String stripeToken = null;
            if (data.hasExtra("paypal_token")) {
                paypalToken = data.getStringExtra("paypal_token");
                PreferenceHelper.storeString(this, "paypal_transaction_token", paypalToken);
                account.setPaypalToken(paypalToken);
            } else if (data.hasExtra("stripe_token")) {
                stripeToken = data.getStringExtra("stripe_token");
                PreferenceHelper.storeString(this, "stripe_transaction_token", stripeToken);
                account.setStripeToken(stripeToken);
            }
            // register if the paypalToken or stripeToken is not null
            if (paypalToken != null || stripeToken != null)
                registerAccount();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the first phone number, the first email and the first postal address row of the picked
     * contact into the form. The suburb field and selectedState are not touched, so addAccount
     * sends the state exactly as the contact stores it.
     */
    private void fetchContact(Uri contactData) {
        Cursor cursorID = getContentResolver().query(contactData, new String[] { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        String contactID = null;
        String contactNumber = null;
        String contactName = null;
        String contactEmail = null;
        String contactAddress = null;
        String postcode = null;
        String state = null;
        boolean hasPhoneNumber = false;
        if (cursorID.moveToFirst()) {

            contactID = cursorID.getString(cursorID.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // HAS_PHONE_NUMBER is read as a string and parsed; the phone table is queried only
            // when the count is above zero.
            if (Integer.parseInt(cursorID.getString(cursorID
                    .getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                hasPhoneNumber = true;
            } else {
                hasPhoneNumber = false;
            }
            contactName = cursorID.getString(cursorID
                    .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        }

        cursorID.close();

        if (hasPhoneNumber) {
            Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactID }, null);

            if (cursorPhone.moveToFirst()) {
                contactNumber = cursorPhone.getString(cursorPhone
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            cursorPhone.close();
        }

        Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactID }, null);
        if (emailCur.moveToFirst()) {
            contactEmail = emailCur.getString(emailCur
                    .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
        }
        emailCur.close();

        // The Data table holds rows of every kind, so the filter needs the postal MIME type as
        // well as the contact id.
        String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = ?";
        String[] addrWhereParams = new String[] { contactID, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
        Cursor addrCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, addrWhere,
                addrWhereParams, null);
        if (addrCur.moveToFirst()) {
            contactAddress = addrCur
                    .getString(addrCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            postcode = addrCur.getString(addrCur
                    .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            state = addrCur.getString(addrCur
                    .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
        }
        addrCur.close();
        // The fields are filled only after all the queries finish, so an exception in any query
        // leaves the form unchanged.
        aq.id(R.id.txtAddressName).text(contactName);
        aq.id(R.id.txtEmail).text(contactEmail);
        aq.id(R.id.txtPhone).text(contactNumber);
        aq.id(R.id.txtAddress).text(contactAddress);
        aq.id(R.id.txtPostCode).text(postcode);
        aq.id(R.id.txtState).text(state);
    }

    /**
     * The platform calls isValid when performValidation runs. For text that fails, it calls
     * fixText, which sets isValidatingSuburb and returns the text unchanged, so the typed text
     * stays and onFocusChange can pull focus back.
     */
    private class Validator implements AutoCompleteTextView.Validator {

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            isValidatingSuburb = true;
            return invalidText;
        }

        @Override
        public boolean isValid(CharSequence text) {
            // Text counts as valid only if the suburb DAO recognises it as a suburb.
            return getDatabaseHelper().getSuburbDao().isValidSuburb(text.toString());
        }
    }

    /**
     * Runs after every edit in any form field and re-evaluates all twelve clear buttons.
     */
    public void textChanged(CharSequence s, int start, int before, int count) {
        checkforShowDeleteButton();
    }

    private class GetAddressTask extends AsyncTask<Location, Void, Address> {
        /**
         * Holds the context weakly, so the background task does not keep the activity reachable;
         * if the activity is gone, nothing is geocoded.
         */
        WeakReference<Context> localContext;

        public GetAddressTask(Context context) {
            super();
            localContext = new WeakReference<Context>(context);
        }

        @SuppressWarnings("ResourceType")
        @Override
        protected Address doInBackground(Location... params) {
            try {
                Location loc = params[0];
                if (localContext.get() != null && loc != null) {
                    // Geocoding runs on the background thread with US locale output and asks for
                    // at most one result. Any exception, a null location or an empty result list
                    // gives null.
                    Geocoder geocoder = new Geocoder(localContext.get(), Locale.US);
                    List<Address> addresses = null;
                    addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        return addresses.get(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("ResourceType")
        @Override
        protected void onPostExecute(Address address) {
            // Runs on the main thread. A null result leaves every field unchanged. The sub-admin
            // area goes into the suburb field and the admin area into the state field;
            // selectedState is not updated.
            if (address != null) {
                aq.id(R.id.txtPostCode).text(address.getPostalCode());
                aq.id(R.id.txtSuburb).text(address.getSubAdminArea());
                aq.id(R.id.txtState).text(address.getAdminArea());
                int maxAddressLineIndex = address.getMaxAddressLineIndex();
                // The street line is set when there is at least one address line (index 0 or
                // above). With none the address field is left unchanged.
                if (maxAddressLineIndex >= 0)
                    aq.id(R.id.txtAddress).text(address.getAddressLine(0));
            }

        }
    }

    /**
     * A DialogFragment that shows a given error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Field to contain the error dialog
        private Dialog mDialog;

        /**
         * Default constructor. Sets the dialog field to null
         */
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        /**
         * Set the dialog to display
         *
         * @param dialog
         *            An error dialog
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the dialog last passed to setDialog, or null if none was set. The dialog is
            // held only in this field.
            return mDialog;
        }
    }
}
