package comparators;

import functions.ValueFunction;

/** Kotlin's compareBy(vararg selectors): the first selector whose keys differ decides; null keys first. */
public final class MultiComparator implements java.util.Comparator<Object> {
    private final ValueFunction[] selectors;

    public MultiComparator(ValueFunction[] selectors) {
        this.selectors = selectors;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        for (ValueFunction selector : selectors) {
            Comparable<Object> x = (Comparable<Object>) selector.invoke(a);
            Comparable<Object> y = (Comparable<Object>) selector.invoke(b);
            int diff = x == y ? 0 : x == null ? -1 : y == null ? 1 : x.compareTo(y);
            if (diff != 0) return diff;
        }
        return 0;
    }
}
