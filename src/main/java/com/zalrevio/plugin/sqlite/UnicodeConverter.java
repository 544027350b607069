package com.zalrevio.plugin.sqlite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text from the page may mix plain characters with "\\uXXXX" escapes; mixToString turns each
 * escape into its character and leaves the rest as it is.
 */
public final class UnicodeConverter {
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private UnicodeConverter() {
    }

    public static String mixToString(String mix) {
        if (mix == null || mix.indexOf("\\u") < 0) return mix;
        Matcher matcher = ESCAPE.matcher(mix);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
