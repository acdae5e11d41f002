package com.zalrinor.android.powerinsight.network;

import android.util.Base64;

import java.util.Locale;

public class Misc {

    /** String.format with a fixed locale: the results are URLs and must keep ASCII digits. */
    public static String printf2Str(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** Standard Base64 decode. */
    public static byte[] base64dec(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

}
