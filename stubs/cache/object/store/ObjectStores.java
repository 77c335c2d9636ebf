/*
 * Stand-in for the object cache library: opens a store kept in the app's own files.
 */
package cache.object.store;

import android.content.Context;

import java.io.File;

public final class ObjectStores {
    public static ObjectStore open(Context context, int id) {
        return new ObjectStore(new File(context.getFilesDir(), "objectstore-" + id));
    }
}
