package com.pririto.robotctl.bt;

/**
 * Transport-agnostic byte link to the robot: one connected peer that accepts
 * outbound frames and emits text lines.
 *
 * <p>Implemented by {@link SppClient} (Bluetooth, HC-05) and {@link UsbLink}
 * (USB serial). {@link RobotSession} holds exactly one active link and
 * guards every callback against a stale (already-replaced) instance.</p>
 */
public interface Link {

    /**
     * Each callback passes the link itself, so a listener that swaps links can ignore events from
     * one it has already replaced.
     */
    interface Listener {
        /** Connection lifecycle changes. */
        void onState(Link link, BtState state, String message);
        /** One complete line of text (no newline). */
        void onLine(Link link, String line);
    }

    BtState state();
    boolean isConnected();
    /** Short human label of what we are talking to. */
    String name();
    /** Queue one outbound frame; false when the link is not up. */
    boolean send(byte[] frame);
    /** Frames waiting in the outbound queue. */
    int queuedFrames();
    /** Tear the link down deliberately. */
    void disconnect();
}
