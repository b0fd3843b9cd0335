package com.pririto.robotctl.flash;

import java.io.IOException;

/**
 * The sliver of serial capability the flash protocols need: write, blocking
 * read with a timeout, and DTR/RTS control.
 */
public interface SerialIo {
    /** Writes all bytes or throws. */
    void write(byte[] data) throws IOException;

    /**
     * Waits up to {@code timeoutMs} for data; returns the number of bytes
     * placed in {@code buf} (0 on timeout). Implementations should return
     * early as soon as real data was read, so handshakes stay fast.
     */
    int read(byte[] buf, int timeoutMs) throws IOException;

    /** Sets the DTR and RTS control lines together. */
    void setDtrRts(boolean on) throws IOException;
}
