package ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.models;

/**
 * Группа элементов списка {@link ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.ExpandableRecyclerViewAdapter}.
 */
public interface ExpandableGroup {

    /**
     * @return количество элементов группы
     */
    int getChildCount();
}
