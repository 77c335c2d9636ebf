/*
 * Stand-in for the object cache library: keeps each value, serialized, in a file named by its key;
 * a later put under the same key replaces it.
 */
package cache.object.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class ObjectStore {
    private final File dir;

    ObjectStore(File dir) {
        this.dir = dir;
    }

    public void put(Object value, String key) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
