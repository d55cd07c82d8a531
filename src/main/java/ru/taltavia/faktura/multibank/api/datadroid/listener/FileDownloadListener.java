package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.ActionUtils;

public class FileDownloadListener extends SnackbarContentListener {
    private String fileName;

    public FileDownloadListener(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void setBundle(Bundle bundle) {
        String fileName = bundle.getString("file_downloaded_result");
        final File file = TextUtils.isEmpty(fileName) ? null : new File(fileName);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Snackbar.make(activity.findViewById(R.id.content_frame), activity.getString(R.string.file_downloaded, this.fileName), Snackbar.LENGTH_LONG)
                    .setAction(R.string.open, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (file != null) {
                                ActionUtils.openFile(activity, file);
                            }
                        }
                    }).show();
        }
    }
}
