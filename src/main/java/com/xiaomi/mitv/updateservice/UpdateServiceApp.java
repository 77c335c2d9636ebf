/*
 * Starts the update service when the process is created: registers the application with
 * AppContext, then starts the boot sequence.
 */
package com.xiaomi.mitv.updateservice;

import android.app.Application;

import com.xiaomi.mitv.updateservice.boot.BootSequence;
import com.xiaomi.mitv.updateservice.util.AppContext;

public class UpdateServiceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        BootSequence.start();
    }
}
