package app.tracing;

/**
 * Simple static methods to be called at the start of your own methods to verify
 * correct arguments and state.
 */
public abstract class Preconditions
{
    public static void checkState(boolean expression, Object errorMessage)
    {
        if (!expression)
        {
            // The message object is converted with String.valueOf, so a null message yields the
            // text "null" rather than a second exception.
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
