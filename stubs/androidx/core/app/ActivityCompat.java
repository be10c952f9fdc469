// Stand-in for androidx.core's ActivityCompat (not served as a jar here): hands on to Context.
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
