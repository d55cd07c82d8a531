/*
 * Runs PIN entry in several modes: setting a new PIN (typed twice to confirm), fast registration,
 * checking the current PIN before fingerprint is enabled from settings, and logging in with a
 * typed PIN or one decrypted after a fingerprint match. The static factories store mode flags in
 * the arguments, and onCreate turns them into fields that drive layout, hints and click handling.
 * When the digit block fills, onClick either keeps the first entry for confirmation or hands off
 * to PermissionUtils.safeCalledAction, and action() then builds the request for the current mode.
 * The nested listeners handle each successful response: login, set, verify or delete. Fingerprint
 * listening starts on resume and unhide, and stops on pause and hide.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import javax.crypto.Cipher;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoginByPinRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.PinRequest;
import ru.taltavia.faktura.multibank.datamanager.FingerprintModule;
import ru.taltavia.faktura.multibank.model.LoginResponse;
import ru.taltavia.faktura.multibank.model.Warning;
import ru.taltavia.faktura.multibank.ui.FingerprintUiHelper;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.DialogWithClickableLink;
import ru.taltavia.faktura.multibank.ui.dialog.PickAvatarDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.ui.view.FingerprintView;
import ru.taltavia.faktura.multibank.ui.view.PinCodeBlock;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class PinCodeFragment extends EntryFragment implements View.OnClickListener, FingerprintUiHelper.Callback {
	/**
	 * Links the cancel-confirmation dialog to onPositiveButtonClicked, where a positive answer
	 * sends the delete-PIN request.
	 */
	private static final int CANCEL_PIN_REQUEST_CODE = 4321;
	private static final String IS_CONFIGURE_PIN_KEY = "is_configure_pin_key";
	private static final String IS_FAST_REGISTRATION_KEY = "is_fast_registration_key";
	/**
	 * Serves both as a preferences key and as the name of the prompt flag. It is set false when
	 * the user skips setup and true after a PIN is stored.
	 */
	private static final String SHOW_SET_PIN = "turn_on_pin_code";
	/**
	 * Saved-instance key under which the first, unconfirmed PIN entry survives recreation.
	 */
	private static final String PIN_HELP_STRING = "pin_help_string";
	private static final String TITLE = "pint_title";
	protected static final String OPEN_FROM_SETTINGS = "from_settings";
	private static final String VERIFY_PIN = "verify_pin";
	/**
	 * Preferences key that LoginRequestListener sets true after any successful PIN or fingerprint
	 * login.
	 */
	public static String HAS_LOGGED_BY_PIN_KEY = "pin_code_fragment_has_logged_by_pin";

	private FingerprintUiHelper fingerprintUiHelper;
	private FingerprintModule fingerprintModule;
	private PinCodeBlock pinCodeBlock;
	private TextView pinHint;
	/**
	 * Holds the first PIN typed in set mode until the second entry is compared with it; null means
	 * no first entry has been taken yet.
	 */
	private String helpString;
	private boolean isFastRegistration;
	/**
	 * Set true by onAuthenticated and false on a full manual entry, so action() knows whether to
	 * decrypt the stored PIN or use the typed one.
	 */
	private boolean isFingerprintSignIn;
	/**
	 * True for configure and fast-registration modes, which need a two-step entry instead of a
	 * login.
	 */
	private boolean isSetPin;
	private boolean openedFromSettings;

	/**
	 * Returns a configure-mode fragment only when the prompt has not been turned off (default
	 * true) and the user has no PIN (default false). On a fresh install both defaults hold, so a
	 * fragment is returned; otherwise null lets the caller skip this screen.
	 */
	@Nullable
	public static Fragment isNeedConfigurePin() {
		SharedPreferences prefs = FakturaApp.getPrefs();
		return prefs.getBoolean(SHOW_SET_PIN, true) && !prefs.getBoolean("has_user_pin_code?", false)
			   ? newInstance(true) : null;
	}

	public static PinCodeFragment newInstance(boolean isConfigure) {
		return generateParameters(IS_CONFIGURE_PIN_KEY, isConfigure);
	}

	public static PinCodeFragment fastRegistration() {
		return generateParameters(IS_FAST_REGISTRATION_KEY, true);
	}

	/**
	 * Builds on configure mode and adds the settings flag, which hides cancel and changes what
	 * happens after success, plus a title resource read by setTitle.
	 */
	public static PinCodeFragment fromSettings(int title) {
		PinCodeFragment fragment = PinCodeFragment.newInstance(true);
		Bundle args = fragment.getArguments();
		if (args != null) {
			args.putBoolean(OPEN_FROM_SETTINGS, true);
			args.putInt(TITLE, title);
		}
		return fragment;
	}

	/**
	 * Because this goes through fromSettings, verify mode also counts as configure mode and set
	 * mode. onClick and action() must therefore test isVerify() before isSetPin.
	 */
	public static PinCodeFragment verify() {
		PinCodeFragment fragment = PinCodeFragment.fromSettings(R.string.fingerprint_enable);
		fragment.getArguments().putBoolean(VERIFY_PIN, true);
		return fragment;
	}

	/**
	 * Each factory path starts from a bundle holding exactly one boolean flag, and the callers
	 * above add any further keys to it.
	 */
	private static PinCodeFragment generateParameters(String key, boolean value) {
		PinCodeFragment fragment = new PinCodeFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(key, value);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Clears the stored-PIN flag, the fingerprint toggle and the saved encrypted PIN before
	 * logging out, so the next launch does not offer PIN or fingerprint login. The activity may be
	 * null, in which case only the stored state is cleared.
	 */
	protected static void resetToLoginFragment(BaseActivity activity) {
		FakturaApp.getPrefs().edit()
				  .putBoolean("has_user_pin_code?", false)
				  .remove("turn_on_fingerprint")
				  .apply();
		FingerprintModule.clearSavedPin();
		if (activity != null) {
			activity.onLogout(true, true);
		}
	}

	/**
	 * Fast registration counts as configure mode, so it also skips reset, full screen and the
	 * login-screen analytics name.
	 */
	private boolean isConfigurePin() {
		Bundle arguments = getArguments();
		return arguments != null && (arguments.getBoolean(IS_CONFIGURE_PIN_KEY, false)
				|| arguments.getBoolean(IS_FAST_REGISTRATION_KEY, false));
	}

	private boolean isVerify() {
		Bundle arguments = getArguments();
		return arguments != null && arguments.getBoolean(VERIFY_PIN, false);
	}

	@Override
	public boolean needReset() {
		// Only the login mode asks to be reset.
		return !isConfigurePin();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		isFastRegistration = arguments != null && arguments.getBoolean(IS_FAST_REGISTRATION_KEY, false);
		isSetPin = isFastRegistration || isConfigurePin();
		openedFromSettings = arguments != null && arguments.getBoolean(OPEN_FROM_SETTINGS, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId;
		if (isSetPin) {
			layoutId = R.layout.pincode_set;
		} else {
			// In login mode the full-screen background picks a separate layout, whose digit block
			// is made transparent below.
			if (fullScreenBg) {
				layoutId = R.layout.pincode_sex;
			} else {
				layoutId = R.layout.pincode;
			}
		}
		View view = inflater.inflate(layoutId, container, false);
		pinCodeBlock = view.findViewById(R.id.pin_text_block);
		if (layoutId == R.layout.pincode_sex) {
			pinCodeBlock.setTransparent();
		}
		View cancel = view.findViewById(R.id.pin_code_cancel);

		// Fast registration and the settings flows offer no way to skip, so the cancel view is
		// hidden rather than wired.
		if (isFastRegistration || openedFromSettings) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setOnClickListener(this);
		}

		pinHint = view.findViewById(R.id.pin_text_hint);
		fingerprintModule = new FingerprintModule();

		if (isSetPin) {
			// Restores the first entry before the hint is chosen, so a screen recreated
			// mid-confirmation shows the repeat prompt instead of starting over.
			if (savedInstanceState != null) {
				helpString = savedInstanceState.getString(PIN_HELP_STRING);
			}
			if (isVerify()) {
				TextView pinWarning = view.findViewById(R.id.pin_text_warning);
				pinWarning.setText(R.string.fingerprint_enter_pin);
				pinHint.setText(R.string.pin_code_hint_enter);
			} else {
				pinHint.setText(TextUtils.isEmpty(helpString) ?
						R.string.pin_code_hint_enter_set : R.string.pin_code_hint_enter_repeat);
			}
		} else if (fingerprintModule.availableForEnter(getContext())) {
			view.findViewById(R.id.fingerprint_stub).setVisibility(View.VISIBLE);
			FingerprintView fingerprintView = view.findViewById(R.id.fingerprint);
			fingerprintView.setOnClickListener(this);
			if (!fullScreenBg) {
				fingerprintView.setColorFilter(UiUtils.getColor(R.color.primary_text));
			}
			Activity activity = getActivity();
			// Without an attached activity no helper is built, and fingerprintListening then does
			// nothing.
			if (activity != null) {
				fingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(activity)
					.build(fingerprintView, activity.findViewById(R.id.content_frame), false, this);
			}
		}

		ImageView backspace = view.findViewById(R.id.backspace);
		// The ten digits and backspace share onClick. Digits reach the default branch, which takes
		// the digit from the view's text, so every digit view must be a TextView.
		View[] keyboard = {
				view.findViewById(R.id.digit_zero), view.findViewById(R.id.digit_one),
				view.findViewById(R.id.digit_two), view.findViewById(R.id.digit_three),
				view.findViewById(R.id.digit_four), view.findViewById(R.id.digit_five),
				view.findViewById(R.id.digit_six), view.findViewById(R.id.digit_seven),
				view.findViewById(R.id.digit_eight), view.findViewById(R.id.digit_nine),
				backspace
		};
		for (View key : keyboard) {
			key.setOnClickListener(this);
		}

		// Avatar, welcome text and the tinted backspace icon belong only to the login layouts. A
		// missing avatar file hides the image view.
		if (!isSetPin) {
			ImageView imageView = view.findViewById(R.id.avatar);
			if (imageView != null) {
				File avatarSmallFile = PickAvatarDialog.getAvatarSmallFile(getContext());
				if (avatarSmallFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(avatarSmallFile.getPath());
					imageView.setImageBitmap(myBitmap);
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
			String firstName = getUserFirstName();
			if (!TextUtils.isEmpty(firstName)) {
				pinHint.setText(getString(R.string.welcome_text, firstName));
			}
			Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_backspace);
			// Wrapping and mutating gives this view its own drawable state, so the tint does not
			// spread to other users of the same icon resource.
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTintList(drawable.mutate(), ContextCompat.getColorStateList(getContext(),
					fullScreenBg ? R.color.keyboard_text_transparent : R.color.keyboard_text));
			backspace.setImageDrawable(drawable);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens only while visible; a fragment resumed in the hidden state keeps the helper
		// stopped.
		fingerprintListening(isHidden());
		if (!isSetPin) {
			PermissionUtils.requestLocation(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		fingerprintListening(true);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		fingerprintListening(hidden);
	}

	/**
	 * When hidden, listening stops. Otherwise a previous successful match first resets the cipher
	 * and the helper, so each new attempt gets a fresh decrypt cipher before listening restarts.
	 */
	private void fingerprintListening(boolean hidden) {
		if (fingerprintUiHelper == null) {
			return;
		}
		if (hidden) {
			fingerprintUiHelper.stopListening();
		} else {
			if (fingerprintUiHelper.isAuthenticationSucceeded()) {
				fingerprintModule.resetCipher();
				fingerprintUiHelper.reset();
			}
			fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.DECRYPT_MODE),
					getActivity(), R.string.fingerprint_fatal_error);
		}
	}

	@Override
	public boolean isFullScreen() {
		// Configure modes never go full screen, even when the base class would.
		return super.isFullScreen() && !isConfigurePin();
	}

	@Override
	public void setTitle() {
		Bundle args = getArguments();
		// A title passed by fromSettings wins; 0 means none, and set mode then falls back to the
		// PIN title.
		int title = args == null ? 0 : args.getInt(TITLE);
		if (title != 0) {
			setTitle(title);
		} else if (isSetPin) {
			setTitle(R.string.pin_code_hint);
		} else {
			super.setTitle();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pin_code_cancel:
				// Skipping setup logs the user straight in and turns off the setup prompt. In
				// login mode, cancel instead asks whether the saved PIN should be deleted.
				if (isSetPin) {
					BaseActivity activity = (BaseActivity) getActivity();
					if (activity != null) {
						activity.loggedAndShowFirstPage();
					}
					prefs.edit()
						 .putBoolean(SHOW_SET_PIN, false)
						 .apply();
					Toast.makeText(activity, R.string.pin_code_skip_toast, Toast.LENGTH_LONG).show();
				} else {
					SimpleDialogFragment.createBuilder(this)
										.setTitle(R.string.ab_title)
										.setPositiveButtonText(R.string.text_continue)
										.setTargetFragment(this, CANCEL_PIN_REQUEST_CODE)
										.setMessage(R.string.pin_code_cancel_text)
										.show();
				}
				break;
			case R.id.backspace:
				pinCodeBlock.clearDigit();
				break;
			case R.id.fingerprint:
				Toast.makeText(getContext(), R.string.fingerprint_click, Toast.LENGTH_LONG).show();
				break;
			default:
				// The PIN is acted on only after enterDigit reports true and the block is full.
				if (pinCodeBlock.enterDigit(((TextView) v).getText().toString())) {
					if (pinCodeBlock.isFill()) {
						isFingerprintSignIn = false;
						String pin = pinCodeBlock.getPin();
						// Verify mode sends the PIN at once with no confirmation step.
						if (isVerify()) {
							action();
						} else if (isSetPin) {
							// Set mode example: typing 1234 stores it and flips the block for a
							// repeat. A second 1234 proceeds, while 1243 clears the stored entry,
							// resets the hint and shows the mismatch dialog, so the user starts
							// again from the first entry.
							if (helpString == null) {
								helpString = pin;
								pinCodeBlock.flip();
								pinHint.setText(R.string.pin_code_hint_enter_repeat);
							} else if (helpString.equals(pin)) {
								PermissionUtils.safeCalledAction(this);
							} else {
								clearPinCodeBlock();
								SimpleDialogFragment.createBuilder(this)
													.setTitle(R.string.ab_title)
													.setMessage(R.string.pin_code_hint_enter_wrong).show();
							}
						} else {
							PermissionUtils.safeCalledAction(this);
						}
					}
				}
				break;
		}
	}

	private void clearPinCodeBlock() {
		// Dropping helpString makes the next full entry count as a first entry again. The verify
		// hint is left unchanged because verify has no confirmation step.
		helpString = null;
		if (isSetPin && !isVerify()) {
			pinHint.setText(R.string.pin_code_hint_enter_set);
		}
		pinCodeBlock.flip();
	}

	@Override
	public void action() {
		String pin = pinCodeBlock.getPin();

		Request request;
		// Fingerprint sign-in is tested first because it ignores the typed digits. Verify must be
		// tested before isSetPin, since verify mode also sets isSetPin.
		if (isFingerprintSignIn) {
			request = checkFingerPrint();
		} else if (isVerify()) {
			request = PinRequest.verifyPin(pin)
								.addListener(new VerifyPinListener(this));
		} else {
			if (isSetPin) {
				request = PinRequest.setPin(pin).addListener(new SetPinListener(this));
			} else {
				request = new LoginByPinRequest(pin).addListener(new LoginRequestListener(this));
			}
		}
		sendRequest(request);
	}

	private Request checkFingerPrint() {
		// An empty decryption result shows the error through the helper and yields null instead of
		// a login request.
		String pin = fingerprintModule.decryptPin();
		if (TextUtils.isEmpty(pin)) {
			fingerprintUiHelper.hideAll(R.string.fingerprint_error_on_decrpyt, getActivity());
			return null;
		} else {
			return new LoginByPinRequest(pin).addListener(new LoginRequestListener(this));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// When the permission handler returns false the typed PIN is discarded. Location is
		// requested again either way.
		if (!PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults, true)) {
			clearPinCodeBlock();
		}
		PermissionUtils.requestLocation(getActivity());
	}

	@Override
	public boolean onPositiveButtonClicked(int requestCode, Bundle bundle) {
		switch (requestCode) {
			case CANCEL_PIN_REQUEST_CODE:
				sendRequest(PinRequest.deletePin()
									  .addListener(new DeletePinListener(this)));
				return true;
			default:
				return super.onPositiveButtonClicked(requestCode, bundle);
		}
	}

	@Override
	public boolean onCancelButtonClicked(int requestCode) {
		// Dismissing the error for a failed PIN login drops that request, clears the entry and
		// resumes fingerprint listening. The method returns right after removal, so the loop never
		// advances after the list has changed.
		for (Request request : requestList) {
			if (request.isReturnWithError() && request instanceof LoginByPinRequest) {
				requestList.remove(request);
				clearPinCodeBlock();
				fingerprintListening(isHidden());
				return true;
			}
		}
		return super.onCancelButtonClicked(requestCode);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PIN_HELP_STRING, helpString);
	}

	@Override
	public boolean showCustomErrorDialog(CustomRequestException exception, final Request request, int listenerType) {
		switch (exception.getErrorCode()) {
			// The server reports no PIN on record, so local PIN state is wiped and the user is
			// logged out, with the server message shown when it is not empty.
			case ErrorHandler.PIN_CODE_NOT_SET: {
				FragmentActivity activity = getActivity();
				resetToLoginFragment((BaseActivity) activity);
				String errorMessage = exception.getMessage();
				if (activity != null && !TextUtils.isEmpty(errorMessage)) {
					SimpleDialogFragment.createBuilder(activity)
										.setMessage(errorMessage)
										.show();
				}
				return true;
			}
			case ErrorHandler.WARNING_CODE:
				ArrayList<Warning> warnings = exception.getDetails()
													   .getParcelableArrayList("warnings");
				if (warnings == null || warnings.isEmpty()) {
					SimpleDialogFragment.createBuilder(this).setMessage(R.string.server_error_no_code).show();
				} else {
					// Whether the dialog has clickable links is decided from the first warning's
					// message only.
					if (UiUtils.isHaveLinkInString(warnings.get(0).getMessage())) {
						showDialog(DialogWithClickableLink.newInstance(warnings, request, this));
					} else {
						showDialog(WarningDialogFragment.newInstance(warnings, request, this));
					}
				}
				return true;
			default:
				// Any other error discards the typed PIN. A server message containing a link gets
				// the clickable dialog; everything else goes to the base handling.
				clearPinCodeBlock();
				if (exception.getErrorCode() == ErrorHandler.SERVER_MESSAGE_CODE
						&& UiUtils.isHaveLinkInString(exception.getMessage())) {
					showDialog(DialogWithClickableLink.newInstance(exception.getMessage(), this));
					return true;
				}
				return super.showCustomErrorDialog(exception, request, listenerType);
		}
	}

	@NonNull
	@Override
	protected RequestListener getVerifyListener() {
		// In login mode, a verification retry is completed by the login listener, so success still
		// logs the user in.
		return isSetPin ? super.getVerifyListener() : new LoginRequestListener(this);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView(isConfigurePin() ? "screen_pin_set" : "screen_pin", null);
	}

	@Override
	public void onAuthenticated() {
		// Marks the next action as fingerprint login, so action() decrypts the saved PIN instead
		// of reading the digit block.
		isFingerprintSignIn = true;
		PermissionUtils.safeCalledAction(this);
	}

	private void goToFingerprintFragmentOrLogged(BaseActivity activity, @Nullable Bundle bundle) {
		String pin = bundle == null ? null : bundle.getString("pin");
		FingerprintSetFragment fingerprintSetFragment = null;
		// Fingerprint setup is offered only when the device supports it and the response bundle
		// carries the PIN. From settings it opens over this fragment; otherwise the stacked login
		// fragment is replaced first. With no offer, settings goes back and other flows open the
		// first page.
		if (fingerprintModule.available(activity) && !TextUtils.isEmpty(pin)) {
			fingerprintSetFragment = FingerprintSetFragment.newInstance(pin, openedFromSettings, !isVerify());
		}
		if (fingerprintSetFragment != null) {
			if (openedFromSettings) {
				activity.innerClick(fingerprintSetFragment, this);
			} else {
				activity.replaceLoginFragmentInStackToPin();
				activity.innerClick(fingerprintSetFragment, null);
			}
		} else {
			if (openedFromSettings) {
				activity.onBackPressed();
			} else {
				activity.loggedAndShowFirstPage();
			}
		}
	}

	protected static class LoginRequestListener extends OverContentRequestListener<PinCodeFragment> {

		LoginRequestListener(PinCodeFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			// Records a PIN-based login before moving on. The fingerprint setup screen is offered
			// only when the device supports it, the response carries the PIN, and setup is still
			// pending; otherwise onLogin receives null for it.
			FakturaApp.getPrefs().edit().putBoolean(HAS_LOGGED_BY_PIN_KEY, true).apply();
			fragment.clearPinCodeBlock();
			LoginResponse model = bundle.getParcelable("saved_bundle_data");
			String pin = bundle.getString("pin");
			FingerprintSetFragment fingerprint = null;
			if (fragment.fingerprintModule.available(fragment.getContext()) && !TextUtils.isEmpty(pin)
					&& FingerprintSetFragment.isNeedConfigureFingerprint()) {
				fingerprint = FingerprintSetFragment.newInstance(pin, false, true);
			}
			BaseActivity activity = (BaseActivity) fragment.getActivity();
			if (activity != null) {
				activity.onLogin(model, fingerprint);
			}
		}

	}

	protected static class DeletePinListener extends OverContentRequestListener<PinCodeFragment> {

		DeletePinListener(PinCodeFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			// A successful delete goes through the same wipe and logout as a server report of a
			// missing PIN.
			resetToLoginFragment((BaseActivity) fragment.getActivity());
		}

	}

	protected static class VerifyPinListener extends OverContentRequestListener<PinCodeFragment> {

		VerifyPinListener(PinCodeFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(@Nullable Bundle bundle) {
			BaseActivity activity = (BaseActivity) fragment.getActivity();
			if (activity != null) {
				fragment.goToFingerprintFragmentOrLogged(activity, bundle);
			}
		}
	}

	protected static class SetPinListener extends OverContentRequestListener<PinCodeFragment> {

		SetPinListener(PinCodeFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(@Nullable Bundle bundle) {
			// Without an activity nothing is stored or shown, so the PIN flags stay unchanged even
			// though the server accepted the PIN.
			BaseActivity activity = (BaseActivity) fragment.getActivity();
			if (activity == null) {
				return;
			}
			// Marks a PIN as set and keeps the prompt flag on, so a later skip or reset starts
			// from a known state.
			fragment.prefs.edit()
						  .putBoolean(SHOW_SET_PIN, true)
						  .putBoolean("has_user_pin_code?", true)
						  .apply();
			Toast.makeText(activity, R.string.pin_code_success, Toast.LENGTH_LONG).show();
			DrawerMenuLayout drawerMenu = fragment.getDrawerMenu();
			if (drawerMenu != null) {
				drawerMenu.changeEntryFragment();
			}
			// Fast registration ends here: the registration page is turned off, and the saved
			// login, if any, is shown once in an HTML dialog before the fingerprint step.
			if (fragment.isFastRegistration) {
				fragment.prefs.edit().putBoolean("show_registration_page", false).apply();
				String login = fragment.prefs.getString("fragment_login", null);
				if (!TextUtils.isEmpty(login)) {
					SimpleDialogFragment.createBuilder(activity)
										.setMessage(activity.getString(R.string.your_login, login))
										.setIsHtml(true)
										.show();
				}
			}
			fragment.goToFingerprintFragmentOrLogged(activity, bundle);
		}

	}
}
