package functions;

/** A one-argument function (Kotlin's Function1) as FileManager uses it: send(message) and sort keys. */
@FunctionalInterface
public interface ValueFunction {
    Object invoke(Object x);
}
