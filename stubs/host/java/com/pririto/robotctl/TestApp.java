// Stand-in for the device's start-up: Robolectric runs no androidx.startup provider, so this Application,
// which Robolectric picks up in place of App, initialises WorkManager (synchronously) before App.onCreate.
package com.pririto.robotctl;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

public class TestApp extends App {
    @Override public void onCreate() {
        Configuration cfg = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        // Robolectric gives each test a new data dir but keeps library statics: forget FileProvider's roots.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
