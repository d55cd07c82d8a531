package ru.taltavia.faktura.multibank.ui.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.taltavia.faktura.multibank.R;

/**
 * Экран платежей с кнопкой поиска платежа в тулбаре, которая открывает {@link SearchPaymentFragment}
 */
public abstract class PaymentSearchHostFragment extends DataDroidFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_fake, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            innerClick(SearchPaymentFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
