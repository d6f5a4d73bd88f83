package sets;

/** Kotlin's setOf(vararg): the elements in order, without repeats. */
public final class SetFactory {
    private SetFactory() {}

    public static <T> java.util.Set<T> setOf(T[] items) {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(items));
    }
}
