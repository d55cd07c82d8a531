package ru.taltavia.faktura.network;

import java.nio.charset.Charset;

/**Class that holds common constants used in request and HTTP connections*/
public class Constants {
    public static final String UTF8_CHARSET = "UTF-8";
    public static final Charset UTF_8 = Charset.forName(UTF8_CHARSET);
}
