/*
 * Exposes one custom permission name as a nested static string constant.
 */
package com.evtetec.mirage_goo;

public final class Manifest {
    public static final class permission {
        /**
         * The value is this package's name followed by ".permission.C2D_MESSAGE".
         */
        public static final java.lang.String C2D_MESSAGE = "com.evtetec.mirage_goo.permission.C2D_MESSAGE";
    }
}
