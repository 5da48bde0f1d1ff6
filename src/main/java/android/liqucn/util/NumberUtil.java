/*
 * Parses a string to an int leniently and never throws.
 */
package android.liqucn.util;

/**
 * 数字工具类
 */
public final class NumberUtil {

    private NumberUtil() {
        //no instance
    }

    /**
     * Surrounding blanks are ignored. Text that is not a number, or null, gives 0.
     */
    public static int toInt(String str) {
        int value = 0;
        if (str != null) {
            try {
                // Overflow also throws NumberFormatException. So "3000000000" gives 0 with a
                // warning.
                value = Integer.parseInt(str.trim());
            } catch (NumberFormatException e) {
                LQLog.logW("not a number: " + str);
            }
        }
        return value;
    }

}
