/*
 * Vertical form that builds a typed input control for each Field, gives child views ids from a
 * counter shared by all instances, and collects the visible controls' values into a Gson
 * JsonObject keyed by each control's request key. addRow picks the control class from a
 * TypedField's type or from whether the field has values, and hands it to addAllOptions with the
 * owning FormFragment. That fragment must be set through setFragment before controls are added,
 * because search and address controls open fragments through it. getJsonFields recurses into
 * nested forms, turns MultipleAddLayout children into arrays and flattens ContainerFields
 * controls.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.JsonRequest;
import ru.taltavia.faktura.multibank.model.CreditUserForm;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SearchAddressFragment;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class CreditFormLayout extends FormLayout implements SearchItemControl.OpenSearchListener {
	private FormFragment fragment;
	/**
	 * Static, so the id sequence is shared across every form: after setStartId(1000), the next two
	 * generated ids are 1001 and 1002.
	 */
	private static int startId;

	public interface ContainerFields {
		List<ValidateControl> getControls();
	}

	public static void setStartId(int new_id) {
		startId = new_id;
	}

	public CreditFormLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public CreditFormLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public CreditFormLayout setFragment(FormFragment fragment, String payReqKey) {
		this.fragment = fragment;
		this.payReqKey = payReqKey;
		return this;
	}

	public ValidateControl addRow(Field field) {
		return addRow(field, 0, -1);
	}

	public ValidateControl addRow(Field field, String caption) {
		return addRow(field, 0, -1, caption);
	}

	public ValidateControl addRow(Field field, int idForce, int idForceRes,
			String caption) {
		ValidateControl control = addRow(field, idForce, idForceRes);
		if (control instanceof DateControl) {
			((DateControl) control).setControlTag(caption);
		}
		return control;
	}

	public ValidateControl addRow(Field field, int idForce, int idForceRes) {
		if (field == null) {
			return null;
		}
		// A TypedField's explicit type wins; otherwise a field with a values list becomes a
		// combobox and any other field becomes a text box.
		Type type = null;
		if (field instanceof TypedField) {
			type = ((TypedField) field).type;
		}
		if (type == null) {
			if (field.getValues() != null) {
				type = Type.COMBOBOX;
			} else {
				type = Type.TEXTBOX;
			}
		}
		ValidateControl control;
		switch (type) {
		case SEARCH_BY_ITEMS:
			control = new SearchByItemsControl(getContext());
			break;
		case SEARCH_ORG:
			control = new SearchItemControl(getContext());
			((SearchItemControl) control).setOpenSearchListener(this);
			if (!TextUtils.isEmpty(field.getDefValue())) {
				((SearchItemControl) control)
						.updateValue(new CreditUserForm.OrgInfo(field.getDefValue()));
			}
			break;
		case CHECKBOX:
			control = new CheckboxControl(getContext());
			break;
		case MOBILEBOX:
			field.setInput(Field.Input.MOBILEBOX);
			control = new MaskControl(getContext());
			// Both mobile variants record their key in mobileReqKey, so with several mobile fields
			// the last one added wins.
			mobileReqKey = field.getReqKey();
			break;
		case NEWMOBILEBOX:
			field.setInput(Field.Input.NEWMOBILEBOX);
			control = new MaskControl(getContext());
			mobileReqKey = field.getReqKey();
			break;
		case DATE:
			if (field.isWithoutDay()) {
				control = new PeriodControl(getContext());
			} else {
				control = new DateControl(getContext());
			}
			break;
		case COMBOBOX:
			// Editable lists with more than one entry, whose first id is non-empty, get a
			// SelectItem placeholder at the top. This changes the field's own list. Together with
			// setHideNameWhenEmpty, the caption is hidden while an entry with an empty id is
			// selected.
			if (!field.isReadOnly() && field.getValues() != null
					&& field.getValues().size() > 1
					&& !TextUtils.isEmpty(field.getValues().get(0).getId())) {
				field.getValues().add(0, new SelectItem(field.getName()));
			}
			control = new ComboboxControl(getContext())
					.setHideNameWhenEmpty(true);
			break;
		// Types without a case of their own, SEARCH_ADDRES and TEXTBOX among them, get a plain
		// text box.
		default:
			control = new TextboxControl(getContext());
			break;
		}
		// An idForce of 0 keeps the id assigned during setup.
		if (idForce != 0) {
			control.setId(idForce);
		}
		addAllOptions(control, field, fragment, idForceRes);
		return control;
	}

	@Override
	protected int generateChildViewId() {
		return ++startId;
	}

	@Override
	public void onClick(String query, int requestCode) {
		Fragment fragmentAddr = SearchAddressFragment.newInstance(query,
				getId());
		// The target fragment and request code let the search result return to the form fragment
		// that owns this layout.
		fragmentAddr.setTargetFragment(fragment, requestCode);
		fragment.innerClick(fragmentAddr);
	}

	public AddressControl addAddress(CreditUserForm.Address address, String query,
			int idControl, int flatName) {
		AddressControl control = new AddressControl(getContext());
		control.setReqKey(query);
		if (idControl != 0) {
			control.setId(idControl);
		}
		if (flatName != 0) {
			control.setFlatName(flatName);
		}
		control.setFragment(fragment);
		control.setAddress(address);
		addToLayout(control, -1);
		return control;
	}

	public void addCityPhone(String code, String phone, int textId,
			boolean required, String queryCode, String queryPhone) {
		CityPhoneControl control = new CityPhoneControl(getContext());
		// Code and phone travel as one default value joined by '#', with nulls turned into empty
		// strings: code "495" and no phone give "495#".
		addAllOptions(
				control,
				new Field(textId, null).setRequired(required).setDefValue(
						StringUtils.emptyIfNull(code) + "#"
								+ StringUtils.emptyIfNull(phone)), fragment);
		control.setReqKeys(queryCode, queryPhone);
	}

	public CheckboxControl addCheckbox(Field field, int idForce) {
		if (field == null) {
			return null;
		}
		CheckboxControl control = new CheckboxControl(getContext());
		if (idForce != 0) {
			control.setId(idForce);
		}
		addAllOptions(control, field, fragment);
		return control;
	}

	public TextView addCreditTitle(int id) {
		TextView textView = addText(getContext().getString(id),
				R.style.LoanTitle, -1);
		// ITEM_INDENT is added to both the top and bottom padding to space the title off from the
		// fields around it.
		textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop()
				+ Metrics.ITEM_INDENT, textView.getPaddingRight(), textView
				.getPaddingBottom() + Metrics.ITEM_INDENT);
		return textView;
	}

	public JsonObject getJsonFields(Gson gson) {
		// Covers every child, from the last one down to the first.
		return getJsonFields(gson, getChildCount() - 1, 0);
	}

	// walks children from startIndex down to endIndex, both included
	public JsonObject getJsonFields(Gson gson, int startIndex, int endIndex) {
		JsonObject jsonObject = new JsonObject();
		// Since JsonObject.add replaces an existing key, when two visible children share a key the
		// one with the lower index, which is visited later, supplies the value. Hidden children
		// are skipped.
		for (int i = startIndex; i >= endIndex; i--) {
			View view = getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				if (view instanceof MultipleAddLayout) {
					MultipleAddLayout layout = (MultipleAddLayout) view;
					jsonObject.add(layout.payReqKey, layout.getJsonArray(gson));
				} else if (view instanceof CreditFormLayout) {
					CreditFormLayout layout = (CreditFormLayout) view;
					jsonObject.add(layout.payReqKey, layout.getJsonFields(gson));
				} else if (view instanceof ValidateControl) {
					ValidateControl control = (ValidateControl) view;
					if (control instanceof ContainerFields) {
						for (ValidateControl c : ((ContainerFields) control)
								.getControls()) {
							addFieldValue(gson, jsonObject, c);
						}
					} else {
						addFieldValue(gson, jsonObject, control);
					}
				}
			}
		}
		return jsonObject;
	}

	private void addFieldValue(Gson gson, JsonObject jsonObject,
			ValidateControl control) {
		String reqOneKey = control.getReqKey();
		// Controls without a request key are left out of the JSON entirely.
		if (!TextUtils.isEmpty(reqOneKey)) {
			if (control instanceof JsonRequest.Value) {
				JsonRequest.Value t = (JsonRequest.Value) control;
				// Controls that supply their own element are serialized with their declared type,
				// not as a Field.
				jsonObject.add(reqOneKey,
						gson.toJsonTree(t.getElement(), t.getTypeElement()));
			} else {
				CreditUserForm.Field value = null;
				if (control instanceof ComboboxAdapter.ItemsContainer) {
					ComboboxAdapter.IItem item = ((ComboboxAdapter.ItemsContainer) control).getSelectItem();
					// An organisation is sent by its name alone. Other items need a non-empty id,
					// so a placeholder row with an empty id leaves the value null.
					if (item instanceof CreditUserForm.OrgInfo) {
						value = new CreditUserForm.Field(item.getName());
					} else if (item != null
							&& !TextUtils.isEmpty(item.getId())) {
						value = new CreditUserForm.Field(item.getId(), item.getName());
					}
				} else {
					String v = control.getValue();
					if (!TextUtils.isEmpty(v)) {
						value = new CreditUserForm.Field(v);
					}
				}
				// A null value still writes the key, since toJsonTree returns a JSON null for it.
				jsonObject.add(reqOneKey, gson.toJsonTree(value, CreditUserForm.Field.class));
			}
		}
	}

	public static class TypedField extends Field {
		/**
		 * Left null unless setType is called, and then addRow infers the type from the field.
		 */
		private Type type;

		public TypedField(int id, String value) {
			super(id, value);
		}

		public TypedField setType(Type type) {
			this.type = type;
			return this;
		}
	}

	public enum Type {
		CHECKBOX, COMBOBOX, DATE, TEXTBOX, MOBILEBOX, NEWMOBILEBOX, SEARCH_BY_ITEMS, SEARCH_ADDRES, SEARCH_ORG
	}
}
