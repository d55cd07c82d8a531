/*
 * Shows the result screen after an operation completes. It reads a CompletedOperation from the
 * arguments and fills in the message, icons, amount, commission, template button and cross-service
 * list. It also draws a blurred snapshot of the target fragment's activity behind itself. The
 * target fragment given to newInstance decides whether the FPS button row and FPS commission
 * wording appear, whether a template can be saved, and how many extra back steps are taken on
 * leaving. The favourite button opens CreateTemplateNameDialog, and the request listener then
 * switches that button to its saved state. The two main buttons and the close menu item call
 * onBackPressed.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ProgressDialogListener;
import ru.taltavia.faktura.multibank.model.CompletedOperation;
import ru.taltavia.faktura.multibank.model.CrossServiceState;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.TemplateSettingsControl;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.CrossServiceAdapterOnCompletedScreen;
import ru.taltavia.faktura.multibank.ui.dialog.CreateTemplateNameDialog;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment.FpsTransferOrganizationFragment;
import ru.taltavia.faktura.multibank.ui.view.PfmImageView;
import ru.taltavia.faktura.multibank.ui.view.ProgressDialogViewState;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.BlurUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class ConfirmedPaymentFragment extends DataDroidFragment implements View.OnClickListener,
    BackInterface, FullScreen, CreateTemplateNameDialog.CreatedTemplateListener {

  /**
   * These three names map to bundled drawables in onCreateView; any other status icon name is
   * loaded by ImageWorker from the "img/resultscreen/" path instead.
   */
  private static final String ICON_SUCCESS = "success";
  private static final String ICON_IN_PROCESSING = "inProcessing";
  private static final String ICON_RETURN = "return";
  private DataDroidFragment target;
  private CompletedOperation completedOperation;
  private View favoriteBtn;
  /**
   * Number of extra back presses made in customBackBehaviour. It stays 0 unless the backstep flag
   * is set and a target fragment exists.
   */
  private int backStepCount;
  /**
   * Snapshot of the target's activity, used as the blurred background; while it is non-null,
   * isFullScreen reports true.
   */
  private Bitmap bitmap;
  private static final String BACK_STEP_FROM_TARGET = "backstep_from_target";

  /**
   * The caller's arguments are copied into a new Bundle before the flag is added, so the passed
   * bundle is not changed. They are expected to carry the completed operation under "op_inf",
   * which onCreate reads.
   */
  public static Fragment newInstance(Bundle fragmentArguments, DataDroidFragment target,
                                     boolean backStepFromTarget) {
    final ConfirmedPaymentFragment instance = new ConfirmedPaymentFragment();
    Bundle arguments = new Bundle(fragmentArguments);
    arguments.putBoolean(BACK_STEP_FROM_TARGET, backStepFromTarget);
    instance.setArguments(arguments);
    instance.setTargetFragment(target, 42);
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arg = getArguments();
    target = (DataDroidFragment) getTargetFragment();
    // With the flag true and a target present this takes the target's
    // getBackStepCountAfterConfirm(); a missing bundle, a false flag or a null target each give 0.
    backStepCount =
        (arg == null || !arg.getBoolean(BACK_STEP_FROM_TARGET)) || target == null ? 0 :
            target.getBackStepCountAfterConfirm();
    completedOperation = arg == null ? null : (CompletedOperation) arg.getParcelable("op_inf");
    // A missing operation is only recorded, not thrown. onCreateView then keeps the default text,
    // hides the PFM icon and leaves the centre block invisible.
    if (completedOperation == null) {
      FakturaApp.crashlytics.recordException(new RuntimeException("completedOperation is " +
          "null"));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The target fragment is dereferenced here, so a target must have been set. If the capture
    // yields no bitmap, onViewCreated captures again after a short delay.
    bitmap = BlurUtils.captureContentPage(target.getActivity());
    View root = inflater.inflate(R.layout.pay_success, container, false);
    View fpsBtnContainer = root.findViewById(R.id.fps_layout);
    // Only the top padding changes, to the status bar height; the bottom padding is kept as
    // inflated.
    fpsBtnContainer.setPadding(0, Metrics.getStatusBarHeight(getContext()),
        0 , fpsBtnContainer.getPaddingBottom());
    if (target instanceof FpsFragment || target instanceof FpsTransferOrganizationFragment) {
      fpsBtnContainer.setVisibility(View.VISIBLE);
    }
    root.findViewById(R.id.btn).setOnClickListener(this);
    root.findViewById(R.id.btn_land).setOnClickListener(this);
    TextView successText = root.findViewById(R.id.success_text);
    // The checks run in priority order: parameter-only change, then template-only save, then the
    // server message.
    if (completedOperation == null) {
      // keep the layout's default text
    } else if (completedOperation.isOnlyChangeParam()) {
      successText.setText(R.string.edit_properties_successfully);
    } else if (completedOperation.isOnlySaveTemplate()) {
      successText.setText(R.string.template_successfully_saved);
    } else {
      successText.setText(completedOperation.getMessage());
    }
    PfmImageView icon = root.findViewById(R.id.pfm_image);
    if (completedOperation != null && completedOperation.getPfmIconObject() != null) {
      icon.updateBg(completedOperation.getPfmIconObject());
      ImageWorker.loadPfmIcon(null, completedOperation.getPfmIconObject().getIcon(), icon);
    } else {
      icon.setVisibility(View.GONE);
    }

    ImageView operationStatusIcon = root.findViewById(R.id.icon_status);
    if (completedOperation != null && completedOperation.getOperationStatusIconName() != null) {
      // Status icons are drawn only when a name is present; otherwise the status view keeps its
      // layout visibility.
      switch (completedOperation.getOperationStatusIconName()) {
        case ICON_SUCCESS:
          operationStatusIcon.setImageResource(R.drawable.ic_ok_screen_success);
          break;
        case ICON_IN_PROCESSING:
          operationStatusIcon.setImageResource(R.drawable.ic_ok_screen_in_process);
          break;
        case ICON_RETURN:
          operationStatusIcon.setImageResource(R.drawable.ic_ok_screen_return);
          break;
        default:
          new ImageWorker("img/resultscreen/", Metrics.PFM_IMG_SIZE, true).loadImage(
              completedOperation.getOperationStatusIconName(), operationStatusIcon);
          // For a downloaded icon the background is cleared, so only the loaded image shows.
          operationStatusIcon.setBackground(null);
          break;
      }

      operationStatusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
      operationStatusIcon.setVisibility(View.VISIBLE);
    }
    View centerView = root.findViewById(R.id.center_view);
    // INVISIBLE rather than GONE keeps the block's space in the layout when there is nothing to
    // show.
    if (completedOperation == null || completedOperation.isEmpty()) {
      centerView.setVisibility(View.INVISIBLE);
    } else {
      if (completedOperation.getAmount() != null) {
        Currency currency = completedOperation.getCurrency();
        String amount =
            NumberUtils.formatAnySum(completedOperation.getAmount(),
                currency == null ? 2 : currency.getRoundDecimals());
        SumTextView amountView = centerView.findViewById(R.id.amount);
        amountView.setTextWithSum(amount, currency);
      }
      SumTextView commission = centerView.findViewById(R.id.commission);
      // FPS targets show the "not charged" text for both a null and a zero commission. Other
      // targets show empty text for null and "not charged" only for zero. For example, a null
      // commission gives "not charged" after FpsFragment but a blank line after any other target.
      if ((target instanceof FpsFragment || target instanceof FpsTransferOrganizationFragment)
          && (completedOperation.getCommission() == null ||
          NumberUtils.isZero(completedOperation.getCommission()))) {
        commission.setText(R.string.pay_commission_is_not_charged);
      } else if (completedOperation.getCommission() == null)
        commission.setText(null);
      else if (NumberUtils.isZero(completedOperation.getCommission()))
        commission.setText(R.string.pay_commission_is_not_charged);
      else {
        Currency currencyCommission = completedOperation.getCurrencyCommission();
        commission.setTextWithSum(getString(R.string.pay_commission,
            NumberUtils.formatAnySum(completedOperation.getCommission(),
                currencyCommission == null ? 2 : currencyCommission.getRoundDecimals())),
            currencyCommission);
      }

      TextView detailView = centerView.findViewById(R.id.detail);
      // The detail line joins the operation type and abonent with StringUtils.join.
      detailView.setText(StringUtils.join(completedOperation.getType(),
          completedOperation.getAbonent()));
    }
    favoriteBtn = root.findViewById(R.id.favorite_btn);
    // An operation made from a template shows the button already in its saved, unclickable state.
    if (completedOperation != null && completedOperation.isByTemplate()) {
      favoriteBtn.setVisibility(View.VISIBLE);
      setFavoriteBtnInactive();
    } else if (target instanceof PaymentFragment) {
      if (target instanceof C2cFragment) {
        favoriteBtn.setVisibility(View.GONE);
      }
      else {
        TemplateSettingsControl templateSettingsControl =
            ((PaymentFragment) target).getTemplateSettingsControl();
        // Saving needs an order id, because the dialog is created from it, and the target's
        // template settings control must be visible. Otherwise the button keeps its layout
        // visibility.
        if (completedOperation != null && completedOperation.getOrderId() != null &&
                templateSettingsControl != null &&
                templateSettingsControl.getVisibility() == View.VISIBLE) {
          favoriteBtn.setVisibility(View.VISIBLE);
          favoriteBtn.setOnClickListener(this);
        }
      }
    }
    List<CrossServiceState> crossServiceStates =
        completedOperation == null ? null : completedOperation.getCrossServiceStates();
    if (crossServiceStates != null && !crossServiceStates.isEmpty()) {
      RecyclerView recyclerCrossService = root.findViewById(R.id.crossServicesList);
      recyclerCrossService.setVisibility(View.VISIBLE);
      CrossServiceAdapterOnCompletedScreen crossServiceAdapter =
              new CrossServiceAdapterOnCompletedScreen();
      recyclerCrossService.setAdapter(crossServiceAdapter);
      recyclerCrossService.setLayoutManager(new LinearLayoutManager(getContext(),
          RecyclerView.VERTICAL, false));
      // The cast requires getCrossServiceStates to return an ArrayList; any other List type would
      // throw here.
      crossServiceAdapter.setItems((ArrayList<CrossServiceState>) crossServiceStates);
    }
    return root;
  }

  @Override
  public ProgressDialogListener getRequestListener(ProgressDialogViewState viewState) {
    // When the template request delivers its result bundle, the bundle's content is ignored and
    // the button is only switched to its saved state.
    return new ProgressDialogListener<ConfirmedPaymentFragment>(this, viewState) {
      @Override
      public void setBundle(Bundle bundle) {
        setFavoriteBtnInactive();
      }
    };
  }

  /**
   * Removing the click listener stops a second save. This same state is used for template-based
   * operations and after a successful save.
   */
  private void setFavoriteBtnInactive() {
    favoriteBtn.setOnClickListener(null);
    ImageView icon = favoriteBtn.findViewById(R.id.icon);
    UiUtils.setBackgroundResource(icon, R.drawable.pin_circle_transparent);
    icon.setImageResource(R.drawable.ic_favorite_added);
    TextView text = favoriteBtn.findViewById(R.id.text);
    text.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_inactive_tab));
    text.setText(R.string.saved_as_template);
  }

  @Override
  public boolean isFullScreen() {
    return this.bitmap != null;
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (bitmap == null) {
      // If the capture in onCreateView gave nothing, it is retried 5 ms later, after the view has
      // been created.
      new Handler().postDelayed(() -> checkBg(view), 5);
    } else
      checkBg(view);
  }

  private void checkBg(View view) {
    if(view == null) return;
    if (bitmap == null) {
      // The view is hidden during capture so the snapshot shows the page beneath rather than this
      // screen, then shown again.
      view.setVisibility(View.INVISIBLE);
      bitmap = BlurUtils.captureContentPage(target.getActivity());
      view.setVisibility(View.VISIBLE);
    }
    BlurUtils.setBlurredBackground(view, bitmap, R.color.blur_bg);
    // Toolbar padding is adjusted once the background has been set, whether that ran immediately
    // or after the delay.
    UiUtils.checkToolbarPadding((BaseActivity) getActivity(), this);
  }

  @Override
  public void setTitle() {
    setTitle(R.string.empty);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.favorite_btn)
      showDialog(CreateTemplateNameDialog.newInstance(
          completedOperation.getOrderId(), this));
    else onBackPressed();
  }

  @Override
  public boolean customBackBehaviour() {
    final FragmentActivity activity = getActivity();
    // The post-decrement makes exactly backStepCount presses. For example, 2 gives two presses and
    // leaves -1, so later calls press nothing. Presses are skipped when the fragment is detached,
    // but the counter still runs down.
    while (backStepCount-- > 0) {
      if (activity != null)
        activity.onBackPressed();
    }
    // Returns false in every case, after any extra presses.
    return false;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_close, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Only the close item is handled here; it leaves the screen the same way as the buttons.
    if (item.getItemId() == R.id.close_btn) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public ViewStateInterface getViewState() {
    // No view state is provided for this screen.
    return null;
  }
}
