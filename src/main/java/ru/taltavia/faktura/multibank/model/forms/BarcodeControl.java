package ru.taltavia.faktura.multibank.model.forms;

import android.Manifest;
import android.content.Context;
import android.view.View;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.QrScannerFragment;
import ru.taltavia.faktura.multibank.util.PermissionUtils;

/**
 * Текстовое поле, значение которого можно считать камерой (штрих- или QR-код).
 * Считанный код {@link QrScannerFragment} передает в {@link #setDefValue(String)} контрола с id requestCode.
 */
public class BarcodeControl extends TextboxControl implements View.OnClickListener, PermissionUtils.HostControl {

    private View scanBtn;

    public BarcodeControl(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_barcode;
    }

    @Override
    protected void findViews() {
        super.findViews();
        scanBtn = findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(this);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        scanBtn.setVisibility(readOnly ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (fragment instanceof FormFragment) {
            ((FormFragment) fragment).actionWithPerms(this);
        }
    }

    @Override
    public String getPermission() {
        return Manifest.permission.CAMERA;
    }

    @Override
    public int getDeniedText() {
        return R.string.perm_camera;
    }

    @Override
    public void action() {
        fragment.innerClick(QrScannerFragment.newInstance(fragment, getId()));
    }
}
