/*
 * Creates the shared store, robot session and clip player once at process start and exposes them
 * statically; the store's profile configures the session, and the player is built on that session.
 */
package com.pririto.robotctl;

import android.app.Application;

import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.flavor.FlavorGates;
import com.pririto.robotctl.motion.ClipPlayer;
import com.pririto.robotctl.news.NewsStore;
import com.pririto.robotctl.news.NewsWorker;
import com.pririto.robotctl.store.JsonStore;

public class App extends Application {
    private static App instance;
    private JsonStore store;
    private RobotSession session;
    private ClipPlayer player;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        store = new JsonStore(this);
        session = new RobotSession(this, store.profile());
        player = new ClipPlayer(session);
        // Session and player reference each other, so the player is attached only after both
        // exist.
        session.setPlayer(player);
        NewsStore.ensureChannel(this);
        NewsWorker.schedule(this);
        FlavorGates.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App get() { return instance; }
    public JsonStore store() { return store; }
    public RobotSession session() { return session; }
    public ClipPlayer player() { return player; }
}
