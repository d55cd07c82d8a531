/*
 * A form control that lets the user attach a file or photo for upload, or, in download mode, shows
 * a server file that can be downloaded. A tap on the empty container asks the hosting fragment (as
 * IUploadListener) to pick a file or take a photo. The caller then shows the choice with
 * setFileUri, reports progress with setProgress, and ends with setRequestData, which stores the
 * server id, or with setRequestError, which clears it. getValue returns that id, and validate
 * checks it. Read-only state is not a flag: it is inferred from whether the clear button has a
 * click listener, so only setReadOnly(false) makes the control editable.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.filemanager.utils.FileUtilities;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DownloadFile;
import ru.taltavia.faktura.multibank.ui.view.ProgressLayout;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.utils.FileInfo;

public class FileControl extends ValidateControl implements View.OnClickListener,
        PermissionUtils.HostControl, OverViewRequestListener.IView {

    /**
     * The leading and trailing commas let checkExt match whole extensions only: it searches for
     * ",jpg,", so a fragment such as "jp" becomes ",jp," and does not match.
     */
    private static final String IMAGE_EXTENSIONS = ",png,jpg,jpeg,jpe,jfif,bmp,dib,gif,tif,tiff,psd,pdd,";
    private ProgressLayout progressBg;
    private View bg;
    private View topDivider;
    private View bottomDivider;
    private ImageView ext;
    private TextView value;
    private View clearBtn;
    private ImageView attachIcon;

    /**
     * In upload mode this is the id set by setRequestData and is null until an upload succeeds; in
     * download mode it holds the parameter string built by DownloadFile.
     */
    private String fileIdOnServer;

    /**
     * When set, the container tap, the requested permission and action() all use the camera path
     * instead of the file chooser.
     */
    private boolean onlyTakePhoto;
    private boolean downloadMode;

    public FileControl(Context context) {
        super(context);
    }

    public FileControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface IUploadListener {
        void uploadFile(FileControl view);

        void uploadPhoto(FileControl view);

        void cancelUpload(int id);
    }

    public interface IDownloadListener {
        void download(FileControl view);
    }

    public View getBg() {
        return bg;
    }

    @Override
    protected void findViews() {
        progressBg = findViewById(R.id.progress_bg);
        bg = findViewById(R.id.value_container);
        // Raises the value container above its sibling views in the parent's drawing order.
        bg.bringToFront();
        topDivider = bg.findViewById(R.id.top_divider);
        bottomDivider = bg.findViewById(R.id.bottom_divider);
        ext = bg.findViewById(R.id.ext);
        value = bg.findViewById(R.id.value);
        clearBtn = bg.findViewById(ru.taltavia.faktura.expressbank.R.id.clear_btn);
        attachIcon = bg.findViewById(R.id.attach_icon);
    }

    @Override
    public String getValue() {
        return fileIdOnServer;
    }

    /**
     * Shows the chosen name and starts the progress animation; fileIdOnServer is left untouched
     * until setRequestData or setRequestError arrives.
     */
    public void setFileUri(FileInfo fileInfo) {
        setFileName(fileInfo.getName());
        hideError(false);
        progressBg.start();
    }

    public void setProgress(double progress) {
        progressBg.setCurrentProgress(progress);
    }

    protected void setFileName(String name) {
        // An empty name leaves the placeholder text and the clickable state as they were.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The tag keeps the real file name apart from the text, which deleteFile replaces with a
        // placeholder; onSaveInstanceState reads the tag.
        value.setTag(name);
        value.setText(name);
        value.setTextColor(UiUtils.PRIMARY_TEXT);
        checkExt();
        bg.setBackgroundResource(0); //remove touch effect
        // Once a file is shown, tapping the container no longer starts a new pick; the clear
        // button is the way back.
        bg.setOnClickListener(null);
        setColorToDividers(R.color.divider_item);
        // In read-only mode the clear button and attach icon stay as they are, so nothing offers
        // removal.
        if (isReadOnly()) {
            return;
        }
        clearBtn.setVisibility(VISIBLE);
        attachIcon.setVisibility(GONE);
    }

    /**
     * Resets the control to its empty, clickable placeholder state and drops any server id, so
     * validate treats it as empty again.
     */
    protected void deleteFile() {
        fileIdOnServer = null;
        value.setTag(null);
        value.setText(onlyTakePhoto ? R.string.attach_photo : R.string.attach_file);
        value.setTextColor(UiUtils.ACCENT_COLOR);
        ext.setVisibility(GONE);
        bg.setBackgroundResource(R.drawable.selectable_border_bg);
        hideError(false);
        setBgToDividers(R.drawable.dash_accent_divider);
        progressBg.cancel();
        // A read-only control still shows the placeholder but gets no click listener.
        if (isReadOnly())
            return;
        bg.setOnClickListener(this);
        clearBtn.setVisibility(GONE);
        attachIcon.setVisibility(VISIBLE);
    }

    @Override
    public void setRequestData(String result) {
        fileIdOnServer = result;
        progressBg.finish();
        hideError();
    }

    @Override
    public void setRequestError(String errorText) {
        fileIdOnServer = null;
        progressBg.cancel();
        showError(errorText);
    }

    @Override
    public void cancelRequest() {
        fileIdOnServer = null;
        progressBg.cancel();
    }

    public void setDownloadMode(String accountId, String fileName, long operId, int fileIndex) {
        // With no file name the whole control is hidden; otherwise the name view is hidden and the
        // control shown.
        if (TextUtils.isEmpty(fileName)) {
            setVisibility(GONE);
            return;
        } else {
            name.setVisibility(GONE);
            setVisibility(VISIBLE);
        }
        // setReadOnly(true) only hides the buttons; read-only itself comes from the clear button
        // lacking a listener.
        setReadOnly(true);
        setFileName(fileName);
        downloadMode = true;
        // Must come after setFileName, which removes the container's click listener.
        bg.setOnClickListener(this);
        bg.setBackgroundResource(R.drawable.selectable_account_bg);
        fileIdOnServer = DownloadFile.
                getParametersForDownloadAccountFile(accountId, operId, fileName, fileIndex);
    }

    public void setOnlyTakePhoto() {
        onlyTakePhoto = true;
        value.setText(R.string.attach_photo);
        attachIcon.setImageResource(R.drawable.ic_attach_photo);
    }

    @Override
    public void onClick(View v) {
        // Container tap: upload or photo when not in download mode and the fragment is an
        // IUploadListener; download when in download mode and the fragment is an
        // IDownloadListener; any other case does nothing.
        int id = v.getId();
        if (id == R.id.value_container) {
            if (!(fragment instanceof IUploadListener) && !downloadMode) {
                return;
            }
            if (fragment instanceof IUploadListener && !downloadMode) {
                IUploadListener listener = ((IUploadListener) fragment);
                if (onlyTakePhoto) {
                    listener.uploadPhoto(this);
                } else {
                    listener.uploadFile(this);
                }
            }
            if (fragment instanceof IDownloadListener && downloadMode) {
                IDownloadListener listener = ((IDownloadListener) fragment);
                listener.download(this);
            }
        } else if (id == ru.taltavia.faktura.expressbank.R.id.clear_btn) {
            // The clear button resets the view first, then tells the fragment to cancel the upload
            // identified by this view's id.
            if (!(fragment instanceof IUploadListener)) {
                return;
            }
            deleteFile();
            ((IUploadListener) fragment).cancelUpload(getId());
        }
    }

    @Override
    public String getPermission() {
        // Download mode without onlyTakePhoto falls to the storage permission, which it needs in
        // order to save the file.
        return onlyTakePhoto ? Manifest.permission.CAMERA : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    public int getDeniedText() {
        return onlyTakePhoto ? R.string.perm_camera : R.string.perm_storage;
    }

    @Override
    public void action() {
        // Download mode takes priority over onlyTakePhoto; the file name passed is the text shown
        // in the value view.
        if (downloadMode) {
            ActionUtils.downloadFile(fragment.getActivity(), value.getText().toString(),
                    fileIdOnServer);
        } else if (onlyTakePhoto) {
            ActionUtils.takeCachePhoto(fragment, 3);
        } else {
            ActionUtils.chooseFile(fragment, 2);
        }
    }

    @Override
    protected void setReadOnly(boolean readOnly) {
        // Only the editable branch attaches listeners, and the clear button listener it adds is
        // what makes isReadOnly return false.
        if (readOnly) {
            clearBtn.setVisibility(GONE);
            attachIcon.setVisibility(GONE);
        } else {
            bg.setOnClickListener(this);
            clearBtn.setOnClickListener(this);
        }
    }

    @Override
    protected boolean isReadOnly() {
        return !clearBtn.hasOnClickListeners();
    }

    @Override
    public void setDefValue(String defValue) {
    }

    @Override
    public boolean validate() {
        // A running upload fails validation outright, because getValue would still be null or hold
        // an older id.
        if (progressBg.isRunning()) {
            showError(getContext().getString(R.string.wait_for_file_upload_is_complete));
            return false;
        }
        if (checkValidators()) {
            for (Validator validator : validators) {
                // REQUIRED fails whenever there is no server id, even if a file name is shown; an
                // existing error text is kept and not overwritten.
                if (validator.getType() == Validator.ValidatorType.REQUIRED && TextUtils.isEmpty(getValue())) {
                    if (error.getText().length() == 0) {
                        showError(Validator.getRequiredMessage(validator.getMessage(), getContext()));
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private void checkExt() {
        String ext = FileUtilities.getExtension(value.getText().toString());
        // For example, a name ending in "JPG" gives "jpg", and ",jpg," is found in the list, so
        // the image icon is used; a null extension uses the document icon.
        if (ext != null && IMAGE_EXTENSIONS.contains("," + ext.toLowerCase() + ",")) {
            this.ext.setImageResource(R.drawable.ic_file_image);
        } else {
            this.ext.setImageResource(R.drawable.ic_file_document);
        }
        this.ext.setVisibility(VISIBLE);
    }

    private void setColorToDividers(int color) {
        // Turns the color resource id into a color int, reusing the parameter.
        color = ContextCompat.getColor(getContext(), color);
        topDivider.setBackgroundColor(color);
        bottomDivider.setBackgroundColor(color);
    }

    private void setBgToDividers(int drawableResId) {
        topDivider.setBackgroundResource(drawableResId);
        bottomDivider.setBackgroundResource(drawableResId);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = getViewSuperState();
        // In download mode only the superclass state is saved.
        if (downloadMode)
            return superState;

        FileSavedState ss = new FileSavedState(superState);
        ss.fileIdOnServer = fileIdOnServer;
        // The tag, not the text, is saved so that a placeholder is never restored as a file name.
        ss.fileName = value.getTag() == null ? null : String.valueOf(value.getTag());
        ss.error = (error.getText().toString());
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type goes straight to the superclass.
        if (!(state instanceof FileSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        FileSavedState ss = (FileSavedState) state;

        fileIdOnServer = ss.fileIdOnServer;
        // setFileName ignores a null name, so an empty control keeps its placeholder.
        setFileName(ss.fileName);
        if (!TextUtils.isEmpty(ss.error))
            showError(ss.error);
        // A saved server id means the upload had finished, so the progress is shown as complete
        // rather than restarted.
        if (!TextUtils.isEmpty(fileIdOnServer))
            progressBg.finish();

        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected int getLayout() {
        return R.layout.form_file;
    }

    public static class FileSavedState extends BaseSavedState {
        public static final Creator<FileSavedState> CREATOR = new Creator<FileSavedState>() {
            @Override
            public FileSavedState createFromParcel(Parcel in) {
                return new FileSavedState(in);
            }

            @Override
            public FileSavedState[] newArray(int size) {
                return new FileSavedState[size];
            }
        };

        private String fileName;
        private String fileIdOnServer;
        private String error;
        private Uri tempFileUri;

        /**
         * Used when saving; the fields are filled in afterwards by onSaveInstanceState.
         */
        FileSavedState(Parcelable superState) {
            super(superState);
        }

        private FileSavedState(Parcel in) {
            super(in);
            // The read order must match the write order in writeToParcel: id, name, error, then
            // the Uri.
            fileIdOnServer = in.readString();
            fileName = in.readString();
            error = in.readString();
            tempFileUri = in.readParcelable(Uri.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(fileIdOnServer);
            out.writeString(fileName);
            out.writeString(error);
            out.writeParcelable(tempFileUri, flags);
        }
    }
}
