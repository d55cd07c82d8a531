package ru.taltavia.faktura.chat.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Даты сообщений чата: формат сервера и отображение в списке.
 */
public class ChatDateFormatter {

    private static final String SERVER_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

    /**
     * Текущее время сервера в его формате
     *
     * @param timeDifference разница между часами сервера и устройства, мс
     */
    public static String getNowString(long timeDifference) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + timeDifference));
    }

    /**
     * @return дата из строки сервера или null, если строка пуста или не в формате сервера
     */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Время сообщения: только часы и минуты для сегодняшнего, иначе дата и время
     */
    public static String formatMessageTime(String date) {
        Date parsed = parse(date);
        if (parsed == null) {
            return date;
        }
        String format = DateUtils.isToday(parsed.getTime()) ? TIME_FORMAT : DATE_TIME_FORMAT;
        return new SimpleDateFormat(format, Locale.getDefault()).format(parsed);
    }
}
