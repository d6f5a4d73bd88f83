package functions;

/** A no-argument function (Kotlin's Function0) as FileManager uses it: the bytes still queued. */
@FunctionalInterface
public interface ValueSupplier {
    Object get();
}
