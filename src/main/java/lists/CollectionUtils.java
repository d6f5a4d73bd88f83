package lists;

/** Kotlin's listOf(vararg): the elements in order. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> java.util.List<T> asList(T[] items) {
        return java.util.Arrays.asList(items);
    }
}
