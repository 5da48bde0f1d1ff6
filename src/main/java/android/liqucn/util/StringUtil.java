/*
 * Null-tolerant string helpers: emptiness checks, null-to-empty conversion, joining, and
 * case-blind search.
 */
package android.liqucn.util;

import java.util.Collection;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
        //no instance
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmptyOrWhitespace(String str) {
        // trim drops every character up to U+0020, so control characters also count as blank.
        return str == null || str.trim().length() == 0;
    }

    /**
     * null becomes "".
     */
    public static String makeSafe(String str) {
        return str == null ? "" : str;
    }

    /**
     * Each element's toString, separated by the separator, e.g. [a, b] with "," gives "a,b".
     */
    public static String join(Collection<?> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // append(Object) writes "null" for a null element. An empty collection gives "".
        for (Object item : collection) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * 忽略大小写判断str是否包含sub。任一为null时返回false。
     */
    public static boolean containsIgnoreCase(String str, String sub) {
        if (str == null || sub == null) {
            return false;
        }
        // Both strings are lower-cased with the device's default locale before the search.
        return str.toLowerCase().contains(sub.toLowerCase());
    }

}
