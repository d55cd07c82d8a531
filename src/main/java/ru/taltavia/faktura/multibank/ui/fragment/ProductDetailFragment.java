package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Базовая детальная страница продукта (счёт, карта, вклад, кредит): шапка для списка операций,
 * скрытие продукта, действия по кредиту (график, условия, досрочное погашение, оплата).
 */
public abstract class ProductDetailFragment extends DataDroidFragment implements View.OnClickListener, BackInterface {

    private static final String PRODUCT_KEY = "product_info_key";

    protected Product product;
    // шапка списка операций дочернего фрагмента
    protected LinearLayout header;

    public static Bundle getProductArguments(Product product) {
        Bundle args = new Bundle();
        args.putParcelable(PRODUCT_KEY, product);
        return args;
    }

    public static Product getProduct(Bundle args) {
        return args == null ? null : (Product) args.getParcelable(PRODUCT_KEY);
    }

    /**
     * Кредит продукта: сам кредит или кредит счёта (кредитной карты)
     */
    public static Loan getLoan(Bundle args) {
        Product product = getProduct(args);
        if (product instanceof Loan) {
            return (Loan) product;
        }
        return product instanceof Account ? ((Account) product).getLoan() : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product = getProduct(getArguments());
    }

    @LayoutRes
    protected int getLayout() {
        return R.layout.fragment_deposit_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        header = null;
        View view = inflater.inflate(getLayout(), container, false);
        View payLoan = view.findViewById(R.id.pay_loan);
        if (payLoan != null) {
            Loan loan = getLoan(getArguments());
            payLoan.setVisibility(loan != null && loan.canPay() ? View.VISIBLE : View.GONE);
            payLoan.setOnClickListener(this);
        }
        return view;
    }

    public LinearLayout getHeader() {
        return header;
    }

    protected void addToHeader(View view) {
        addToHeader(view, -1);
    }

    protected void addToHeader(View view, int index) {
        if (view == null) {
            return;
        }
        if (header == null) {
            header = UiUtils.getVerticalLL(getContext());
        }
        header.addView(view, Math.min(index, header.getChildCount()));
    }

    /**
     * Строка «продукт закрыт» для закрытого продукта
     */
    @Nullable
    protected View getCloseView() {
        if (product == null || !product.isClose()) {
            return null;
        }
        TextView view = new TextView(getContext());
        view.setPadding(Metrics.EDGE_MARGIN, Metrics.ITEM_INDENT, Metrics.EDGE_MARGIN, Metrics.ITEM_INDENT);
        view.setText(getString(R.string.product_closed, product.getCloseDate()));
        return view;
    }

    /**
     * Пункт меню скрытия/показа продукта на странице финансов
     */
    protected void addProductVisibility(Menu menu, Product product) {
        if (product != null && product.canChangeVisibility()) {
            menu.add(Menu.NONE, R.id.visibility_item, menu.size(),
                    product.isHidden() ? R.string.product_show : R.string.product_hide);
        }
    }

    /**
     * Открывает экран действия над продуктом, передавая ему аргументы этой страницы
     */
    protected void goToFragment(Fragment fragment) {
        Bundle args = getArguments();
        fragment.setArguments(args == null ? new Bundle() : new Bundle(args));
        innerClick(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Loan loan = getLoan(getArguments());
        if (loan == null) {
            return;
        }
        if (loan.hasSchedule()) {
            menu.add(Menu.NONE, R.id.schedule_item, menu.size(), R.string.loans_detail_schedule);
        }
        if (!loan.isClose() && loan.showEarlyRepayment()) {
            menu.add(Menu.NONE, R.id.early_repayment_item, menu.size(), R.string.loans_early_repayment);
        }
        menu.add(Menu.NONE, R.id.loan_props_item, menu.size(), R.string.product_detail_terms);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.visibility_item) {
            Fragment target = getTargetFragment();
            if (target instanceof FinancesAdapter.ClickListenerWithProductActions) {
                ((FinancesAdapter.ClickListenerWithProductActions) target).changeProductVisibility(product);
                product.setHidden(!product.isHidden());
                invalidateOptionsMenu();
            }
        } else if (id == R.id.schedule_item) {
            goToFragment(new LoanScheduleFragment());
        } else if (id == R.id.early_repayment_item) {
            goToFragment(new LoanEarlyRepaymentFragment());
        } else if (id == R.id.loan_props_item) {
            goToFragment(new LoanPropsFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Кнопка оплаты кредита, все условия закрытого кредита, дата следующего платежа (график)
     */
    @Override
    public void onClick(View v) {
        Loan loan = getLoan(getArguments());
        if (loan == null) {
            return;
        }
        if (v.getId() == R.id.pay_loan) {
            innerClick(PayLoanFragment.newInstance(loan));
        } else if (v.getId() == R.id.all) {
            goToFragment(new LoanPropsFragment());
        } else if (loan.hasSchedule()) {
            goToFragment(new LoanScheduleFragment());
        }
    }

    @Override
    public boolean customBackBehaviour() {
        return oneProductBackBehaviour();
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }
}
