/*
 * Lists the selectable languages in a RecyclerView, optionally preceded by one header row, and
 * marks the current language with a check. The constructor resolves the current code from
 * FakturaApp, falling back to "en" when no listed language matches it. Each language row carries
 * its Language object as a view tag. A tap goes through the adapter's onClick to the host dialog,
 * and the check moves and every row redraws only when the host accepts the code.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.ChooseLanguageDialog;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;

public class LanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	/**
	 * The header type is used only for position 0, and only when showHeader is set.
	 */
	private static final int HEADER_TYPE = 1;
	private static final int ITEM_TYPE = 2;

	private LayoutInflater inflater;
	private ChooseLanguageDialog host;
	private List<ChooseLanguageDialog.Language> languages;
	private String currentLanguage;
	private boolean showHeader;

	public LanguageAdapter(LayoutInflater inflater, ChooseLanguageDialog host, List<ChooseLanguageDialog.Language> languages, boolean showHeader) {
		this.inflater = inflater;
		this.host = host;
		this.languages = languages;
		this.showHeader = showHeader;
		selectLanguage();
	}

	/**
	 * Once find is true it stays true, so the loop ends with find set exactly when some code
	 * equals the app language; with codes ru and en and app language de, find stays false and en
	 * is chosen.
	 */
	private void selectLanguage() {
		currentLanguage = FakturaApp.getLanguage();
		boolean find = false;
		for (ChooseLanguageDialog.Language language : languages) {
			if (find || language.getCode().equals(currentLanguage)) {
				find = true;
			}
		}
		if (!find) {
			currentLanguage = "en";
		}
	}

	@Override
	public int getItemCount() {
		// The header adds one row, so three languages with a header give four rows.
		return languages.size() + (showHeader ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		return (showHeader && position == 0) ? HEADER_TYPE : ITEM_TYPE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == HEADER_TYPE) {
			return new HeaderHolder(inflater.inflate(R.layout.header_in_toolbar, parent, false));
		} else {
			return new LanguageHolder(inflater.inflate(R.layout.item_language, parent, false), this);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == ITEM_TYPE) {
			LanguageAdapter.LanguageHolder language = (LanguageAdapter.LanguageHolder) holder;
			// Skips the header row: with a header, position 1 reads languages index 0.
			ChooseLanguageDialog.Language data = languages.get(showHeader ? position - 1 : position);
			language.setData(data, position == getItemCount()-1, currentLanguage);
		}
	}

	@Override
	public void onClick(View view) {
		// The tag was set in setData, so it holds the language last bound to this row.
		ChooseLanguageDialog.Language language = (ChooseLanguageDialog.Language) view.getTag(R.id.tag_req_key);
		String code = language.getCode();
		// The host may reject the code, in which case the check stays where it was.
		if (host.onSelectLanguage(code)) {
			currentLanguage = code;
			// A full refresh is used because both the previously checked row and the newly checked
			// row must redraw.
			notifyDataSetChanged();
		}
	}

	protected class LanguageHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		TextView name;
		View check, divider;

		LanguageHolder(View v, View.OnClickListener listener) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.icon);
			name = (TextView) v.findViewById(R.id.name);
			check = v.findViewById(R.id.check);
			divider = v.findViewById(R.id.divider);
			v.setOnClickListener(listener);
		}

		void setData(ChooseLanguageDialog.Language language, boolean lastItem, String currentLanguage) {
			icon.setImageResource(language.getIcon());
			name.setText(language.getName());
			check.setVisibility(language.getCode().equals(currentLanguage) ? View.VISIBLE : View.GONE);
			itemView.setTag(R.id.tag_req_key, language);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
			// Rows other than the last indent their divider by EDGE_MARGIN, while the last row's
			// divider starts at the left edge.
			params.leftMargin = lastItem ? 0 : Metrics.EDGE_MARGIN;
		}
	}

	protected class HeaderHolder extends RecyclerView.ViewHolder {

		HeaderHolder(View v) {
			super(v);
			final TextView header = (TextView) v.findViewById(R.id.header_name);
			header.setText(R.string.choose_language);
		}
	}
}
