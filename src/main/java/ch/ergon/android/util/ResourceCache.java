/*
 * Keeps the application context of the given context and an empty hash map from any object key to
 * an integer.
 */
package ch.ergon.android.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ResourceCache {

    private final Context context;
    private final Map<Object, Integer> cache;

    public ResourceCache(Context context) {
        this.context = context.getApplicationContext();
        cache = new HashMap<>();
    }

}
