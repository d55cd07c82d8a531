/*
 * Shows one loyalty banner as a fragment: the factory puts the image model into the arguments
 * bundle, onCreate reads it back into a field, and onCreateView inflates the banner layout and
 * fills its picture, title and body from that model. onCreateView relies on onCreate having
 * already set the field, an order the fragment lifecycle provides.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.LoyaltyInfo;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class LoyaltyInfoBanner extends BaseFragment {
    private static final String IMAGE_KEY = "img_key";
    private LoyaltyInfo.Image image;

    public static LoyaltyInfoBanner newInstance(LoyaltyInfo.Image image) {
        LoyaltyInfoBanner fragment = new LoyaltyInfoBanner();
        Bundle bundle = new Bundle();
        bundle.putParcelable(IMAGE_KEY, image);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the model from the arguments lets the system re-create this fragment with the
        // same banner, because Android restores fragment arguments on re-creation.
        image = getArguments().getParcelable(IMAGE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loyalty_banner, container, false);
        ImageView imageView = view.findViewById(R.id.image);
        // The picture is loaded from the image model's path into the inflated view.
        ImageWorker.loadLoyaltyIcon(null, image.getPath(), imageView);
        ((TextView) view.findViewById(R.id.title)).setText(image.getHeader());
        ((TextView) view.findViewById(R.id.text)).setText(image.getBody());
        return view;
    }
}
