package ru.taltavia.faktura.chat.utils;

import android.widget.ImageView;

/**
 * Загрузчик картинок чата (аватаров) по имени или адресу картинки на сервере.
 */
public interface ImageLoader {

    void loadImage(String url, ImageView imageView);
}
