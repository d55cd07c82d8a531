/*
 * Lets the user edit the map filter for bank locations, starting from a Filter passed in the
 * arguments and ending by handing a new Filter to the target AddressesMapFragment. onCreateView
 * restores the toggles from the letter codes in the filter's type, services and currencies
 * strings. onMapItemClick and changeWorkTime update the bank label and work-time views, both at
 * restore time and later as dialog callbacks. The date and time pickers write only this.filter's
 * custom time. On the apply button the toggles are encoded back into letters, the custom time is
 * copied over, the result goes to applyFilter and the screen closes.
 */
package ru.taltavia.faktura.multibank.map;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.ui.dialog.ChooseWorkTimeDialog;
import ru.taltavia.faktura.multibank.ui.dialog.FilterDialog;
import ru.taltavia.faktura.multibank.ui.dialog.MapBankFilterDialog;
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public class MapFilterFragment extends BaseFragment implements View.OnClickListener,
        MapBankFilterDialog.IFilteredListener, ChooseWorkTimeDialog.WorkTimeListener, AnalyticsScreen {

    /**
     * Arguments key under which newInstance stores the incoming Filter and onCreateView reads it
     * back.
     */
    private static final String FILTER_VALUE = "filter_value";

    private TextView bankName;

    private CompoundButton atm;
    private CompoundButton department;
    private CompoundButton terminal;

    private ViewGroup workContainer;

    private TextView workTime;

    private TextView customDate;
    private TextView customTime;
    private TextView customText;

    private CompoundButton serviceH;
    private CompoundButton serviceU;

    private CompoundButton rub;
    private CompoundButton usd;
    private CompoundButton eur;

    /**
     * Filter received in the arguments; apart from its custom time, which the pickers and
     * changeWorkTime overwrite, it is only read, and the apply button builds a separate Filter.
     */
    private Filter filter;

    public MapFilterFragment() {
    }

    /**
     * onCreateView reads the filter from these arguments, so the fragment needs them set before
     * its view is created.
     */
    public static MapFilterFragment newInstance(Filter filter) {
        MapFilterFragment mapFilterFragment = new MapFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable(FILTER_VALUE, filter);
        mapFilterFragment.setArguments(args);
        return mapFilterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map screen is hidden while the filter is open, but only when the target fragment is
        // an AddressesMapFragment.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof AddressesMapFragment) {
            ((AddressesMapFragment) targetFragment).changeVisibility(false);
        }

        filter = (Filter) getArguments().getParcelable(FILTER_VALUE);
        View view = inflater.inflate(R.layout.fragment_map_filter, container, false);
        view.findViewById(R.id.btn).setOnClickListener(this);

        bankName = view.findViewById(R.id.bank_name);
        // Both lists are filled in place by BanksHelper and later passed, as they are, to the bank
        // selection dialog.
        ArrayList userBanks = new ArrayList<>();
        ArrayList allBanks = new ArrayList<>();
        BanksHelper.getBanksForMap(userBanks, allBanks);

        // выбор банка скрывается, если показ других банков на карте отключен
        boolean isToHideBankName = !FakturaApp.getAppContext().getResources().getBoolean(R.bool.show_anoter_banks_in_map);
        if (isToHideBankName) {
            bankName.setVisibility(View.GONE);
        }
        // The chooser is hidden when the resource flag disables other banks or when exactly one
        // bank exists in total, e.g. one user bank and no others gives 1. The listener is attached
        // whenever the total is not 1, even if the flag has already hidden the view.
        if ((userBanks.size() + allBanks.size()) == 1) { // если банк всего один - скрыть кнопку
            bankName.setVisibility(View.GONE);
        } else {
            bankName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets the current bic from the label's tag and targets this
                    // fragment so its choice can come back here.
                    FilterDialog dialog = MapBankFilterDialog.newInstance(userBanks, allBanks, getString(R.string.select_bank),
                            R.string.no_banks_by_filter, String.valueOf(v.getTag()));
                    dialog.setTargetFragment(MapFilterFragment.this, 42);
                    innerClick(dialog);
                }
            });
        }

        atm = view.findViewById(R.id.atms);
        department = view.findViewById(R.id.departments);
        terminal = view.findViewById(R.id.terminals);

        workContainer = view.findViewById(R.id.work_container);
        workTime = workContainer.findViewById(R.id.work_time);
        customDate = workContainer.findViewById(R.id.date);
        customDate.setOnClickListener(this);
        customTime = workContainer.findViewById(R.id.time);
        customTime.setOnClickListener(this);
        customText = workContainer.findViewById(R.id.text_in);

        serviceH = view.findViewById(R.id.atm_h);
        serviceU = view.findViewById(R.id.atm_u);

        rub = view.findViewById(R.id.atm_rub);
        usd = view.findViewById(R.id.atm_usd);
        eur = view.findViewById(R.id.atm_eur);

        final View atmProperties = view.findViewById(R.id.atm_properties);
        // Registered before the restore below, so that setChecked(true) on the ATM toggle also
        // reveals the ATM properties panel.
        atm.setOnCheckedChangeListener((buttonView, isChecked) -> atmProperties.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // A is ATM, D is department and T is terminal. For example, "AT" checks ATM and terminal
        // and leaves department unchecked. An empty or null type keeps the layout defaults, and
        // services and currencies are restored only when ATM ends up checked.
        String type = filter.getType();
        if (!TextUtils.isEmpty(type)) {
            atm.setChecked(type.contains("A"));
            department.setChecked(type.contains("D"));
            terminal.setChecked(type.contains("T"));

            if (atm.isChecked()) {
                String service = filter.getServices();
                if (!TextUtils.isEmpty(service)) {
                    serviceH.setChecked(service.contains("h"));
                    serviceU.setChecked(service.contains("u"));
                }

                String currencies = filter.getCurrencies();
                if (!TextUtils.isEmpty(currencies)) {
                    rub.setChecked(currencies.contains("R"));
                    usd.setChecked(currencies.contains("U"));
                    eur.setChecked(currencies.contains("E"));
                }
            }
        }

        // Reuses the bank callback to restore the label, the stored bic and the work-time
        // container's visibility.
        onMapItemClick(filter.getPageName(), filter.getBic());

        // A null work time shows the default work-time label and hides the custom date views.
        changeWorkTime(filter.getWorkTime());
        workTime.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                // Logs only when the custom date views are shown, which changeWorkTime allows only
                // for CUSTOM_DATE.
                if (customDate.getVisibility() == View.VISIBLE) {
                    Analytics.logEventPushWithParameter(
                            "click_working_hours_and_choose_time", "item_id",
                            customDate.getText().toString() + " " + customTime.getText().toString());
                }

                // This local Filter shadows the field, which is why the field is reached through
                // this.filter below.
                Filter filter = new Filter();
                filter.setPageName(bankName.getText().toString());
                filter.setBic(String.valueOf(bankName.getTag()));

                // Encodes the toggles back into letters in a fixed order, e.g. ATM and terminal
                // checked gives "AT", and nothing checked gives "".
                filter.setType((atm.isChecked() ? "A" : "")
                        + (department.isChecked() ? "D" : "")
                        + (terminal.isChecked() ? "T" : ""));

                // With ATM off, services and currencies are never set on the new filter.
                if (atm.isChecked()) {
                    filter.setServices((serviceH.isChecked() ? "h" : "")
                            + (serviceU.isChecked() ? "u" : ""));
                    filter.setCurrencies((rub.isChecked() ? "R" : "")
                            + (usd.isChecked() ? "U" : "")
                            + (eur.isChecked() ? "E" : ""));
                }

                // A hidden container, meaning the chosen bank has no work time, drops the work
                // time. Otherwise the WorkTime that changeWorkTime stored in the tag is used.
                filter.setWorkTime(workContainer.getVisibility() == View.GONE ? null : (Filter.WorkTime) workTime.getTag());
                // The custom time lives only in the field, where the pickers saved it.
                filter.setCustomTime(this.filter.getCustomTime());

                Fragment targetFragment = getTargetFragment();
                if (targetFragment instanceof AddressesMapFragment) {
                    ((AddressesMapFragment) targetFragment).applyFilter(filter);
                }

                onBackPressed();

                break;
            case R.id.date:
                // Starts from the saved custom time, or from now when it is 0 (unset). Only year,
                // month and day are replaced, so the hour and minute of the saved time survive a
                // date change.
                final Calendar date = Calendar.getInstance();
                if (this.filter.getCustomTime() != 0) {
                    date.setTimeInMillis(this.filter.getCustomTime());
                }
                new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month);
                    date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    this.filter.setCustomTime(date.getTimeInMillis());
                    customDate.setText(TimeUtils.formatFutureDate(date.getTime(), getContext()));
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.time:
                // Only hour and minute are replaced, so the date part of the saved time is kept.
                // The last argument selects the 24-hour view.
                final Calendar time = Calendar.getInstance();
                if (this.filter.getCustomTime() != 0) {
                    time.setTimeInMillis(this.filter.getCustomTime());
                }
                new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    this.filter.setCustomTime(time.getTimeInMillis());
                    customTime.setText(TimeUtils.formatTime(time.getTime()));
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
                break;
            case R.id.work_time:
                ChooseWorkTimeDialog dialog = new ChooseWorkTimeDialog();
                dialog.setTargetFragment(MapFilterFragment.this, 42);
                showDialog(dialog);
        }
    }

    @Override
    public void changeWorkTime(Filter.WorkTime newWorkTime) {
        // The tag is the value the apply button reads back as the chosen work time.
        workTime.setTag(newWorkTime);
        workTime.setText(newWorkTime == null ? R.string.filter_work : newWorkTime.getName());

        // The custom date, time and caption views appear only for CUSTOM_DATE and are hidden for
        // null and every other value.
        int visibility = newWorkTime == Filter.WorkTime.CUSTOM_DATE ? View.VISIBLE : View.GONE;
        customDate.setVisibility(visibility);
        customTime.setVisibility(visibility);
        customText.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            Date date = new Date();
            // A zero custom time means none was chosen yet, so the current moment is stored and
            // displayed. Otherwise the saved moment is shown.
            if (filter.getCustomTime() == 0) {
                filter.setCustomTime(date.getTime());
            } else {
                date.setTime(filter.getCustomTime());
            }
            customDate.setText(TimeUtils.formatFutureDate(date, getContext()));
            customTime.setText(TimeUtils.formatTime(date));
        }
    }

    @Override
    public void onMapItemClick(String name, String bic) {
        // The bic is stored even for an empty name. With an empty name, the label text, colour and
        // work-time container keep their current state.
        bankName.setTag(bic);
        if (!TextUtils.isEmpty(name)) {
            bankName.setTextColor(UiUtils.PRIMARY_TEXT);
            bankName.setText(name);
            workContainer.setVisibility(LocationDbHelper.bankHasWorkTime(bic) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.action_filter);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_geo_filter", null);
    }
}
