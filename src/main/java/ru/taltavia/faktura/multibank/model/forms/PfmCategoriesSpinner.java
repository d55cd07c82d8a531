/*
 * Compound view that shows the current PFM category and, on click, opens a dialog listing
 * categories to pick from. initializeViews inflates the layout and copies the helper's category
 * list into this view's own list. setTarget must be called before any click, because it stores the
 * fragment the dialog reports to and registers the click listener. setPfmCategoryCode and
 * setPfmCategory then switch between showing a category and showing the empty text.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.PfmCategoriesHelper;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.ui.adapter.PfmCategoriesAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.PfmCategoriesDialog;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

public class PfmCategoriesSpinner extends RelativeLayout implements View.OnClickListener {

  private PfmCategoriesAdapter.ViewHolder pfmViewHolder;
  private TextView name;
  private TextView emptyText;

  private DataDroidFragment target;
  private ArrayList<PfmCategory> categories;

  public PfmCategoriesSpinner(Context context) {
    super(context);
    initializeViews(context);
  }

  public PfmCategoriesSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    // In the layout editor nothing is inflated, so all view fields stay null there.
    if (!isInEditMode()) {
      initializeViews(context);
    }
  }

  private void initializeViews(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.pfm_category_spinner, this);

    name = findViewById(R.id.name);
    emptyText = findViewById(R.id.empty);
    pfmViewHolder = new PfmCategoriesAdapter.ViewHolder(findViewById(R.id.pfm_category));
    pfmViewHolder.hideDivider();
    // The list is a new list, so inserting ALL_CATEGORY later changes only this spinner's list and
    // not the helper's.
    categories = new ArrayList<>();
    categories.addAll(PfmCategoriesHelper.getCategories());

    if (ValidateControl.inverse) {
      View container = findViewById(R.id.container);
      container.setBackgroundResource(R.drawable.item_bg_rounded_padding);
      name.setTextColor(-1);
      name.setAllCaps(true);

      findViewById(R.id.divider).setVisibility(View.GONE);
    }

  }

  public void setTarget(DataDroidFragment target, int labelId, boolean isAddVisible) {
    this.target = target;

    name.setText(labelId);
    setOnClickListener(this);

    if (isAddVisible) {
      // ALL_CATEGORY sitting at index 0 is the marker setPfmCategoryCode checks before falling
      // back to it.
      categories.add(0, PfmCategoriesHelper.ALL_CATEGORY);
    }
  }

  public void setPfmCategoryCode(String pfmCategoryCode) {
    PfmCategory pfmCategory = PfmCategoriesHelper.getCategory(pfmCategoryCode);

    // Example: for a code the helper does not know, the spinner shows ALL_CATEGORY if setTarget
    // added it, and otherwise shows the empty text.
    if (pfmCategory == null && !categories.isEmpty()
        && categories.get(0) == PfmCategoriesHelper.ALL_CATEGORY) {
      pfmCategory = PfmCategoriesHelper.ALL_CATEGORY;
    }

    setPfmCategory(pfmCategory);
  }

  public void setPfmCategory(PfmCategory pfmCategory) {
    if (pfmCategory == null) {
      emptyText.setVisibility(View.VISIBLE);
    } else {
      emptyText.setVisibility(View.GONE);
      pfmViewHolder.setData(pfmCategory, true);
    }
  }

  @Override
  public void onClick(View view) {
    // The dialog receives the whole list and the category shown now, and target must be set and
    // attached to an activity at this point.
    DialogFragment dialogFragment =
        PfmCategoriesDialog.newInstance(categories, pfmViewHolder.getPfmCategory(), target);
    dialogFragment.show(target.getActivity().getSupportFragmentManager(), "up");
  }
}
