package im.xinda.youdu.utils;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Pinyin of Chinese text for search and sorting: each Han character becomes its toneless pinyin
 * in lower case, without separators; every other character is kept as it is.
 */
public class PinyinUtils {

    private static Transliterator hanToLatin;

    private static synchronized Transliterator transliterator() {
        if (hanToLatin == null) {
            hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return hanToLatin;
    }

    public static String getPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                String pinyin;
                synchronized (PinyinUtils.class) {
                    pinyin = transliterator().transliterate(ch);
                }
                sb.append(pinyin.replace(" ", "").toLowerCase(Locale.US));
            } else {
                sb.append(ch);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String toPinyin(String text) {
        return text == null ? null : getPinyin(text);
    }
}
