/*
 * Holds string constants naming two custom permissions, for code that checks or requests them.
 */
package me.jiji;

public final class Manifest
{
    public static final class permission
    {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";

        public static final String GetuiService = "getui.permission.GetuiService";
    }
}
