/*
 * Dialog offering routes to a position: opening Google Maps or Yandex Maps through a view intent,
 * or, when the user location is known, passing the position back to the target fragment through
 * RouteListener. newInstance stores the flag and position in the arguments, onCreateDialog hides
 * the in-app option when the flag is false, and onClick reads the position and then dismisses the
 * dialog.
 */
package ru.taltavia.faktura.multibank.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import ru.taltavia.faktura.multibank.R;

public class RouteFragment extends DialogFragment implements View.OnClickListener {

    private static final String POSITION_KEY = "p_key";
    private static final String HAS_MY_LOC_KEY = "l_key";

    /**
     * hasLocation decides whether the in-app route option is offered; with a null position every
     * button only closes the dialog.
     */
    public static DialogFragment newInstance(boolean hasLocation, LatLng position) {
        DialogFragment fragment = new RouteFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(HAS_MY_LOC_KEY, hasLocation);
        bundle.putParcelable(POSITION_KEY, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater i = LayoutInflater.from(getContext());
        // Inflated without a parent because the AlertDialog provides the container.
        View view = i.inflate(R.layout.dialog_route, null, false);
        view.findViewById(R.id.google_maps).setOnClickListener(this);
        view.findViewById(R.id.yandex_maps).setOnClickListener(this);
        // Missing arguments count as no known location, hiding the option and its divider.
        if (bundle != null && bundle.getBoolean(HAS_MY_LOC_KEY)) {
            view.findViewById(R.id.my_app).setOnClickListener(this);
        } else {
            view.findViewById(R.id.my_app).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        Bundle arguments = getArguments();
        LatLng position = arguments == null ? null : arguments.getParcelable(POSITION_KEY);
        if (position != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.google_maps:
                    // Only the destination is given, e.g. 55.75, 37.62 gives "daddr=55.75,37.62";
                    // the start is left to the map app.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr="
                            + position.latitude + "," + position.longitude));
                    startActivity(intent);
                    break;
                case R.id.yandex_maps:
                    // The part before "~" is left empty, so only the destination is passed.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.yandex.ru/?rtext=~"
                            + position.latitude + "," + position.longitude));
                    startActivity(intent);
                    break;
                case R.id.my_app:
                    // Nothing happens unless the target implements RouteListener.
                    Fragment fragment = getTargetFragment();
                    if (fragment instanceof RouteListener) {
                        ((RouteListener) fragment).sendRouteToRequest(position);
                    }
                    break;
                default:
                    break;
            }
        }
        // The dialog closes after every click, even when no position was available.
        dismiss();
    }

    /**
     * Implemented by the target fragment to build a route inside the app to the chosen position.
     */
    public interface RouteListener {
        void sendRouteToRequest(LatLng position);
    }
}
