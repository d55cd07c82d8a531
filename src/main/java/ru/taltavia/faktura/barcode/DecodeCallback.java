package ru.taltavia.faktura.barcode;

/**
 * Результат распознавания QR-кода {@link ru.taltavia.faktura.MlCodeScaner}.
 * Вызывается в UI-потоке.
 */
public interface DecodeCallback {

    /**
     * @param data текст QR-кода
     */
    void onDecoded(String data);

    /**
     * @param msg описание ошибки; пустая строка - камеру не удалось запустить
     */
    void onError(String msg);
}
