package es.zensavia.transport.util;

/**
 * Stands in for the class that hides this library's strings from a reader. Every call passes an empty
 * key and gets it back unchanged: nothing here decodes a string or puts text in place of one.
 */
public final class g$DailyRollingFileAppender {

    private g$DailyRollingFileAppender() {
    }

    public static String K(final String hidden) {
        return hidden;
    }
}
