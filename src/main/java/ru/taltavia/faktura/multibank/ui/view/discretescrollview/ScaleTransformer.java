package ru.taltavia.faktura.multibank.ui.view.discretescrollview;

import android.view.View;

/**
 * Уменьшает элементы {@link DiscreteScrollView} по мере удаления от центра:
 * центральный в натуральную величину, соседние - до минимального масштаба.
 */
public class ScaleTransformer {

    private float minScale = 0.8f;

    private ScaleTransformer() {
    }

    /**
     * @param item     элемент
     * @param position смещение центра элемента от центра списка в ширинах элемента, от -1 до 1
     */
    void transformItem(View item, float position) {
        float scale = minScale + (1f - minScale) * (1f - Math.abs(position));
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {

        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
