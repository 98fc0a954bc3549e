package ch.ergon.android.util;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

public final class ExceptionUtils {

    private static final com.google.common.base.Splitter dotSplitter = Splitter.on('.');

    /**
     * Finds the first Throwable in causal chain (known as "Throwables.getCausalChain()") having the expected type.
     *
     * @param throwable    the Throwable to search in
     * @param expectedType the type of the Throwable to search for
     * @param <C>          the type of the Throwable to search for
     * @return the resulting Throwable if found, otherwise null
     */
    @SuppressWarnings("unchecked")
    public static <C extends Throwable> C findCause(Throwable throwable, Class<C> expectedType) {
        // Checks the given throwable itself first, then each getCause() in turn. A null input
        // returns null.
        Throwable currentThrowable = throwable;
        while (currentThrowable != null && !expectedType.isInstance(currentThrowable)) {
            currentThrowable = currentThrowable.getCause();
        }
        // The unchecked cast holds because the value either passed isInstance or is null.
        return (C) currentThrowable;
    }

    public static String describeRootCause(Exception e) {
        Throwable rootCause = Throwables.getRootCause(e);
        StackTraceElement[] stackTrace = rootCause.getStackTrace();
        // A root cause can have an empty stack trace. In that case "?" placeholders stand in for
        // class and method.
        StackTraceElement lastStackElem = (stackTrace != null && stackTrace.length > 0) ? stackTrace[0] : new StackTraceElement("?", "?", "?", -1);
        // Keeps only the last dotted segment, so "a.b.C" becomes "C" and "a.b.Outer$Inner" becomes
        // "Outer$Inner".
        String clsName = Iterables.getLast(dotSplitter.split(lastStackElem.getClassName()), "?");
        // Example result: IOException: "boom" in C.read().
        return String.format("%s: \"%s\" in %s.%s()", rootCause.getClass().getSimpleName(), rootCause.getMessage(), clsName, lastStackElem.getMethodName());
    }
}
