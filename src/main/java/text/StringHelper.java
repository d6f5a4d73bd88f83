package text;

/** Kotlin's String.replace(old, new): literal, every occurrence, case-sensitive. */
public final class StringHelper {
    private StringHelper() {}

    public static String replaceAll(String s, String old, String replacement) {
        return s.replace(old, replacement);
    }
}
