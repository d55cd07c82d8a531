package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPOIDescription;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.map.SlidingPanelHelper;
import ru.taltavia.faktura.multibank.model.PoiDescription;
import ru.taltavia.faktura.multibank.ui.adapter.MapListAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;

/**
 * Детальная информация о точке на карте (офис, банкомат или место скидки) - страница панели карты
 *
 * @see SlidingPanelHelper
 */
public class PoiDetailFragment extends DataDroidFragment implements View.OnClickListener {
    private static final String POINT_KEY = "point_key";
    private static final String POSITION_KEY = "position_key";
    private static final String EXPANDED_KEY = "expanded_key";

    private ViewState viewState;
    private InputPoint point;
    private PoiDescription description;
    private TextView descriptionView;
    private TextView phonesView;

    /**
     * @param position позиция точки в списке, по ней панель находит страницу
     * @param expanded панель раскрыта - показывать больше строк
     */
    public static PoiDetailFragment newInstance(InputPoint point, int position, boolean expanded) {
        PoiDetailFragment fragment = new PoiDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(POINT_KEY, point);
        args.putInt(POSITION_KEY, position);
        args.putBoolean(EXPANDED_KEY, expanded);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        point = args.getParcelable(POINT_KEY);
        View view = inflater.inflate(R.layout.fragment_poi_detail, container, false);
        view.setTag(args.getInt(POSITION_KEY));
        viewState = new ViewState(view, savedInstanceState, false);
        setDayNames((ViewGroup) view.findViewById(R.id.week));
        MapListAdapter.setValues(point, view, args.getBoolean(EXPANDED_KEY), this);
        descriptionView = view.findViewById(R.id.description);
        phonesView = view.findViewById(R.id.phones);

        description = savedInstanceState == null ? null : savedInstanceState.getParcelable(BUNDLE_DATA);
        if (description == null) {
            // тип 0 - точка скидки
            sendRequest(new GetPOIDescription(point.getId(), point.getType() == 0)
                    .addListener(new DescriptionListener(this)));
        } else {
            setDescription();
        }
        return view;
    }

    /**
     * Короткие названия дней недели, с понедельника
     */
    private static void setDayNames(ViewGroup week) {
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < week.getChildCount(); i++) {
            int day = i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i;
            ((TextView) week.getChildAt(i).findViewById(R.id.name)).setText(names[day]);
        }
    }

    private void setDescription() {
        setText(descriptionView, description.getDescription());
        setText(phonesView, description.getPhones() == null ? null : TextUtils.join("\n", description.getPhones()));
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Fragment host = getParentFragment();
        if (host instanceof SlidingPanelHelper.Host) {
            ((SlidingPanelHelper.Host) host).routeTo(point);
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public boolean availableWithoutSession() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_DATA, description);
    }

    protected static class DescriptionListener extends OverContentRequestListener<PoiDetailFragment> {

        DescriptionListener(PoiDetailFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.description = bundle.getParcelable(BUNDLE_DATA);
            if (fragment.description != null) {
                fragment.setDescription();
            }
        }
    }
}
