package com.beldetia.utils;

public class ReflectUtil {
    /**
     * Returns the value of a static field.
     */
    public static Object getField(String className, String fieldName) throws Exception {
        return Class.forName(className).getField(fieldName).get(null);
    }
}
