package es.zensavia.transport.util;

/**
 * Stands in for the class that hides this library's strings from a reader. Every call passes an empty
 * key and gets it back unchanged: nothing here decodes a string or puts text in place of one.
 */
public final class d$e {

    private d$e() {
    }

    public static String Z(final String hidden) {
        return hidden;
    }
}
