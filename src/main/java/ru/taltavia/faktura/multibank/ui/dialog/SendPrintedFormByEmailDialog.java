/*
 * Lets the user pick an email address and sends a printed form of a document to it. newInstance
 * stores the key and document id in the arguments, and onCreateDialog reads them back and builds
 * the view. onStart hooks the Send button to onClick, which the keyboard's send action also
 * reaches. When the selected bank has an own email, two radio buttons work as one group by hand.
 * The second radio stands for the free-text field and follows that field's focus, and checking
 * either radio clears the other or moves focus away from it.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SnackbarContentListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendPrintedFormByEmailRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class SendPrintedFormByEmailDialog extends DialogFragment
		implements CompoundButton.OnCheckedChangeListener,
		View.OnFocusChangeListener,
		TextView.OnEditorActionListener,
		View.OnClickListener {

	public static final String DOC_ID = "docId";
	public static final String KEY = "key";

	private String key;
	private Long docId;

	private RadioButton ownEmailBtn;
	private RadioButton fakeRadioBtn;
	private EditText otherEmail;
	private TextInputLayout otherEmailInputLayout;
	private View view;

	/**
	 * docId must not be null: putLong takes a primitive, so a null Long fails when it is unboxed.
	 */
	public static DialogFragment newInstance(String key, Long docId) {
		DialogFragment dialog = new SendPrintedFormByEmailDialog();
		Bundle args = new Bundle();
		args.putString(KEY, key);
		args.putLong(DOC_ID, docId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		key = args.getString(KEY);
		docId = args.getLong(DOC_ID);
		Context ctx = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The key "orderId" selects send_check_on_email; any other key, null included, selects
		// send_application_on_email.
		builder.setTitle("orderId".equals(key) ? R.string.send_check_on_email : R.string.send_application_on_email);

		view = View.inflate(ctx, R.layout.dialog_choose_email, null);
		ownEmailBtn = view.findViewById(R.id.own_email);
		otherEmail = view.findViewById(R.id.other_email);
		fakeRadioBtn = view.findViewById(R.id.fake_radio_btn);
		otherEmailInputLayout = view.findViewById(R.id.other_email_container);
		if (otherEmailInputLayout.getEditText() != null) {
			otherEmailInputLayout.getEditText().setOnEditorActionListener(this);
		}

		BankInfo selectedBank = BanksHelper.getSelectedBank();
		String email = selectedBank == null ? null : selectedBank.getOwnEmail();
		// With no own email (no selected bank, or an empty address) both radios are hidden, so
		// onClick always validates the typed address, and the hint asks the user to enter one.
		if (TextUtils.isEmpty(email)) {
			ownEmailBtn.setVisibility(View.GONE);
			fakeRadioBtn.setVisibility(View.GONE);
			otherEmailInputLayout.setHint(getString(R.string.enter_email));
		} else {
			ownEmailBtn.setText(email);
			ownEmailBtn.setOnCheckedChangeListener(this);
			fakeRadioBtn.setOnCheckedChangeListener(this);
			//Фейковый фокус
			view.requestFocus();
			// The focus listener is attached only after the root view has taken focus, so the
			// field starts unfocused and the second radio starts unchecked.
			otherEmail.setOnFocusChangeListener(this);
		}

		// The null listener is replaced in onStart; a listener passed to setPositiveButton would
		// close the dialog even when validation fails.
		builder.setPositiveButton(R.string.free_doc_send, null);
		builder.setNegativeButton(R.string.negative, null);
		builder.setView(view);

		AlertDialog dialog = builder.create();
		// Keeps the keyboard closed when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		// getButton returns the button only once the dialog exists, so the click listener is
		// attached here rather than in onCreateDialog.
		Button btnPositive = dialog == null ? null : dialog.getButton(Dialog.BUTTON_POSITIVE);
		if (btnPositive != null) {
			btnPositive.setOnClickListener(this);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's send action takes the same path as the Send button; returning false
		// leaves the event to the editor's default handling.
		if(actionId == EditorInfo.IME_ACTION_SEND) {
			onClick(null);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		String mail;
		// The own address is used only when its radio is both checked and visible, so a hidden
		// radio never supplies the address.
		if (ownEmailBtn.isChecked() && ownEmailBtn.getVisibility() == View.VISIBLE) {
			mail = ownEmailBtn.getText().toString();
		} else {
			mail = otherEmail.getText().toString();
			// Each failed check shows its error on the input layout and returns, which leaves the
			// dialog open; for example, "name@" passes the empty check, fails the pattern and
			// shows invalid_email.
			if (mail.isEmpty()) {
				otherEmailInputLayout.setError(getString(R.string.empty_field));
				return;
			}
			if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
				otherEmailInputLayout.setError(getString(R.string.invalid_email));
				return;
			}
			otherEmailInputLayout.setError(null);
		}
		// The dialog closes right after the request is handed to RequestManager, without waiting
		// for a result. When the listener receives a bundle, a toast names a check or an
		// application by the same key rule as the title, and the toast is skipped once no activity
		// is attached.
		Request request = new SendPrintedFormByEmailRequest(key, docId, mail);
		request.addListener(new SnackbarContentListener() {
			@Override
			public void setBundle(Bundle b) {
				BaseActivity activity = (BaseActivity) getActivity();
				if (activity != null) {
					Toast.makeText(activity, "orderId".equals(key) ? R.string.check_has_been_sent_on_email :
							R.string.application_has_been_sent_on_email, Toast.LENGTH_LONG).show();
				}
			}
		});
		RequestManager.from().execute(request);
		dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a newly checked radio needs handling; unchecks come from the steps below and from
		// onFocusChange.
		if (!isChecked) {
			return;
		}
		if (buttonView == ownEmailBtn) {
			// Moving focus to the root view takes it from the field, so onFocusChange hides the
			// keyboard and unchecks the second radio.
			view.requestFocus();
		} else {
			ownEmailBtn.setChecked(false);
			// When onFocusChange checked the second radio, the field already has focus, so no
			// second request is made.
			if (!otherEmail.isFocused()) {
				otherEmail.requestFocus();
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			UiUtils.hideKeyboard(getActivity(), v);
		}
		// The second radio mirrors the field's focus; checking it here reaches onCheckedChanged,
		// which unchecks the own-email radio.
		fakeRadioBtn.setChecked(hasFocus);
	}
}
