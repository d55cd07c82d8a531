/*
 * Shows one RSS item: its title, publication date, an optional link icon, and its HTML description
 * in a WebView. The item arrives in the arguments set by newInstance. Taps on the icon and links
 * followed inside the description are both passed to ActionUtils.actionView rather than loaded in
 * the WebView.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.RSSItem;
import ru.taltavia.faktura.multibank.util.ActionUtils;

public class RssDetailFragment extends Fragment {

    private static final String ITEM_FOR_FRAGMENT_KEY = "item_for_fragment_key";
    private RSSItem item;

    public static RssDetailFragment newInstance(RSSItem item) {
        RssDetailFragment rssDetailFragment = new RssDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ITEM_FOR_FRAGMENT_KEY, item);
        rssDetailFragment.setArguments(bundle);
        return rssDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        // Requires arguments from newInstance; otherwise getArguments is null here.
        item = data.getParcelable(ITEM_FOR_FRAGMENT_KEY);
        View view = inflater.inflate(R.layout.rss_item_detail, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.pub_date)).setText(item.getPubDate());
        ImageView link = (ImageView) view.findViewById(R.id.link);
        // The icon is hidden when the link is null or empty, so its click handler always has a
        // non-empty link.
        if (TextUtils.isEmpty(item.getLink())) {
            link.setVisibility(View.GONE);
        } else {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtils.actionView(getActivity(), item.getLink());
                }
            });
        }
        WebView wv = (WebView) view.findViewById(R.id.description);
        String myHTML = item.getDescription();
        // The description is loaded as UTF-8 HTML with no base URL, so relative links in it have
        // nothing to resolve against.
        wv.loadDataWithBaseURL(null, myHTML, "text/html", "UTF-8", null);
        // Set right after loading and before any user tap, so every link the user follows goes
        // through MyWebViewClient.
        wv.setWebViewClient(new MyWebViewClient());

        return view;
    }

    public static class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ActionUtils.actionView(view.getContext(), url);
            return true;
        }
    }

}
