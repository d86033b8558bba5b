package candy.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so code can use them without R.
 */
public class LoadResourceUtil {
    private static final LoadResourceUtil INSTANCE = new LoadResourceUtil();

    public static LoadResourceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the resource of that type and name, or 0 when the app has none.
     */
    public int getResourceID(String type, String name, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getId(Context context, String name) {
        return getResourceID("id", name, context);
    }
}
