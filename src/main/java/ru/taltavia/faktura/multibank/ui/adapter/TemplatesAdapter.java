/*
 * Backs an AdapterView of payment templates, showing each template's icon, colour and name in a
 * reused item view. Each item view's height is forced to a value given at construction. A null
 * context leaves both the inflater and the list null, so the adapter reports no items.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.ui.view.PaymentImageView;

public class TemplatesAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<Template> templates;
	private final int height;

	public TemplatesAdapter(Context context, List<Template> data, int height) {
		if (context == null) {
			inflater = null;
			templates = null;
		} else {
			inflater = LayoutInflater.from(context);
			templates = data;
		}
		this.height = height;
	}

	@Override
	public int getCount() {
		return templates == null ? 0 : templates.size();
	}

	@Override
	public Object getItem(int position) {
		return templates == null ? null : templates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Template template = templates.get(position);
		TemplateListItem item;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_template, parent, false);
			item = new TemplateListItem();
			item.image = (PaymentImageView) convertView.findViewById(R.id.image);
			item.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(item);

			// The height is applied only when a view is first inflated; recycled views keep the
			// height set then.
			convertView.getLayoutParams().height = height;
		} else {
			// A reused view takes its holder from the tag set at inflation, so no findViewById
			// runs again.
			item = (TemplateListItem) convertView.getTag();
		}
		item.image.setImageResource(template.getIconId());
		item.image.setPrimaryColor(template.getColor());
		item.name.setText(template.getName());
		return convertView;
	}

	protected static class TemplateListItem {
		PaymentImageView image;
		TextView name;
	}
}
