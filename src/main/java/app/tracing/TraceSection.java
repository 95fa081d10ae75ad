package app.tracing;

import androidx.tracing.Trace;

/**
 * Helper class for working with Trace objects
 */
public final class TraceSection implements AutoCloseable
{
    /**
     * Write a trace message to indicate that a given section of code has begun. Must be followed
     * by a call to {@link #endSection()}
     * This will be visible in {@link Trace}
     * Trace messages can be nested.
     *
     * @param name
     *         The name of the code section to appear in the trace.
     */
    public static void beginSection(String name)
    {
        Trace.beginSection(truncateName(name));
    }

    /**
     * Writes trace message to indicate that a given section of code has begun. Must be
     * followed by a call to {@link #endAsyncSection(String, int)} using the same tag. Unlike
     * {@link #beginSection(String)} and {@link #endSection}, asynchronous events do not
     * need to be nested. The name and cookie used to begin an event must be used to end it.
     * This will be visible in {@link Trace}
     * See also:
     * {@link android.os.Trace#beginAsyncSection}
     *
     * @param name
     *         The name of the code section to appear in the trace.
     * @param cookie
     *         Unique identifier for distinguishing simultaneous events.
     */
    public static void beginAsyncSection(String name, int cookie)
    {
        // The async begin and end both truncate, so a long name still pairs with its own end call.
        Trace.beginAsyncSection(truncateName(name), cookie);
    }

    private static String truncateName(String name)
    {
        // Names of 124 characters or more are cut to their first 124 and given "...", so 200
        // characters become 127.
        if (name.length() >= 124) //Append 3 dots
        {
            // A name of exactly 124 characters still gets the dots, ending up 127 long.
            return name.substring(0, 124) + "...";
        }
        return name;
    }

    /**
     * Writes a trace message to indicate that a given section of code has ended. This call must
     * be preceded by a call to {@link #beginSection(String)}. If the inner-most
     * trace section has a different name or if there is no
     * previously-started section to finish, the trace is corrupted.
     */
    public static void endSection()
    {
        Trace.endSection();
    }

    /**
     * Writes trace message to indicate that a given section of code has ended. This call must
     * be preceded by a call to {@link #beginAsyncSection(String, int)} using the same
     * tag. If the specified tag does not match the previously started tag or if there is no
     * previously-started tag, the trace is corrupted.
     * See also:
     * {@link android.os.Trace#endAsyncSection}
     *
     * @param name
     *         The name of the code section to appear in the trace.
     * @param cookie
     *         Unique identifier for distinguishing simultaneous events.
     */
    public static void endAsyncSection(String name, int cookie)
    {
        Trace.endAsyncSection(truncateName(name), cookie);
    }

    /**
     * Construction opens the section at once; the object exists only to end it on close.
     */
    private TraceSection(String name)
    {
        beginSection(name);
    }

    /**
     * Example:
     * <pre class="prettyprint">
     * try (TraceSection t = TraceSection.begin("Section name"))
     * {
     * // Do code here
     * }
     * </pre>
     */
    public static TraceSection begin(String name)
    {
        // Meant for try-with-resources, so the section is ended even when the block throws.
        return new TraceSection(name);
    }

    @Override
    public void close()
    {
        // Ends the innermost open section, whichever name it carries, so sections must close in
        // nesting order.
        endSection();
    }
}
