package ru.taltavia.faktura.multibank.model.forms;

import ru.taltavia.faktura.multibank.util.analytics.AnalyticsField;

/**
 * Валидируемый элемент
 */
public interface Validate extends AnalyticsField {

	/**
	 * Валидация данных. Пользователь должен видеть ошибку на экране. Если ошибок нет - ошибка скрывается.
	 */
	boolean validate();

	/**
	 * Валидация данных. Пользователь не должен видеть ошибку на экране
	 */
	boolean validateSoft();
}
