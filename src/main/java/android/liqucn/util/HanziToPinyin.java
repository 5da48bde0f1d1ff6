/*
 * Maps characters to sort initials. ASCII letters and digits pass through, while other characters
 * are looked up with pinyin4j in an uppercase, toneless format and cut to the first letter of
 * their first reading. getToken sorts a single character into a Token. convert2SortKey applies the
 * same rules across a whole string, but it keeps letters in their own case and keeps characters it
 * cannot convert as they are instead of "#". One shared instance is created on first use and
 * reused.
 */
package android.liqucn.util;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 将汉字转换为拼音首字母，用于排序：数字、英文字母保持原样，
 * 汉字取大写拼音的首字母，无法转换的字符作为未知处理。
 */
public class HanziToPinyin {

    public static class Token {
        public static final String SEPARATOR = " ";
        public static final int LETTER = 2;
        public static final int PINYIN = 3;
        public static final int DIGIT = 1;
        public static final int UNKNOWN = 4;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }

        /**
         * Type of this token, DIGIT, LETTER, PINYIN or UNKNOWN.
         */
        public int type;
        /**
         * Original string before translation.
         */
        public String source;
        /**
         * Translated string. For Han, target will be the first letter of the pinyin.
         * For letters it is the upper-case letter, for unknown characters "#".
         */
        public String target;
    }

    private static final String TAG = "HanziToPinyin";
    /**
     * volatile lets getInstance skip the lock once the instance is published, while the check
     * inside synchronized stops two threads from each creating one.
     */
    private static volatile HanziToPinyin sInstance;
    private HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    protected HanziToPinyin() {
        // Uppercase and no tone marks make each reading start with a capital letter, e.g. ZHONG
        // for 中, so its first character is the initial.
        mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static HanziToPinyin getInstance() {
        if (sInstance == null) {
            synchronized (HanziToPinyin.class) {
                if (sInstance == null)
                    sInstance = new HanziToPinyin();
            }
        }
        return sInstance;
    }

    public Token getToken(char character) {
        Token token = new Token();
        String letter = Character.toString(character);
        token.source = letter;

        // Character.isDigit accepts any Unicode digit, not only 0 to 9, and such a digit keeps its
        // own character as target.
        if (Character.isDigit(character)) {
            token.type = Token.DIGIT;
            token.target = letter;
        } else if (isLetter(character)) {
            token.type = Token.LETTER;
            token.target = letter.toUpperCase();
        } else {
            try {
                // Returns null for characters pinyin4j has no reading for, such as punctuation,
                // and these become UNKNOWN.
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(character, mFormat);
                if (pinyins == null) {
                    token.type = Token.UNKNOWN;
                    token.target = "#";
                } else {
                    token.type = Token.PINYIN;
                    // A character with several readings takes only its first listed reading.
                    token.target = pinyins[0].substring(0, 1);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                Log.e(TAG, e.toString(), e);

                token.type = Token.UNKNOWN;
                token.target = "#";
            }
        }

        return token;
    }

    public String convert2SortKey(String source) {
        StringBuffer sb = new StringBuffer();

        char character;
        // A null source throws NullPointerException and an empty one gives an empty key. Example:
        // "a1中" gives "a1Z".
        for (int i = 0; i < source.length(); ++i) {
            character = source.charAt(i);
            if (Character.isDigit(character)) {
                sb.append(character);
            } else if (isLetter(character)) {
                sb.append(character);
            } else {
                try {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(character, mFormat);
                    if (pinyins == null) {
                        sb.append(character);
                    } else {
                        sb.append(pinyins[0].substring(0, 1));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    Log.e(TAG, e.toString(), e);
                    sb.append(character);
                }
            }
        }

        return sb.toString();
    }

    private boolean isLetter(char ch) {
        // Å,ß属于特例，不作支持
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

}
