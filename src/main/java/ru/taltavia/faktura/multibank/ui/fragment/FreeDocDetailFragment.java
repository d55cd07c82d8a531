/*
 * Shows one free-form document or bank offer: its HTML body in a WebView, downloadable
 * attachments, an offer header with image and remaining-days text, and answer actions on the
 * bottom button and in the options menu. The FreeDoc comes from the arguments. Unless it is an
 * online offer, the fragment sends GetFreeDocView, and FreeDocViewListener stores the returned
 * FreeDocView and calls setAnswerData to fill the screen. That view is saved in the instance
 * state, so a recreated fragment reuses it instead of requesting again. Attachment downloads go
 * through PermissionUtils, and the FileControl that asked is held in hostControl for the
 * permission callbacks.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFreeDocView;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendFreeDocRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.forms.FileControl;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDoc;
import ru.taltavia.faktura.multibank.model.freedoc.FreeDocView;
import ru.taltavia.faktura.multibank.ui.ColoredText;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.OfferActionPopup;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.DeepLinkOrExternalWebViewClient;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class FreeDocDetailFragment extends DataDroidFragment implements ViewStateWithBtn.Host,
		FileControl.IDownloadListener, PermissionUtils.Host, FullScreen {

	/**
	 * Bundle key for the FreeDoc passed to newInstance.
	 */
	public static final String ARG_DOC = "arg_doc_for_fragment_key";
	/**
	 * Bundle key under which onSaveInstanceState keeps the fetched FreeDocView across recreation.
	 */
	public static final String ARG_DOC_ANSWER = "arg_doc_answer_for_fragment_key";

	private FreeDoc freeDoc;
	private FreeDocView freeDocView;
	private ViewGroup attachContainer;
	private WebView webView;
	private ViewStateWithBtn viewsState;

	public static Fragment newInstance(FreeDoc doc) {
		final Fragment fragment = new FreeDocDetailFragment();
		final Bundle args = new Bundle();
        args.putParcelable(ARG_DOC, doc);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // isFullScreen reads the same argument lazily, so the document is read here only if that
        // call has not already set it.
        if (freeDoc == null) freeDoc = getArguments().getParcelable(ARG_DOC);
	}

	@Override
	public boolean isFullScreen() {
        // Reads the argument itself rather than relying on onCreate having set freeDoc. Only
        // new-format offers count as full screen.
        if (freeDoc == null) freeDoc = getArguments().getParcelable(ARG_DOC);
		return freeDoc != null && freeDoc.isNewOffer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// New-format offers get their own layout. The rest of this method looks up the same view
		// ids in either layout, and offer_container may be absent, which is checked below.
		final View rootView = inflater.inflate(
				freeDoc.isNewOffer() ? R.layout.fragment_free_doc_new : R.layout.fragment_free_doc, container, false);
		viewsState = new ViewStateWithBtn(rootView, savedInstanceState, true, R.id.btn, this);
        viewsState.inverseForm(FakturaApp.isLiteMode());
		webView = rootView.findViewById(R.id.doc_content);
        webView.setWebViewClient(new DeepLinkOrExternalWebViewClient());
		attachContainer = rootView.findViewById(R.id.attach_container);

		// Online offers never request the view. Otherwise a saved FreeDocView is reused, and the
		// assignment inside the condition sets freeDocView from the saved state. GetFreeDocView is
		// sent only when there is no saved state or it held no view. For online offers
		// setAnswerData runs with freeDocView null, so the page falls back to the document's own
		// content.
		if (!freeDoc.isOnlineOffer() && ((savedInstanceState == null)
                || ((freeDocView = savedInstanceState.getParcelable(ARG_DOC_ANSWER)) == null))) {
			sendRequest(new GetFreeDocView(freeDoc.getId())
					.addListener(new FreeDocViewListener(this)));
		} else {
			setAnswerData();
		}
        // Offer header, only for offers from the bank. The remaining-days text is shown with its
        // colour, or cleared when getFormattedRemainDays returns null.
        if (freeDoc.fromBank() && freeDoc.isOffer()) {
            View offerHeaderContainer = rootView.findViewById(R.id.limit_days);
            ColoredText text = freeDoc.getFormattedRemainDays(true);
            if (text == null) {
                ((TextView) offerHeaderContainer).setText(null);
            } else {
                ((TextView) offerHeaderContainer).setText(text.getText());
                ((TextView) offerHeaderContainer).setTextColor(text.getColor());
            }

            // New offers load their second image id through their own cache. Older offers use a
            // cache sized by DSF_IMG_SIZE.
            ImageView offerImage = rootView.findViewById(R.id.image);
            if (freeDoc.isNewOffer()) {
                ImageWorker.freeDocNewCache().loadImage(freeDoc.getImage2Id(), offerImage);
            } else {
                ImageWorker.freeDocCache(Metrics.DSF_IMG_SIZE).loadImage(freeDoc.getImageId(), offerImage);
            }

            View offerContainer = rootView.findViewById(R.id.offer_container);
            if (offerContainer != null) offerContainer.setVisibility(View.VISIBLE);
            // An answered offer with a child document becomes clickable and pushes a new instance
            // of this fragment for that child onto the back stack. The clickable view is the offer
            // container, or the header text when the layout has none, and each gets its own
            // selectable background.
            if (freeDoc.answered() && freeDoc.getChildDoc() != null) {
                View target = offerContainer;
                if (offerContainer == null) {
                    target = offerHeaderContainer;
                    UiUtils.setBackgroundResource(offerHeaderContainer, R.drawable.common_selectable_bg);
                } else {
                    UiUtils.setBackgroundResource(offerContainer, R.drawable.selectable_account_bg);
                }
                target.setOnClickListener(v -> {
                    ((MainActivity) getActivity()).addToBackStack(null,
                            newInstance(freeDoc.getChildDoc()), FreeDocDetailFragment.this, true);
                });
            }
        }
		return rootView;
	}

	@Override
	public void setTitle() {
		// The title is left blank when isNskbl is set and the document is a new offer. Otherwise
		// it is the document's name.
		setTitle((FakturaApp.isNskbl() && freeDoc.isNewOffer())
				? getString(R.string.empty) : freeDoc.getName(getContext()));
	}

	/**
	 * Answer actions need all three: a selected bank, settings that allow creating free docs, and
	 * a document that can be answered.
	 */
	private boolean isShowAnswerBtn() {
		BankSettings settings = BanksHelper.getSelectedBankSettings();
		return settings != null && settings.canCreateFreeDocs() && freeDoc.canAnswered();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Each non-default action becomes a menu item whose id is its index in getActions, so
		// onOptionsItemSelected can map the item back to the action. The default action lives on
		// the bottom button instead. Using menu.size() as the order keeps the items in list order
		// after anything the superclass added.
		if (isShowAnswerBtn() && freeDoc.hasSecondaryActions()) {
			final ArrayList<Item> actions = freeDoc.getActions();
			for (int i = 0; i < actions.size(); i++) {
				final Item item = actions.get(i);
				if (!item.isDefault()) {
					menu.add(Menu.NONE, i, menu.size(), item.getName());
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final List<Item> actions = freeDoc.getActions();
		// Ids below the action count are taken as action indexes, and any other id goes to the
		// superclass. For example, with three actions, id 2 selects the third action.
		if (actions != null && item.getItemId() < actions.size()) {
			onActionClick(actions.get(item.getItemId()));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBtnClick() {
		// setAnswerData sets this tag only when the document has a default action. Without one,
		// the button opens OfferActionPopup so the user can choose.
		final Item defaultAction = (Item) viewsState.getBtn().getTag();
		if (defaultAction != null) {
			onActionClick(defaultAction);
		} else {
			showDialog(OfferActionPopup.newInstance(freeDoc, this));
		}
	}

	public void onActionClick(Item item) {
		// Online offers are answered directly by SendFreeDocRequest with the offer id and action
		// id, and the verify listener handles the result. Other documents open
		// FreeDocActionFragment to fill in the answer.
		if (freeDoc.isOnlineOffer()) {
			sendRequest(new SendFreeDocRequest(freeDoc.getOnlineOfferId(), item.getId())
					.addListener(getVerifyListener()));
		} else {
			innerClick(FreeDocActionFragment.newInstance(item, freeDoc.getId()));
		}
	}

	private void setAnswerData() {
		// Prefers the fetched HTML. It falls back to the document's own content when no view was
		// fetched or the fetched HTML is empty.
		final String html = (freeDocView != null && !TextUtils.isEmpty(freeDocView.getHtmlView()))
				? freeDocView.getHtmlView() : freeDoc.getContent();
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        List<String> fileNames = freeDocView != null ? freeDocView.getFileNames() : null;
		if (fileNames != null) {
            // Each attachment gets a FileControl in download mode, keyed by the document id and
            // its index in the list. This fragment is set as its host, so download requests come
            // back to download() here.
            for (int i = 0, fileNamesSize = fileNames.size(); i < fileNamesSize; i++) {
                String fileName = fileNames.get(i);
                FileControl fileControl = new FileControl(getContext());
                fileControl.setDownloadMode("FREE_DOC", fileName, freeDoc.getId(), i);
                fileControl.setFragment(this);
                attachContainer.addView(fileControl);
			}
		}
		viewsState.setContentShow();

		// Documents from the bank get the answer button. Other documents show their processing
		// states in the StateView instead, which needs the fetched view.
		if (freeDoc.fromBank()) {
			if (isShowAnswerBtn()) {
				viewsState.setBtnShow();

				final Item defaultItem = freeDoc.getDefaultAction();
				if (defaultItem != null) {
					viewsState.getBtn().setTag(defaultItem);
					viewsState.setBtnText(defaultItem.getName());
				}
			}
		} else if (freeDocView != null) {
			final View content = viewsState.getContent();
			final StateView stateView = content.findViewById(R.id.state);
			stateView.setStates(freeDoc, freeDocView.getStates(), getActivity());
		}
	}

	@Override
	public String getConfirmMessage() {
		return getString(freeDoc.isOnlineOffer() ? R.string.online_offer_complete
                : R.string.doc_complete);
	}

	/**
	 * Set by download before PermissionUtils is called. getPermission, getDeniedText and action
	 * all forward to it, so they depend on download having run first.
	 */
	private FileControl hostControl;
	@Override
	public void download(FileControl fileControl) {
		hostControl = fileControl;
		// Hands control to PermissionUtils with this fragment as its Host. The Host methods below
		// answer for the control just stored.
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
	public ViewState getViewState() {
		return viewsState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when no view has been fetched yet, which makes the recreated fragment send
		// the request again.
		outState.putParcelable(ARG_DOC_ANSWER, freeDocView);
	}

	/**
	 * Listener for GetFreeDocView. It passes null as the second superclass argument, whereas the
	 * types list passes its swipe layout there.
	 */
	protected static class FreeDocViewListener
			extends InsteadOfContentRequestListener<FreeDocDetailFragment> {
		FreeDocViewListener(FreeDocDetailFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle data) {
			// The response carries the view under this extra key. setAnswerData then builds the
			// page, attachments and button from it.
			fragment.freeDocView = data.getParcelable("com.ftc.faktura.extra.FreeDocAnswerResponse");
			fragment.setAnswerData();
		}
	}

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_dsf_detail", null);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
