/*
 * Abstract phone-number text field with a button that opens the contact book. A click hides the
 * keyboard and passes this control to the host FormFragment's permission flow. That flow uses
 * getPermission and getDeniedText, then calls action to start contact picking with request code 1.
 * retrieveContactRecord is a static helper that fills a name view and a photo view from the
 * contact matching a phone number. setDisabled and setEnabled restyle the input and the button
 * together.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.ContactsHelper;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferByPhoneFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.ImageResizer;

public abstract class PhoneControl extends TextboxControl
    implements View.OnClickListener, PermissionUtils.HostControl {
  protected TextView personName;
  protected ImageView personIcon;
  protected ImageButton personBtn;

  public PhoneControl(Context context) {
    super(context);
  }

  public PhoneControl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PhoneControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void findViews() {
    super.findViews();
    personBtn = findViewById(R.id.person_btn);
    personBtn.setOnClickListener(this);
    personName = findViewById(R.id.person_name);
    personIcon = findViewById(R.id.person_icon);
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    super.setReadOnly(readOnly);
    // Removing the listener stops contact picking while read-only; the button itself stays
    // visible.
    personBtn.setOnClickListener(readOnly ? null : this);
  }

  @Override
  protected void hideError(boolean hasFocus) {
    super.hideError(hasFocus);
    // The error view is hidden whatever the focus state, in addition to the base behaviour.
    error.setVisibility(GONE);
  }

  /* конктактная книга */
  @Override
  public void onClick(View v) {
    UiUtils.hideKeyboard(fragment.getActivity());
    ((FormFragment) fragment).actionWithPerms(this);
    // Analytics is logged only from the two phone transfer screens, tagged with the concrete
    // subclass name.
    if (fragment instanceof FpsFragment || fragment instanceof TransferByPhoneFragment) {
      Bundle params = new Bundle();
      params.putString("category", this.getClass().getSimpleName()); //NON-NLS
      Analytics.logEvent("telephone_book_was_open", params);
    }
  }

  @Override
  public void action() {
    ActionUtils.chooseContact(fragment, 1);
  }

  @Override
  public int getDeniedText() {
    return R.string.perm_contacts;
  }

  @Override
  public String getPermission() {
    return Manifest.permission.READ_CONTACTS;
  }

  public static void retrieveContactRecord(TextView textView, ImageView imageView, String phone) {
    Context context = textView.getContext();
    Cursor cursor = ContactsHelper.retrieveContactRecord(
        context,
        phone,
        new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI}
    );
    // Only the first matching row is used. The cursor is closed in both branches, and a null
    // cursor or no match clears both views.
    if (cursor != null && cursor.moveToFirst()) {
      String name = cursor.getString(
          cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
      textView.setText(name);
      String uriString = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI));

      Uri photoUri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
      if (photoUri != null) {
        // Before layout the view width is 0, so the photo_size dimension is used as the decode
        // size instead.
        int photoSize = imageView.getWidth();
        if (photoSize == 0) {
          photoSize = (int) imageView.getContext().getResources().getDimension(R.dimen.photo_size);
        }
        imageView.setImageBitmap(ImageResizer.decodeBitmap(context, photoUri, photoSize,
            photoSize));
      } else {
        // A contact without a photo clears any image left from an earlier lookup.
        imageView.setImageDrawable(null);
      }
      cursor.close();
    } else {
      if (cursor != null) {
        cursor.close();
      }
      textView.setText(null);
      imageView.setImageDrawable(null);
    }
  }

  protected void setDisabled() {
    value.setEnabled(false);
    personBtn.setEnabled(false);
    // One divider colour greys out both the text and the button, and the divider becomes dashed.
    int color = ContextCompat.getColor(getContext(), R.color.divider_item);
    value.setTextColor(color);
    personBtn.setColorFilter(color);
    if (divider != null) {
      divider.setBackgroundResource(R.drawable.dash_divivder);
    }
  }

  protected void setEnabled() {
    value.setEnabled(true);
    personBtn.setEnabled(true);
    // These colours undo what setDisabled set, but the divider comes back as a plain colour
    // instead of the dashed drawable.
    value.setTextColor(UiUtils.PRIMARY_TEXT);
    personBtn.setColorFilter(UiUtils.ACCENT_COLOR);
    if (divider != null) {
      divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider_item));
    }
  }

  protected void hidePersonBtn() {
    personBtn.setVisibility(GONE);
  }
}
