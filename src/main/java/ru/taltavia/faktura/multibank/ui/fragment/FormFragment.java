/*
 * Base fragment for forms built from loaded data. On view creation it inflates a layout holding a
 * FormLayout and asks the subclass to request data. It builds the form only once no request is
 * pending and the form is still empty; the two build exceptions turn the screen into an empty
 * state with an image and a hidden button. A button click validates the form and then sends the
 * subclass's request. The hostControl field holds the control waiting for a permission or an
 * activity result: the permission callbacks delegate to it, its view id survives recreation
 * through the saved state, and contact, file and camera results are delivered to it, with file and
 * camera results starting an UploadFile request.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.UploadFile;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.forms.FileControl;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment.FpsTransferOrganizationFragment;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.FileUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FileInfo;

// fragment, получающий данные для формирования формы методом createForm().
public abstract class FormFragment extends DataDroidFragment implements ViewStateWithBtn.Host
		, PermissionUtils.Host, SearchItemFragment.Host, SearchItemFragment.NestedHost
		, FileControl.IUploadListener {

	/**
	 * Bundle key for the view id of hostControl, written in onSaveInstanceState and read back in
	 * onViewCreated.
	 */
	private static final String HOST_ID = "host_id";
	/**
	 * Request codes that onActivityResult dispatches on; any other code goes to the superclass.
	 */
	public static final int PICK_CONTACT = 1;
	public static final int FILE_SELECT_CODE = 2;
	public static final int REQUEST_PHOTO_CODE = 3;

	protected FormLayout formLayout;
	protected ViewStateWithBtn viewsState;

	/**
	 * getPermission, getDeniedText and action all dereference this field, so it must be set before
	 * PermissionUtils calls back into the fragment.
	 */
	protected PermissionUtils.HostControl hostControl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);
		viewsState = new ViewStateWithBtn(
				view, savedInstanceState, true, R.id.btn
				, this, getEmptyStateImage());
		formLayout = view.findViewById(R.id.form_layout);
		formLayout.fixValidatePosition();
		// If requestData leaves requests pending, the checkForm call below builds nothing and
		// returns false.
		requestData(savedInstanceState);
		checkForm();

		MainActivity activity = (MainActivity) getActivity();
		// A null activity counts as not being in lite mode.
		viewsState.inverseForm(activity != null && activity.loggedAndLiteMode());

		return view;
	}

	@LayoutRes
	protected int getLayout() {
		return R.layout.fragment_form;
	}

	@DrawableRes
	protected int getEmptyStateImage() {
		// 0 means no image resource.
		return 0;
	}

	protected abstract void requestData(@Nullable Bundle bundle);

	protected abstract void createForm() throws NoPayAccountsException, NoValidFormException;

	/**
	 * Returns true only when createForm succeeds; a pending request or a form that already has
	 * controls returns false without building anything.
	 */
	protected boolean checkForm() {
		if (!requestList.isEmpty() || !formLayout.emptyForm())
			return false;
		else
			try {
				// The updating flag is set to true before createForm and reset to false after a
				// successful build.
				formLayout.setUpdating(true);
				createForm();
				viewsState.setContentShow();
				viewsState.setBtnShow();
				formLayout.setUpdating(false);
				onFormCreated();
				return true;
			} catch (NoPayAccountsException e) {
				FakturaApp.crashlytics.recordException(e);
				viewsState.setEmptyShow(e.getMessage());
				// FPS screens get their own image and the FPS logo; every other subclass gets the
				// generic payments image.
				if (this instanceof FpsFragment || this instanceof FpsTransferOrganizationFragment) {
					viewsState.setEmptyImage(R.drawable.ic_empty_payments_fps);
					viewsState.showFpsLogo(true);
				}
				else
					viewsState.setEmptyImage(R.drawable.empty_payments);
				viewsState.setBtnHide();
				return false;
			} catch (NoValidFormException e) {
				FakturaApp.crashlytics.recordException(e);
				viewsState.setEmptyShow(e.getMessage());
				viewsState.setEmptyImage(R.drawable.empty_form);
				viewsState.setBtnHide();
				return false;
			}
	}

	protected void onFormCreated() {
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getInt returns 0 for a missing key, so both a fresh start and an absent key mean no
		// saved host.
		int id = savedInstanceState == null ? 0 : savedInstanceState.getInt(HOST_ID);
		if (id != 0)
			hostControl = formLayout.findViewById(id);
	}

	@Override
	public void onBtnClick() {
		// An invalid form sends nothing.
		if (!validate()) return;
		sendActionRequest();
	}

	public void sendActionRequest() {
		Request request = createRequest();
		// A null request, or one that is already in requestList, is skipped, so repeated taps do
		// not queue copies while it is pending.
		if (request != null && !requestList.contains(request))
			sendRequest(request.addListener(getVerifyListener()));
	}

	@Override
	public ViewState getViewState() {
		return viewsState;
	}

	protected boolean validate() {
		return formLayout.validate();
	}

	public void showValidateError(@StringRes int errorId) {
		SimpleDialogFragment.createBuilder(this)
				.setTitle(R.string.ab_title)
				.setMessage(errorId)
				.show();
	}

	protected abstract Request createRequest();

	public void checkContactsPermission(ValidateControl v) {
		// The cast throws if v is not a HostControl; the field is set before the check so the
		// permission callbacks reach this control.
		hostControl = (PermissionUtils.HostControl) v;
		PermissionUtils.softCheckPermissionWithIgnoringResult(this, Manifest.permission.READ_CONTACTS);
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	// Сохраняет контрол для которого пытаемся получить доступ к
	// разрешению и вызывает action(). (Контролы должны быть только HostControl)
	public void actionWithPerms(PermissionUtils.HostControl control) {
		this.hostControl = control;
		PermissionUtils.safeCalledAction(this);
	}

	@Override
	public String getPermission() {
		return hostControl.getPermission();
	}

	@Override
	public int getDeniedText() {
		return hostControl.getDeniedText();
	}

	@Override
	public void action() {
		hostControl.action();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public View getChildById(int id) {
		return formLayout.getChildById(id);
	}

	// Если id хоста не передан или передан id этой формы тогда берём себя.
	@Override
	public View getChildById(int id, int fixedId) {
		// Example: an id of 0, or the id of formLayout itself, looks up fixedId directly in
		// formLayout; any other id finds that child first and searches inside it only if it is
		// itself a Host, otherwise the search falls back to formLayout.
		SearchItemFragment.Host host = formLayout;
		if (id != 0 && formLayout.getId() != id) {
			View view = formLayout.getChildById(id);
			if (view instanceof SearchItemFragment.Host)
				host = (SearchItemFragment.Host) view;
		}
		return host.getChildById(fixedId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a host that is a View has an id that can be saved; onViewCreated uses it to find
		// the control again.
		if (hostControl instanceof View) {
			outState.putInt(HOST_ID, ((View) hostControl).getId());
		}
	}

	@Override
	public void uploadFile(FileControl sender) {
		// File and photo uploads both go through the permission flow, and the FileControl supplies
		// the permission and the action.
		actionWithPerms(sender);
	}

	@Override
	public void uploadPhoto(FileControl sender) {
		actionWithPerms(sender);
	}

	@Override
	public void cancelUpload(int filePickerKey) {
		// Only UploadFile requests whose control id equals filePickerKey are dropped; other
		// requests stay in the list.
		for (Request request : requestList) {
			if (request instanceof UploadFile) {
				if (((UploadFile) request).getControlId() == filePickerKey)
					requestList.remove(request);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored for every request code.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case PICK_CONTACT:
				Uri contactUri = data != null ? data.getData() : null;
				if (contactUri != null) {
					Cursor cursor = null;
					try {
						String[] projection = new String[]{
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						};
						cursor = getActivity().getContentResolver()
								.query(contactUri, projection, null, null, null);
						// Only the first row is read, and column 0 is NUMBER because of the
						// projection order; the number is dropped if the host is not a
						// TextboxControl.
						if (cursor != null && cursor.moveToFirst() && hostControl instanceof TextboxControl) {
							String cutPhoneNumber = cursor.getString(0);
							((TextboxControl) hostControl).setValue(cutPhoneNumber);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				// The event is logged whenever the result is OK, even if no contact URI came back.
				if (this instanceof FpsFragment || this instanceof TransferByPhoneFragment) {
					Bundle bundle = new Bundle();
					bundle.putString("category", getClass().getSimpleName());
					Analytics.logEvent("telephone_was_insert_from_book", bundle);
				}
				break;
			case FILE_SELECT_CODE:
				Context context = getContext();
				// A missing intent or a fragment with no context ends handling without a toast.
				if (data == null || context == null) return;

				//Получаю данные которые вернул диалог выбора файла.
				contactUri = data.getData();

				// Проверяю, находится ли выбранный файл на устройстве.
				if (!FileUtils.isSafeUri(contactUri, context)) {
					UiUtils.showToast(context, R.string.choose_a_file_from_device, Toast.LENGTH_LONG);
				} else {
					if (hostControl instanceof FileControl) {
						onPostResult((FileControl) hostControl, contactUri);
					}
				}

				break;
			case REQUEST_PHOTO_CODE:
				// The photo is read from the cached file URI that ActionUtils returns, not from
				// the intent; without a FileControl host the URI stays null and the no-photo-app
				// toast is shown.
				FileControl control = null;
				if (hostControl instanceof FileControl) {
					control = (FileControl) hostControl;
					contactUri = ActionUtils.getUriCachePhotoFile(getContext());
				} else {
					contactUri =null;
				}

				if (contactUri == null) {
					UiUtils.showToast(getContext(), R.string.no_photo_app, Toast.LENGTH_LONG);
				} else {
					onPostResult(control, contactUri);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Does nothing unless both the control and the URI are non-null.
	 */
	private void onPostResult(@Nullable FileControl control, @Nullable Uri contactUri) {
		if (contactUri != null && control != null) {
			FileInfo fileInfo = new FileInfo(contactUri);
			control.setFileUri(fileInfo);
			int controlId = control.getId();
			Request request = new UploadFile(fileInfo, controlId)
					.addListener(new UploadListener(this, controlId));
			// Adding the request to requestList before executing it makes it visible to
			// cancelUpload, to the duplicate check in sendActionRequest and to the pending check
			// in checkForm.
			requestList.add(request);
			requestManager.execute(request);

		}
	}

	/**
	 * Sends upload callbacks to the control with the stored id, finding it again in the fragment's
	 * formLayout on each call.
	 */
	protected static class UploadListener extends OverViewRequestListener<FormFragment> {

		int controlId;

		UploadListener(FormFragment fragment, int controlId) {
			super(fragment);
			this.controlId = controlId;
		}

		@Override
		protected IView getView() {
			// Returns null when the id no longer finds a FileControl.
			View view = fragment.formLayout.findViewById(controlId);
			return view instanceof FileControl ? (FileControl) view : null;
		}

		@Override
		public void onProgress(double progress) {
			((FileControl) getView()).setProgress(progress);
		}
	}
}
