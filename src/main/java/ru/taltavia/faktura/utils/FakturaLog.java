package ru.taltavia.faktura.utils;

import android.util.Log;

import ru.taltavia.faktura.network.request.Request;

/**
 * Класс для отладки.
 */
public final class FakturaLog {

    /**
     * Проверка на возможность выводить отладочное сообщение в production режиме.
     *
     * @return можно ли выводить сообщение в лог
     */
    public static boolean canLog(int priority) {
        return Request.START_WITH_TESTING_URL || priority > Log.WARN || Request.IS_TESTING_URL_DEMO;
    }

    /**
     * Выдает debug сообщение в случае разрешения выводить отладочную информацию,
     * в противном случае - ничего.
     *
     * @param tag     тег сообщения
     * @param message строка с сообщением
     */
    public static void d(String tag, String message) {
        if (canLog(Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (canLog(Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    /**
     * Выдает информационное сообщение в случае разрешения выводить отладочную информацию,
     * в противном случае - ничего.
     *
     * @param tag     тег сообщения
     * @param message строка с сообщением
     */
    public static void i(String tag, String message) {
        if (canLog(Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable tr) {
        if (canLog(Log.INFO)) {
            Log.i(tag, message, tr);
        }
    }

    /**
     * Выдает warning сообщение в случае разрешения выводить отладочную информацию,
     * в противном случае - ничего.
     *
     * @param tag     тег сообщения
     * @param message строка с сообщением
     */
    public static void w(String tag, String message) {
        if (canLog(Log.WARN)) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable tr) {
        if (canLog(Log.WARN)) {
            Log.w(tag, message, tr);
        }
    }

    /**
     * Выдает сообщение об ошибке в случае разрешения выводить отладочную информацию,
     * в противном случае - ничего.
     *
     * @param tag     тег сообщения
     * @param message строка с сообщением
     */
    public static void e(String tag, String message) {
        if (canLog(Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (canLog(Log.ERROR)) {
            Log.e(tag, message, tr);
        }
    }
}
