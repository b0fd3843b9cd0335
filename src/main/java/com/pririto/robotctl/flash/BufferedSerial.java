package com.pririto.robotctl.flash;

import java.io.IOException;

/**
 * Push-back buffering over a {@link SerialIo}: when the caller asks for fewer
 * bytes than arrived in one read, the remainder is served from memory on
 * the next read instead of being dropped.
 */
public final class BufferedSerial implements SerialIo {
    private final SerialIo raw;
    private final byte[] scratch = new byte[64];
    private final byte[] fifo = new byte[4096];
    private int head, count;

    public BufferedSerial(SerialIo raw) { this.raw = raw; }

    @Override public void write(byte[] data) throws IOException { raw.write(data); }

    @Override public void setDtrRts(boolean on) throws IOException {
        raw.setDtrRts(on);
    }

    @Override
    public int read(byte[] buf, int timeoutMs) throws IOException {
        if (count == 0) {
            int got = raw.read(scratch, timeoutMs);
            for (int i = 0; i < got && count < fifo.length; i++) {
                fifo[(head + count) % fifo.length] = scratch[i];
                count++;
            }
        }
        int n = Math.min(buf.length, count);
        for (int i = 0; i < n; i++) {
            buf[i] = fifo[head];
            head = (head + 1) % fifo.length;
            count--;
        }
        return n;
    }

    /** Bytes currently held in the push-back buffer. */
    public int buffered() { return count; }
}
