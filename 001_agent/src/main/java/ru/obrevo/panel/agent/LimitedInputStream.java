/*
 * Caps reads from a wrapped stream at a byte budget, reporting end of stream once it is spent.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {
    private final InputStream source;
    private long remaining;

    LimitedInputStream(InputStream source, long remaining) {
        this.source = source;
        this.remaining = remaining;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) return -1;
        int value = source.read();
        if (value >= 0) remaining--;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) return -1;
        // The request is capped to the budget: asking for 100 bytes with 10 left reads at most 10.
        int read = source.read(buffer, offset, (int) Math.min(length, remaining));
        if (read > 0) remaining -= read;
        return read;
    }
}
