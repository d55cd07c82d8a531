/*
 * Turns a raw server reply into either the payload of a successful call or a thrown
 * CustomRequestException that carries the result code, the server "message" and, for some codes, a
 * Bundle of details parsed from the reply's "object". processErrors reads response.result, and the
 * Request passed in can act first through the two listener interfaces. A static isRepeat flag
 * links calls to each other: after a repeat-transfer reply sets it, the next failing reply that
 * isn't another repeat request is reported as ERROR_IN_REPEAT_FPS_TRANSFER_REQUEST. getTextError
 * and textError turn codes into user-facing text.
 */
package ru.taltavia.faktura.multibank.api.datadroid.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.LoginRequest;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.Confirm3ds20To;
import ru.taltavia.faktura.multibank.model.ConversionRates;
import ru.taltavia.faktura.multibank.model.CrossService;
import ru.taltavia.faktura.multibank.model.DepositOpenForm;
import ru.taltavia.faktura.multibank.model.FormParams;
import ru.taltavia.faktura.multibank.model.Otp;
import ru.taltavia.faktura.multibank.model.Warning;
import ru.taltavia.faktura.multibank.model.forms.BillingForm;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class ErrorHandler {
	public static final int SESSION_EXPIRED_CODE = 3;
	public static final int CHANGE_TEMP_PASSWORD = 9;
	public static final int REG_CLIENT_NOT_FOUND = -95;
	public static final int NEED_PUSH_CONFIRM = 11;
	public static final int NEED_PUSH_CONFIRM_AUTHORIZED = 12;
	public static final int PIN_CODE_NOT_SET = -98;
	public static final int SERVER_MESSAGE_CODE = -101;
	public static final int OK = 0;
	public static final int INSTANCE_ID_NOT_FOUND = -99;
	public static final int LOGIN_BLOCK_BUT_LOGIN_RECOVER_ALLOW = -102;
	public static final int LOGIN_BLOCK_TIME_UNLOCK_BUT_LOGIN_RECOVER_ALLOW = -103;
	public static final int VERIFY_3DS_CODE = 2;
	public static final int VERIFY_3DS_2_0_CODE = 19;
	public static final int QR_CODE_NOT_FOUND = -204;
	public static final int DEPOSIT_FORM_HAS_BEEN_CHANGED = 14;
	public static final int REQUEST_ALREADY_SENT = 15;
	public static final int COMMISSION_CHANGED = 16;
	public static final int VERIFY_CODE = 1;
	public static final int NEW_SERVICE_FORM_SCREEN = 8;
	public static final int SERVICE_FORM_HAS_BEEN_CHANGED = 6;
	public static final int OBJECT_NOT_FOUND = 7;
	public static final int WARNING_CODE = 5;
	public static final int USE_TRANSFERS_TO_OWN_ACCS = 10;
	private static final String PARAM_OBJECT = "paramObject";
    public static final int ERROR_IN_REPEAT_FPS_TRANSFER_REQUEST = -300;
	public static final int COURSES_CHANGED = 4;
	public static final int DEVICES_CHANGED = -97;
    public static final String SESSION_ID_KEY = "sessionId";
    public static final int DEEP = 18;
    public static final String DEEP_LINK = "deeplink";
	public static final String BUTTONS = "buttons";
    /**
     * Maps a few result codes to string resources, filled once in the static block below; a code
     * with no entry reads back as 0 from SparseIntArray.get.
     */
    private static final SparseIntArray SERVER_ERRORS = new SparseIntArray();
    public static final int BLOCK_CODE_TIMES = -203;
    public static final String TIME_TO_UNLOCK = "timeToUnlock";
    public static final String SLEEP_TIME = "sleepTime";
    public static final String ID = "id";
    public static final int NEED_REPEAT_FPS_TRANSFER_REQUEST = 17;
    public static final String WARNINGS = "warnings";
    /**
     * Set from "paramObject" each time a failing reply carries a deeplink, and left as it is by
     * every other reply.
     */
    public static FormParams FORM_PARAMS;
    private static final int INVALID_PARAMETERS = -100;
    private static final int NEED_UPDATE_APP = -7;
    private static final int SERVICE_UNAVAILABLE = -1;
    public static final int OTP_TIMEOUT = -109;//код ошибки об истечении времени ОТП кода

    static {
        SERVER_ERRORS.put(INVALID_PARAMETERS, R.string.server_error_code_100);
		SERVER_ERRORS.put(NEED_UPDATE_APP, R.string.server_error_code_7);
		SERVER_ERRORS.put(SERVICE_UNAVAILABLE, R.string.server_error_code_1);
        SERVER_ERRORS.put(ERROR_IN_REPEAT_FPS_TRANSFER_REQUEST, R.string.payment_successfully_sent);
    }
    /**
     * Shared by all processErrors calls; it is set by a repeat-transfer reply and cleared by a
     * success or by the substituted repeat error.
     */
    private static boolean isRepeat = false;

    /**
     * SERVER_MESSAGE_CODE returns the server text even when context is null; every other code
     * needs a context or yields null.
     */
    public static String getTextError(Context context, int errorCode, String message) {
		if (errorCode == SERVER_MESSAGE_CODE) {
            return message;
        }
        int resource = SERVER_ERRORS.get(errorCode);
        // For example, code -7 resolves to server_error_code_7, while an unmapped code such as 42
        // gets 0 from the map and falls back to server_error_no_code.
        return context == null ? null : context.getString(resource == 0 ? R.string.server_error_no_code : resource);
	}

    public static JSONObject processErrors(String response) throws JSONException, CustomRequestException {
        // Passing true makes a success return only the inner "object" payload, which may be null.
        return processErrors(response, null, true);
    }

	@Nullable
	public static String getMessage(String response) throws JSONException, CustomRequestException {
		// With false, a success returns the whole response object, so this yields its "message"
		// ("" when absent); any non-OK code throws before a message is read.
		return getMessage(processErrors(response, null, false));
	}

    /*
     * Process response errors and only on success return response object.
     */
    @Nullable
    public static JSONObject processErrors(String response, Request request, boolean includePasswordMessage)
            throws JSONException, CustomRequestException {
        // The top-level reply must hold a "response" object; malformed JSON or a missing wrapper
        // ends in a JSONException.
        JSONObject responseObject = new JSONObject(response).optJSONObject("response");
        if (responseObject == null) {
            throw new JSONException("wrong structure of response from server: there are no required fields");
        }
		// A missing or null "result" reads as 0, so it is treated as OK.
		int resultCode = JsonParser.getNotNullableInt(responseObject, "result");
        JSONObject data = responseObject.optJSONObject("object");

		// The code listener sees every result, including success, before anything else is decided.
		if (request instanceof VerifyCodeListener) {
			((VerifyCodeListener) request).verifyCode(resultCode);
		}

		if (resultCode == OK) {
            isRepeat = false;
			// Any success clears the pending repeat state.
			return includePasswordMessage ? data : responseObject;
        }
		CustomRequestException customRequestException = new CustomRequestException(resultCode,
				getMessage(responseObject));

		// A non-null Bundle from the request's own handler ends processing at once, so isRepeat,
		// OTP and the built-in cases below are not reached.
		if (request instanceof VerifyErrorListener) {
			Bundle bundle = ((VerifyErrorListener) request).verifyError(resultCode, data);
			if (bundle != null) {
				throw customRequestException.setDetails(bundle);
			}
		}

		// This check runs before the OTP and switch handling, so while isRepeat is set, only code
		// 17 reaches them.
		if (isRepeat && resultCode != NEED_REPEAT_FPS_TRANSFER_REQUEST) {
            isRepeat = false;
            throw new CustomRequestException(ERROR_IN_REPEAT_FPS_TRANSFER_REQUEST);
        }
        Otp otp = Otp.parse(data);
        // An OTP description with both length bounds non-zero wins over every code-specific case
        // in the switch.
        if (otp != null && otp.getMinOtpFieldLength() != 0 && otp.getMaxOtpFieldLength() != 0) {
	        Bundle bundle = new Bundle();
	        bundle.putParcelable("saved_bundle_data", Otp.parse(data));
	        throw customRequestException.setDetails(bundle);
        }

		// Cases 11, 12, -103, 17 and 18 fall through into one another and stop at the break in
		// DEEP, so one reply can pass several of these checks and call setDetails more than once.
		// For example, code 11 with sleepTime and id in its data also sets isRepeat. After the
		// break, control reaches the session check and the plain throw.
		switch (resultCode) {
			case NEED_PUSH_CONFIRM:
			case NEED_PUSH_CONFIRM_AUTHORIZED:
				if (data != null && data.has("bankInfos"))
					customRequestException.setDetails(LoginRequest.parseLoginInnerResponse(data));
			case LOGIN_BLOCK_TIME_UNLOCK_BUT_LOGIN_RECOVER_ALLOW: {
				if (data != null && data.has(TIME_TO_UNLOCK)) {
					Bundle bundle = new Bundle();
					bundle.putInt(TIME_TO_UNLOCK, JsonParser.getNotNullableInt(data, TIME_TO_UNLOCK));
					customRequestException.setDetails(bundle);
				}
			}
			case NEED_REPEAT_FPS_TRANSFER_REQUEST: {
				if (data != null && data.has(SLEEP_TIME) && data.has(ID)) {
					// Marks the next reply as part of a repeated transfer; see the check near the
					// top.
					isRepeat = true;
					Bundle bundle = new Bundle();
					bundle.putLong(SLEEP_TIME, JsonParser.getNotNullableLong(data, SLEEP_TIME));
					bundle.putLong(ID, JsonParser.getNotNullableLong(data, ID));
					customRequestException.setDetails(bundle);
				}
			}
			case DEEP: {
				if (data != null && data.has(DEEP_LINK)) {
					Bundle bundle = new Bundle();
					bundle.putString(DEEP_LINK, JsonParser.getNullableString(data, DEEP_LINK));
					JSONArray array = data.optJSONArray(BUTTONS);
					ArrayList<String> list = new ArrayList<>();
					for (int i = 0; array != null && i < array.length(); i++) {
						list.add(array.getString(i));
					}
					bundle.putStringArrayList(BUTTONS, list);
					// getJSONObject throws a JSONException when paramObject is absent, even though
					// deeplink is present.
					JSONObject jsonObject = data.getJSONObject(PARAM_OBJECT);
					FORM_PARAMS = new FormParams(jsonObject);
					customRequestException.setDetails(bundle);
				}
				break;
			}
			case VERIFY_3DS_CODE: {
				if (data != null) {
					String url = JsonParser.getNullableString(data, "url");
					// getNullableString returns "" for a missing url, so the empty check also
					// covers absence.
					if (!TextUtils.isEmpty(url)) {
						Bundle bundle = new Bundle();
						bundle.putString("saved_bundle_data", url);
						throw customRequestException.setDetails(bundle);
					}
				}
				throw new JSONException("wrong structure of response for custom error (code 2): no url for 3ds");
			}
			case VERIFY_3DS_2_0_CODE: {
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("saved_bundle_data", Confirm3ds20To.parse(data));
					throw customRequestException.setDetails(bundle);
				}
				throw new JSONException("wrong structure of response for custom error (code 19): no Confirm3ds20To for 3ds 2.0");
			}
			case COURSES_CHANGED: {
				Bundle bundle = new Bundle();
				bundle.putParcelable("saved_bundle_data", ConversionRates.parse(data));
				throw customRequestException.setDetails(bundle);
			}
			case DEPOSIT_FORM_HAS_BEEN_CHANGED: {
				// Unlike these cases, COURSES_CHANGED above passes data to its parser without a
				// null check.
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("saved_bundle_data", DepositOpenForm.parse(data));
					throw customRequestException.setDetails(bundle);
				}
				throw new JSONException("wrong structure of response for custom error (code 13): there is no deposit form");
			}

			case COMMISSION_CHANGED:
			case WARNING_CODE: {
				if (data != null) {
					JSONArray warnings = data.optJSONArray(WARNINGS);
					if (warnings != null && warnings.length() != 0) {
						ArrayList<Warning> warningsList = new ArrayList<>();
						Warning warning;
						// Entries that Warning.parse rejects are skipped. For example, 3 entries
						// with one rejected give a list of 2, and a list that ends up empty is
						// still thrown.
						for (int i = 0; i < warnings.length(); i++) {
							warning = Warning.parse(warnings.getJSONObject(i));
							if (warning != null) {
								warningsList.add(warning);
							}
						}
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList(WARNINGS, warningsList);

						throw customRequestException.setDetails(bundle);
					}
				}
				throw new JSONException("wrong structure of response for custom error (code 5): there are no warnings");
			}
			case SERVICE_FORM_HAS_BEEN_CHANGED:
			case NEW_SERVICE_FORM_SCREEN: {
				if (data != null) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("saved_bundle_data", BillingForm.parse(data));

					JSONArray crossServices = data.optJSONArray("crossServices");
					// Stays null when "crossServices" is absent, so the bundle then holds a null
					// list under "cross_service".
					ArrayList<CrossService> crossServiceArrayList = null;
					if (crossServices != null) {
						crossServiceArrayList = new ArrayList<>(crossServices.length());
						for (int i = 0; i < crossServices.length(); i++) {
							crossServiceArrayList.add(CrossService.parse(crossServices.optJSONObject(i)));
						}
					}
					bundle.putParcelableArrayList("cross_service", crossServiceArrayList);

					throw customRequestException.setDetails(bundle);
				}
				throw new JSONException("wrong structure of response for custom error (code 6,8): there is no service form");
			}

		}
		// Reached by codes with no throwing case; a session id in the data is stored before the
		// plain exception is thrown.
		if (data != null && data.has(SESSION_ID_KEY)) {
			Session.parse(data);
		}
        throw customRequestException;
    }

    @Nullable
    private static String getMessage(@Nullable JSONObject responseObject) {
        // Returns null only for a null object; a missing "message" gives "".
        return responseObject == null ? null : JsonParser.getNullableString(responseObject, "message");
    }

    /**
     * True for the codes whose getTextError result is the server text or a specific resource, not
     * the generic fallback.
     */
    public static boolean textError(int code) {
        return code == SERVER_MESSAGE_CODE ||
                code == SERVICE_UNAVAILABLE ||
                code == INVALID_PARAMETERS;
    }


	/**
	 * Implemented by a Request that must see every result code, success included.
	 */
	public interface VerifyCodeListener {
		void verifyCode(int code);
	}

	/**
	 * Implemented by a Request that handles failing codes itself; returning null hands control
	 * back to the built-in handling.
	 */
	public interface VerifyErrorListener {
		Bundle verifyError(int code, JSONObject object) throws JSONException;
	}
}
