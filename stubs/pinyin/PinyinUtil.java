// Stand-in for TinyPinyin (com.github.promeg:tinypinyin, not served by any registry): Chinese characters to upper-case pinyin.
package pinyin;

import android.icu.text.Transliterator;

public class PinyinUtil {
    private static Transliterator hanToLatin;

    public static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /** The pinyin of a Chinese character in upper case without tones, e.g. 张 -> ZHANG; any other character as it is. */
    public static synchronized String toPinyin(char c) {
        if (!isChinese(c)) return String.valueOf(c);
        if (hanToLatin == null) {
            hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Any-Upper");
        }
        return hanToLatin.transliterate(String.valueOf(c));
    }
}
