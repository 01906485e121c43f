package android.support.v4.content;

import android.content.Context;

/**
 * A small stand-in for the support library's ContextCompat permission check: asks the framework.
 */
public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
