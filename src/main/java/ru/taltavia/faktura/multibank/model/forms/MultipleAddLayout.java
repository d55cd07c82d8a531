package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;

/**
 * Список однотипных записей анкеты (доходы, расходы, совместно проживающие).
 * Запись - кнопка удаления и поля записи прямыми детьми этого лэйаута (так их находят по id
 * экраны поиска). Кнопка "Добавить" в конце создает пустую запись по шаблону полей.
 * На сервер уходит массивом объектов: {@link #getJsonArray(Gson)}.
 */
public class MultipleAddLayout extends CreditFormLayout {

    /** Шаблон полей записи */
    private final List<Field> fields = new ArrayList<>();
    /** Кнопки удаления, каждая начинает свою запись */
    private final List<View> entries = new ArrayList<>();
    private final TextView addButton;

    public MultipleAddLayout(Context context) {
        super(context);
        addButton = addText(context.getString(R.string.bar_add), R.style.ColorTitle, -1);
        addButton.setOnClickListener(v -> addClick());
    }

    /**
     * Начинает новый шаблон полей
     */
    public void resetFields() {
        fields.clear();
    }

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * Добавляет запись с полями шаблона (и их значениями) перед кнопкой "Добавить"
     */
    public void addClick() {
        int index = indexOfChild(addButton);
        TextView remove = addText(getContext().getString(R.string.remove), R.style.ColorTitle, index++);
        remove.setGravity(Gravity.END);
        remove.setOnClickListener(this::removeEntry);
        entries.add(remove);
        for (Field field : fields) {
            addRow(field, 0, index++);
        }
    }

    /**
     * Шаблон полей пригоден для новых записей, если в нем есть поля; значения полей
     * сбрасываются, чтобы новые записи были пустыми
     */
    public boolean isValidAndResetFields() {
        for (Field field : fields) {
            field.setDefValue(null);
        }
        return !fields.isEmpty();
    }

    /**
     * Открывает пустую запись для ввода, если записей нет
     */
    public void open() {
        if (entries.isEmpty()) {
            addClick();
        }
    }

    private void removeEntry(View remove) {
        int position = entries.indexOf(remove);
        int start = indexOfChild(remove);
        clearForm(start, getEntryEnd(position) - start);
        entries.remove(position);
    }

    /**
     * @return индекс ребенка, следующего за последним полем записи
     */
    private int getEntryEnd(int position) {
        return indexOfChild(position + 1 < entries.size() ? entries.get(position + 1) : addButton);
    }

    /**
     * @return записи в виде объектов "ключ поля - значение"
     */
    public JsonArray getJsonArray(Gson gson) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < entries.size(); i++) {
            array.add(getJsonFields(gson, getEntryEnd(i) - 1, indexOfChild(entries.get(i)) + 1));
        }
        return array;
    }
}
