/*
 * Shows a plain alert dialog whose title, message and buttons are described by an arguments bundle
 * that the nested Builder fills. build() reads that bundle back and treats a zero resource id or
 * an empty message as not set, and onCreateDialog turns the result into the dialog. Button clicks
 * are passed with the request code to an ISimpleDialogListener, which is the target fragment when
 * there is one and otherwise the host activity. The dialog then dismisses itself. Subclasses can
 * override build() or the listener getters.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class SimpleDialogFragment extends DialogFragment {
	protected static String ARG_IS_HTML = "is_html";
	protected static String ARG_TITLE_ID = "title_id";
	protected static String ARG_MESSAGE_ID = "message_id";
	protected static String ARG_MESSAGE = "message";
	protected static String ARG_POSITIVE_BUTTON_ID = "positive_button_id";
	protected static String ARG_NEGATIVE_BUTTON_ID = "negative_button_id";
	protected static String ARG_DATA = "data";

	/**
	 * Set in onActivityCreated and handed back to the listener so a caller with several dialogs
	 * can tell them apart; it stays 0 when neither a target fragment nor the arguments supply it.
	 */
	protected int requestCode;

	/**
	 * Uses the activity's support fragment manager together with the application context, not the
	 * activity itself.
	 */
	public static Builder createBuilder(FragmentActivity fActivity) {
		return new Builder(fActivity.getApplicationContext(), fActivity.getSupportFragmentManager(), SimpleDialogFragment.class);
	}

	/**
	 * Uses the fragment's own context and the fragment manager it belongs to.
	 */
	public static Builder createBuilder(Fragment fragment) {
		return new Builder(fragment.getContext(), fragment.getFragmentManager(), SimpleDialogFragment.class);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return build().create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A target fragment's request code wins over the one stored in the arguments.
		if (getTargetFragment() != null) {
			requestCode = getTargetRequestCode();
		} else {
			Bundle args = getArguments();
			if (args != null) {
				requestCode = args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
			}
		}
	}

	protected AlertDialog.Builder build() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle args = getArguments();

		// Zero means the builder left the value unset, so nothing is added to the dialog for it.
		int titleId = args.getInt(ARG_TITLE_ID);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}

		String message = args.getString(ARG_MESSAGE);
		// A text message takes precedence over messageId, and the HTML flag applies only to that
		// text; with both set, the text is shown and messageId is ignored.
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(args.getBoolean(ARG_IS_HTML) ? UiUtils.getHtmlFromString(message) : message);
		} else {
			int messageId = args.getInt(ARG_MESSAGE_ID);
			if (messageId != 0) {
				builder.setMessage(messageId);
			}
		}

		int positiveTextId = args.getInt(ARG_POSITIVE_BUTTON_ID);
		if (positiveTextId != 0) {
			builder.setPositiveButton(positiveTextId, getPositiveListener());
		}

		int negativeTextId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
		if (negativeTextId != 0) {
			builder.setNegativeButton(negativeTextId, getNegativeListener());
		}

		return builder;
	}

	protected DialogInterface.OnClickListener getPositiveListener() {
		return (dialog, which) -> {
			ISimpleDialogListener listener = getDialogListener();
			if (listener != null) {
				// ARG_DATA is null when the builder was given no data.
				listener.onPositiveButtonClicked(requestCode, getArguments().getBundle(ARG_DATA));
			}
			dismiss();
		};
	}

	protected DialogInterface.OnClickListener getNegativeListener() {
		return (dialog, which) -> {
			ISimpleDialogListener listener = getDialogListener();
			if (listener != null) {
				listener.onCancelButtonClicked(requestCode);
			}
			dismiss();
		};
	}

	/**
	 * A target fragment that does not implement the interface yields null without falling back to
	 * the activity, so clicks then only dismiss.
	 */
	protected ISimpleDialogListener getDialogListener() {
		//noinspection ConstantConditions
		Fragment target = getTargetFragment();
		if (target != null) {
			if (target instanceof ISimpleDialogListener) {
				return (ISimpleDialogListener) target;
			}
		} else if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	/**
	 * Collects the dialog's content through chained setters, where zero ids and a null message
	 * mean not set; prepareArguments packs them under the keys that build() reads.
	 */
	public static class Builder extends BaseDialogBuilder<Builder> {
		private boolean isHtml;
		private int titleId;
		private int messageId;
		private String message;
		private int positiveButtonTextId;
		private int negativeButtonTextId;
		private Bundle data;
		/**
		 * Consulted only when a positive button is set.
		 */
		private boolean hideCancelButton = false;
		private boolean isNegativCancel = false;

		protected Builder(Context context, FragmentManager fm, Class<? extends SimpleDialogFragment> dialogFragmentClass) {
			super(context, fm, dialogFragmentClass);
		}

		public Builder setIsHtml(boolean isHtml) {
			this.isHtml = isHtml;
			return this;
		}

		public Builder setTitle(int titleId) {
			this.titleId = titleId;
			return this;
		}

		public Builder setAppTitle() {
			this.titleId = R.string.ab_title;
			return this;
		}

		public Builder setMessage(int messageId) {
			this.messageId = messageId;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButtonText(int positiveButtonTextId) {
			this.positiveButtonTextId = positiveButtonTextId;
			return this;
		}

		public Builder setNegativeButtonText(int negativeButtonTextId) {
			this.negativeButtonTextId = negativeButtonTextId;
			return this;
		}

		public Builder setData(Bundle data) {
			this.data = data;
			return this;
		}

		public Builder setHideCancelButton(boolean hide) {
			hideCancelButton = hide;
			return this;
		}

		//Единственная кнопка (без положительной) получает текст R.string.negative вместо R.string.positive.
		public void setNegativCancel() {
			isNegativCancel = true;
		}

		@Override
		protected Bundle prepareArguments() {
			//Без положительной кнопки единственной кнопкой становится отрицательная
			if (positiveButtonTextId == 0) {
				// This overwrites any negative text set earlier. With no positive button and no
				// call to setNegativCancel, the only button reads R.string.positive, yet a click
				// still calls onCancelButtonClicked.
				negativeButtonTextId = isNegativCancel ? R.string.negative : R.string.positive;
			} else if (negativeButtonTextId == 0 && !hideCancelButton) {
				negativeButtonTextId = R.string.negative;
			}

			Bundle args = new Bundle();
			args.putBoolean(ARG_IS_HTML, isHtml);
			// The message is stored even when null, and build() then falls back to messageId.
			args.putString(ARG_MESSAGE, message);
			args.putInt(ARG_MESSAGE_ID, messageId);
			args.putInt(ARG_TITLE_ID, titleId);
			args.putInt(ARG_POSITIVE_BUTTON_ID, positiveButtonTextId);
			args.putInt(ARG_NEGATIVE_BUTTON_ID, negativeButtonTextId);
			args.putBundle(ARG_DATA, data);
			return args;
		}

		@Override
		protected Builder self() {
			return this;
		}
	}


}
