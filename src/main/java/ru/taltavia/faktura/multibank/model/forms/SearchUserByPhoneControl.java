/*
 * Phone-mask field that looks up the user who owns a typed number. Each change clears the previous
 * result. Once the mask validates and the host implements IFindUserListener, the field shows a
 * progress bar, disables itself and asks the host to findUser. The host answers through
 * setRequestData, setRequestError or cancelRequest, and each of these re-enables the field. A
 * found name covers the typed number until the field gains focus again.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverViewRequestListener;
import ru.taltavia.faktura.multibank.util.Metrics;

public class SearchUserByPhoneControl extends MaskControl implements OverViewRequestListener.IView {

  private TextView userName;
  private ProgressBar progressBar;

  private String requestError;
  private boolean selfError;

  public SearchUserByPhoneControl(Context context) {
    super(context);
  }

  public SearchUserByPhoneControl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SearchUserByPhoneControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public boolean isFocused() {
    return super.isChildrenFocused();
  }

  @Override
  protected int getLayout() {
    return R.layout.form_search_by_phone;
  }

  @Override
  protected void findViews() {
    super.findViews();
    userName = findViewById(R.id.user_name);
    progressBar = findViewById(R.id.progress_in_field);

    // The inverse style shifts the name right and adds bottom spacing under both the name and the
    // progress bar.
    if (inverse) {
      int bottom = Metrics.ITEM_INDENT;
      ViewGroup.MarginLayoutParams candidate;
      candidate = (ViewGroup.MarginLayoutParams) userName.getLayoutParams();
      candidate.setMargins(
          candidate.leftMargin + Metrics.EDGE_MARGIN,
          candidate.topMargin,
          candidate.rightMargin,
          candidate.bottomMargin + bottom
      );
      candidate = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
      candidate.setMargins(
          candidate.leftMargin,
          candidate.topMargin,
          candidate.rightMargin,
          candidate.bottomMargin + bottom
      );
    }
  }

  public String getUserName() {
    return userName.getText().toString();
  }

  @Override
  public boolean validate() {
    // The field counts as valid only when a user name was found, not merely when the mask matches.
    if (userName.getText().length() > 0) {
      hideError(value.hasFocus());
      return true;
    } else {
      // While a lookup is running, validation fails without showing any error. Otherwise a self
      // error comes first, then a server error, then the mask's own check.
      if (progressBar.getVisibility() != View.VISIBLE) {
        if (selfError) {
          ((IFindUserListener) fragment).showSelfErrorDialog();
        } else if (!TextUtils.isEmpty(requestError)) {
          showError(requestError);
        } else {
          super.validate();
        }
      }

      return false;
    }
  }

  public void setSelfError() {
    selfError = true;
  }

  @Override
  public void cancelRequest() {
    setEnabled();
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void setRequestData(String name) {
    setEnabled();
    progressBar.setVisibility(View.GONE);
    // Alpha 0 hides the typed number while the field stays in place, so the found name appears
    // where the number was.
    value.setAlpha(0);
    userName.setText(name);
    userName.setVisibility(View.VISIBLE);
  }

  @Override
  public void setRequestError(String errorText) {
    setEnabled();
    progressBar.setVisibility(View.GONE);
    requestError = errorText;
    showError(errorText);
  }

  @Override
  protected void onChangeEvent() {
    userName.setText(null);
    requestError = null;
    selfError = false;
    if (!value.hasFocus()) {
      value.setAlpha(1f);
    }
    // super.validate checks the typed number against the mask, and only a passing number starts a
    // request.
    if (super.validate() && fragment instanceof IFindUserListener) {
      progressBar.setVisibility(View.VISIBLE);
      ((IFindUserListener) fragment).findUser(getValue());
      setDisabled();
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    super.onFocusChange(v, hasFocus);
    if (hasFocus) {
      value.setAlpha(1f);
      userName.setVisibility(View.GONE);
    } else if (userName.getText().length() > 0) {
      value.setAlpha(0);
      userName.setVisibility(View.VISIBLE);
    }
  }

  public interface IFindUserListener {
    void findUser(String phone);

    void showSelfErrorDialog();
  }
}
