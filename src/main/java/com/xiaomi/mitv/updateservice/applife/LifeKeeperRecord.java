/*
 * Persists whether the device is being kept awake by writing a new record under the key "record"
 * in the object store opened with the application context and 0.
 */
package com.xiaomi.mitv.updateservice.applife;

import cache.object.store.ObjectStore;
import cache.object.store.ObjectStores;
import com.xiaomi.mitv.updateservice.util.AppContext;

import java.io.Serializable;

public class LifeKeeperRecord implements Serializable {
    private boolean isKeeping = false;

    public static void saveKeeping(boolean keeping){
        ObjectStore store = ObjectStores.open(AppContext.getAppContext(), 0);
        LifeKeeperRecord record = new LifeKeeperRecord();
        record.isKeeping = keeping;
        store.put(record, "record");
    }
}
