/*
 * Converts between dp and pixels using the ratio densityDpi / DENSITY_DEFAULT (160). For example,
 * at 480 dpi, 10 dp becomes 30 px.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DpUtil {
    public static float toPixel(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float toDp(float px, Context context){
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
