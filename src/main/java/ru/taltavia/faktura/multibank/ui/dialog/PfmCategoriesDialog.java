/*
 * Shows a list of expense categories in a dialog and reports a newly chosen one to the target
 * fragment. The adapter gets this dialog as its click listener, so a tap reaches
 * onPfmCategoryClick. That method compares the choice with the current category from the arguments
 * before notifying the target, and then closes the dialog.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.ui.adapter.PfmCategoriesAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class PfmCategoriesDialog extends DialogFragment implements PfmCategoriesAdapter.ClickListener {

    private static final String CATEGORIES_KEY = "cat_key";
    private static final String CURRENT_CATEGORY_KEY = "cur_cat_key";

    public static PfmCategoriesDialog newInstance(ArrayList<PfmCategory> categories,
            PfmCategory currentCategory, DataDroidFragment targetFragment) {
        PfmCategoriesDialog dialog = new PfmCategoriesDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(CATEGORIES_KEY, categories);
        bundle.putParcelable(CURRENT_CATEGORY_KEY, currentCategory);
        dialog.setArguments(bundle);
        // The target fragment receives the change in onPfmCategoryClick if it implements the
        // listener.
        dialog.setTargetFragment(targetFragment, 42);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<PfmCategory> categories = getArguments().getParcelableArrayList(CATEGORIES_KEY);
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_choose, null);
        // The back arrow is shown only when FakturaApp.isAbsolut() is true, and tapping it
        // dismisses without reporting a category.
        if (FakturaApp.isAbsolut()) {
            View backArrow = view.findViewById(R.id.chooseDialogBackArrow);
            backArrow.setVisibility(View.VISIBLE);
            backArrow.setOnClickListener(v -> this.dismiss());
        }
        TextView title = (TextView) view.findViewById(R.id.chooseDialogTitle);
        title.setText(R.string.category_of_expense);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.chooseDialogList);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(new PfmCategoriesAdapter(this, categories));
        builder.setView(view);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Keeps the soft keyboard hidden when the dialog opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onPfmCategoryClick(PfmCategory category) {
        PfmCategory oldCategory = (PfmCategory) getArguments().getParcelable(CURRENT_CATEGORY_KEY);
        // With no current category, any pick counts as a change. Picking the current one sends
        // nothing but still closes the dialog.
        if (oldCategory == null || !oldCategory.equals(category)) {
            Fragment fragment = getTargetFragment();
            // A target that does not implement the listener is skipped without notice.
            if (fragment instanceof PfmCategoriesListener) {
                ((PfmCategoriesListener) fragment).onPfmCategoryChanged(category);
            }
        }
        dismiss();
    }

    public interface PfmCategoriesListener {
        void onPfmCategoryChanged(PfmCategory newCategory);
    }

}
