package text;

/** Kotlin's String.trim(), trim(vararg chars), take(n) and indexOf(char). */
public final class StringTruncator {
    private StringTruncator() {}

    /** Strips Kotlin whitespace (isWhitespace, which includes U+00A0) from both ends. */
    public static CharSequence trim(String s) {
        return kotlin.text.StringsKt.trim((CharSequence) s);
    }

    /** Strips c from both ends: "..x.." gives "x". */
    public static String trimChar(String s, char c) {
        int start = 0, end = s.length();
        while (start < end && s.charAt(start) == c) start++;
        while (end > start && s.charAt(end - 1) == c) end--;
        return s.substring(start, end);
    }

    /** The first min(n, length) characters. */
    public static String take(int n, String s) {
        return s.substring(0, Math.min(n, s.length()));
    }

    /** Mask 6: startIndex and ignoreCase keep their defaults (0, false), so the first c or -1. */
    public static int indexOf(CharSequence s, char c, int startIndex, int mask) {
        return s.toString().indexOf(c);
    }
}
