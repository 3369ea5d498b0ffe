package com.ixlelix.lagunellakharismaoffline;

public final class EqualsUtil {

    private EqualsUtil() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        // Either side may be null; when a is not null, a's own equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
