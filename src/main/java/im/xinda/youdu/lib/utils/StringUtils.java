package im.xinda.youdu.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() <= 0;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return equalsWithCase(s1, s2, true);
    }

    private static boolean equalsWithCase(String s1, String s2, boolean ignoreCase) {
        return s1 != null && s2 != null ? ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2) : s1 == null && s2 == null;
    }

    /**
     * Overlapping matches are found, since each search restarts one past the last hit, e.g. "aa"
     * in "aaa" gives [0, 1]. An empty pattern loops forever.
     */
    public static List<Integer> indexesOf(String pattern, String s) {
        List<Integer> strings = new ArrayList<>();//创建集合对象
        int index = -1;
        while (true) {
            index++;
            index = s.indexOf(pattern, index);
            if (index == -1) {
                break;
            }
            strings.add(index);
        }
        return strings;
    }

    public static boolean isQrCodeUrl(String url) {
        return !isEmpty(url) && url.startsWith("youdu_qrcode://");
    }

    public static boolean isMeetingUrl(String url) {
        return !isEmpty(url) && url.startsWith("youdu_meeting://");
    }

    /**
     * Codes: w=0, p=1, m=2, monitor=3, else -1. The prefix length is removed without checking it
     * is present, so call only on qrcode URLs.
     */
    public static int getQrCodeType(String url) {
        int type = -1;
        if (!isEmpty(url)) {
            StringBuilder sb = new StringBuilder(url);
            sb.delete(0, "youdu_qrcode://".length());// start index from 0 on
            if (sb.indexOf("/") != -1) {
                String _s = sb.substring(0, sb.indexOf("/"));
                if ("w".equals(_s)) {
                    type = 0;
                } else if ("p".equals(_s)) {
                    type = 1;
                } else if ("m".equals(_s)) {
                    type = 2;
                } else if ("monitor".equals(_s)) {
                    type = 3;
                }
            }
        }
        return type;
    }

    public static String getLastSegment(String url) {
        String segment = null;
        if (!isEmpty(url) && isQrCodeUrl(url)) {
            int idx = url.lastIndexOf("/");
            if (idx != -1) {
                segment = url.substring(idx + 1, url.length());
            }
        }
        return segment;
    }

    public static boolean isServerUrl(String url) {
        return !isEmpty(url) && url.startsWith("youdu_server://");
    }

    /**
     * @param s         The string to search in.
     * @param substring The substring to find.
     * @param from      the offset to start the search. If this value is less than 0, the search
     *                  starts at 0.
     * @return the index of the first occurrence of the given string, starting at the
     * specified position, or -1 if there is no such occurrence.
     * @see java.lang.String#indexOf(String, int)
     */
    public static int indexOfIgnoreCaseFrom(final String s, final String substring, final int from) {
        if (s == null || substring == null) return -1;
        int start = 0 <= from ? from : 0;
        // Allows start == length - sublen + 1 so an empty substring can match at the very end.
        if (start > s.length() - substring.length() + 1)
            return -1;
        if (substring.length() == 0)
            return start;
        for (int i = start; i < s.length() - substring.length() + 1; ++i) {
            if (s.regionMatches(true, i, substring, 0, substring.length()))
                return i;
        }
        return -1;
    }

    /**
     * Searches in this string for the first index of the specified string. The
     * search is not case sensitive.
     *
     * @param s         The string to search in.
     * @param substring The string to find.
     * @return the index of the first occurrence of the specified substring, or
     * -1 if there is no such occurrence.
     * @see java.lang.String#indexOf(String, int)
     */
    /**
     * Index of substring in s, or -1 when either is null or it does not occur.
     */
    public static int indexOf(String s, String substring) {
        if (s == null || substring == null) {
            return -1;
        }
        return s.indexOf(substring);
    }

    public static int indexOfIgnoreCase(String s, String substring) {
        return indexOfIgnoreCaseFrom(s, substring, 0);
    }
}
