/*
 * Shows a dialog for picking an avatar from the gallery or the camera, or for deleting the stored
 * one, and keeps the result as two files in the app's internal files directory. A gallery or
 * camera click stores the button id in actionId and hands off to PermissionUtils. PermissionUtils
 * then calls back getPermission, getDeniedText and action, and action launches the external
 * activity. onActivityResult finds the image Uri and hides the buttons behind a progress view. A
 * background thread then writes the full-size and scaled, EXIF-rotated files and notifies the host
 * activity through IPickResult before dismissing.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.FileUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.SystemInformation;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageResizer;

public class PickAvatarDialog extends DialogFragment implements View.OnClickListener, PermissionUtils.Host {

	public static final int IMAGE_SELECT_CODE = 20;
	public static final int REQUEST_PHOTO_CODE = 30;
	public static final String AVATAR_FILE = "avatar";
	public static final String AVATAR_SMALL_FILE = "avatar_small";

	public static File getAvatarFile(Context context) {
		return new File(context.getFilesDir(), AVATAR_FILE);
	}

	public static File getAvatarSmallFile(Context context) {
		return new File(context.getFilesDir(), AVATAR_SMALL_FILE);
	}

	/**
	 * Gives true only when both files were deleted. Because of the && short-circuit, the small
	 * file is not attempted if the full-size delete fails, and a null context gives false.
	 */
	public static boolean deleteAvatar(Context context) {
		return context != null
						&& (getAvatarFile(context).delete()
						&& getAvatarSmallFile(context).delete());
	}

	/**
	 * Holds the id of the last camera or gallery button clicked. action, getPermission and
	 * getDeniedText all branch on it, so it must be set before PermissionUtils.safeCalledAction
	 * runs.
	 */
	private int actionId;
	private View progressView;
	private View buttonsHolder;

	/**
	 * Stays null when the hosting activity does not implement IPickResult.
	 */
	private IPickResult iPickResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_pick_avatar, container, false);
		buttonsHolder = view.findViewById(R.id.buttons_holder);
		progressView = view.findViewById(R.id.progress);

		view.findViewById(R.id.cancel).setOnClickListener(this);

		buttonsHolder.findViewById(R.id.gallery).setOnClickListener(this);

		View cameraButton = buttonsHolder.findViewById(R.id.camera);
		// Without a camera the button gets no listener and becomes INVISIBLE rather than GONE, so
		// it keeps its space in the layout.
		if (SystemInformation.isCamerasAvailable(getContext()))
			cameraButton.setOnClickListener(this);
		else
			cameraButton.setVisibility(View.INVISIBLE);

		View deleteButton = buttonsHolder.findViewById(R.id.delete);
		// The delete option depends only on the small avatar file existing.
		if (getAvatarSmallFile(getContext()).exists()) {
			deleteButton.setOnClickListener(this);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		if (getActivity() instanceof IPickResult)
			iPickResult = (IPickResult) getActivity();

		if (getDialog().getWindow() != null)
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Restores the flag written by onSaveInstanceState, so recreation during processing keeps
		// the buttons hidden.
		if (savedInstanceState != null && savedInstanceState.getBoolean("progress")) {
			buttonsHolder.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera:
			case R.id.gallery:
				if (getContext() != null) {
					actionId = v.getId();
					PermissionUtils.safeCalledAction(this);
				}
				break;
			case R.id.cancel:
				dismiss();
				break;
			case R.id.delete:
				// The activity is notified only when both files were removed, but the dialog
				// closes either way.
				if (deleteAvatar(getContext()))
					iPickResult.onImageResult();
				dismiss();
				break;
		}
	}

	@Override
	public void action() {
		// The camera writes into AVATAR_FILE in the files directory, which onActivityResult later
		// reads back by the same path.
		if (actionId == R.id.camera)
			ActionUtils.takePhoto(this, REQUEST_PHOTO_CODE, getContext().getFilesDir(), AVATAR_FILE);
		else
			ActionUtils.chooseGalleryFile(this, IMAGE_SELECT_CODE);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results for any request code stop here, before the switch.
		if (resultCode != Activity.RESULT_OK)
			return;

		Uri tempUri = null;
		Context context = getContext();

		switch (requestCode) {
			case IMAGE_SELECT_CODE:
				if (data != null && context != null) {
					tempUri = data.getData();
					// A Uri rejected by FileUtils.isSafeUri produces a toast and leaves the stored
					// avatar unchanged.
					if (!FileUtils.isSafeUri(tempUri, context)) {
						UiUtils.showToast(context, R.string.choose_a_file_from_device, Toast.LENGTH_LONG);
						return;
					}
				} else
					return;
				break;
			case REQUEST_PHOTO_CODE:
				// For a photo the source is the avatar file the camera wrote, addressed by a Uri
				// from ActionUtils.getUriForFile.
				tempUri = ActionUtils.getUriForFile(getContext(), getAvatarFile(getContext()));
				if (tempUri == null) {
					UiUtils.showToast(getContext(), R.string.no_photo_app, Toast.LENGTH_LONG);
					return;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}

		buttonsHolder.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);

		if (context != null) {
			// Copied into an effectively final local so the anonymous Runnable can capture it.
			Uri finalTempUri = tempUri;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A gallery image is first copied into the full-size file, because
						// getRotateAvatarIfNeed reads EXIF from that file; a camera photo is
						// already there.
						if (requestCode == IMAGE_SELECT_CODE) {
							InputStream inputStream = context.getContentResolver().openInputStream(finalTempUri);
							if (inputStream != null)
								FileUtils.recordStreamToFile(inputStream, getAvatarFile(context));
						}
						Bitmap rotateBitmap = getRotateAvatarIfNeed(finalTempUri, context);
						FileUtils.recordBitmapToFile(rotateBitmap, getAvatarSmallFile(context));
					} catch (IOException e) {
						FakturaApp.crashlytics.recordException(e);
						e.printStackTrace();
					}

					// The callback is posted through a view so that it runs on the UI thread;
					// dismissAllowingStateLoss tolerates state that was already saved.
					progressView.post(() -> iPickResult.onImageResult());
					dismissAllowingStateLoss();
				}
			}).start();
		}
	}

	private Bitmap getRotateAvatarIfNeed(Uri uri, Context context) {
		// The decode bound is twice the avatar_size dimension: 48dp at 3x density is 144px, so 288
		// by 288 is requested.
		int size = getResources().getDimensionPixelSize(R.dimen.avatar_size) * 2;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(getAvatarFile(context).getAbsolutePath());
		} catch (IOException e) {
			FakturaApp.crashlytics.recordException(e);
		}
		// Falls back to normal when reading EXIF fails or the tag is absent. Any value other than
		// the three rotations yields a 0-degree rotation.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (exif != null)
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix matrix = new Matrix();
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			matrix.postRotate(180);
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			matrix.postRotate(90);
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			matrix.postRotate(270);
		else
			matrix.postRotate(0);
		Bitmap bitmap = ImageResizer.decodeBitmap(getContext(), uri, size, size);
		// Applies the rotation with filtering; at 90 degrees a 300x200 decode becomes 200x300.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public String getPermission() {
		// The gallery path asks for WRITE_EXTERNAL_STORAGE instead of CAMERA.
		return actionId == R.id.camera ? Manifest.permission.CAMERA : Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}

	@Override
	public int getDeniedText() {
		return actionId == R.id.camera ? R.string.perm_camera : R.string.perm_storage;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView to restore the progress view after recreation.
		outState.putBoolean("progress", progressView.getVisibility() == View.VISIBLE);
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * Implemented by the hosting activity to learn that the avatar files were written or deleted.
	 */
	public interface IPickResult {
		void onImageResult();
	}

}
