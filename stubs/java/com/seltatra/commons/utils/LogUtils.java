// Stand-in for the maker's common library: log tags.
package com.seltatra.commons.utils;

public class LogUtils {
    /** The class's simple name, cut to the 23 characters older Android allows in a tag. */
    public static String makeTag(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }
}
