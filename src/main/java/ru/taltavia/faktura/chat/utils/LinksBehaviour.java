package ru.taltavia.faktura.chat.utils;

/**
 * Обработка нажатий на ссылки в тексте сообщений.
 */
public interface LinksBehaviour {

    /**
     * @return true, если ссылка обработана; иначе она открывается как обычно (ACTION_VIEW)
     */
    boolean openUrl(String url);
}
