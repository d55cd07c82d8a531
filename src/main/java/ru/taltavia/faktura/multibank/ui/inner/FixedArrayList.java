package ru.taltavia.faktura.multibank.ui.inner;

import java.util.ArrayList;

/**
 * Список ограниченного размера: добавляет элемент в начало, при переполнении удаляет последний,
 * уже имеющийся элемент переносится в начало.
 *
 * @param <E> тип хранимых данных
 */
public class FixedArrayList<E> extends ArrayList<E> {
    private int maxSize;

    public FixedArrayList(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }


    @Override
    public boolean add(E object) {
        // при достижении предела - обрезаем последний элемент
        if (size() == maxSize) {
            remove(maxSize - 1);
        }

        int index = indexOf(object);
        if (index == -1) {
            this.add(0, object);
        } else {
            E elem = this.remove(index);
            this.add(0, elem);
        }
        return true;
    }
}
