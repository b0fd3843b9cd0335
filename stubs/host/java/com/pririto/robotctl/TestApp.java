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
        super.onCreate();
    }
}
