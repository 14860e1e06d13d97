package com.zenlafen.core.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when the text holds a character outside the Basic Multilingual Plane, which takes
     * four bytes in UTF-8 (and so does not fit a MySQL utf8 column).
     */
    public static boolean containsFourByteUnicodeCharacters(String text) {
        for (int ix = 0; ix < text.length(); ix++) {
            if (Character.isSurrogate(text.charAt(ix)))
                return true;
        }
        return false;
    }
}
