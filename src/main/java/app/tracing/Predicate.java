package app.tracing;

/**
 * A single-method interface, so it can be supplied as a lambda wherever a test on T is needed.
 */
public interface Predicate<T>
{
    /**
     * Applies this predicate to the given argument.
     *
     * @param t
     *         the input argument
     *
     * @return {@code true} if the input argument matches the predicate,
     *         otherwise {@code false}
     */
    boolean test(T t);
}
