package com.mivorio.dev540689.app540152;

import java.util.Objects;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
