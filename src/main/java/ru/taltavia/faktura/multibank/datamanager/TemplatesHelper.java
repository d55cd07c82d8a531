package ru.taltavia.faktura.multibank.datamanager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;

/**
 * Хелпер для работы с шаблонами
 *
 */
public class TemplatesHelper {

	/**
	 * Возвращает из кеша список шаблонов на основе переданного типа ордера
	 * @param orderType1 тип ордера
	 */
	public static List<Template> filerByOrderTypeFromCache(FragmentActivity activity,
														   Order.Type orderType1) {
		MainPageFragment mainPageFragment = FragmentHelper.getMainFragment(activity);
		List<Template> templates = mainPageFragment == null? null :mainPageFragment.getTemplates();
		List<Template> results = null;
		if (templates != null && !templates.isEmpty()) {
			results = new ArrayList<>(templates.size());
			for (int i = 0; i < templates.size(); i++) {
				if (templates.get(i).getOrderFormType() == orderType1) {
					results.add(templates.get(i));
				}
			}
		}
		return results;
	}

	/**
	 * Мапит категорию шаблона в тип ордера.
	 */
	public static Order.Type mapCategoryToOrderType(String category) {
		return (category == null) ? null : Order.Type.valueOf(category);
	}
}
