package tuples;

/** A pair with public fields, read as d.first and d.second. */
public final class Tuple {
    public final Object first;
    public final Object second;

    public Tuple(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
