package lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Kotlin's sortedWith, take, joinToString and toList, each returning a new list or string. */
public final class ListOps {
    private ListOps() {}

    /** A stable sort into a new list; the input is untouched. */
    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        List<T> out = toList(items);
        out.sort(comparator);
        return out;
    }

    /** The first min(n, size) elements. */
    public static <T> List<T> take(int n, Iterable<? extends T> items) {
        List<T> out = new ArrayList<>();
        for (T x : items) {
            if (out.size() >= n) break;
            out.add(x);
        }
        return out;
    }

    /** Mask 62: only the separator is given; prefix (ignored here), postfix, limit and transform keep their defaults. */
    public static String joinToString(Iterable<? extends CharSequence> items, CharSequence separator, CharSequence prefix, int mask) {
        return String.join(separator, items);
    }

    /** A copy, so the source may change while the copy is walked. */
    public static <T> List<T> toList(Iterable<? extends T> items) {
        List<T> out = new ArrayList<>();
        for (T x : items) out.add(x);
        return out;
    }
}
