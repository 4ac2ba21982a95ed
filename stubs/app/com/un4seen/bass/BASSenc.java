/*
 * Stand-in for the BASSenc add-on of the BASS audio library (native, not served by any registry).
 * No codec is run: an encoder creates the named file, writes the channel's data into it as it
 * arrives and closes it when stopped or when its channel is freed.
 */
package com.un4seen.bass;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASSenc {
    public static final int BASS_ENCODE_AUTOFREE = 0x40000;

    private static final Map<Integer, Encoder> ENCODERS = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();

    static class Encoder {
        final int handle;
        final BASS.Channel channel;
        final FileOutputStream out;

        Encoder(BASS.Channel channel, FileOutputStream out) {
            this.handle = HANDLES.incrementAndGet();
            this.channel = channel;
            this.out = out;
        }

        synchronized void write(byte[] data, int size) {
            try {
                out.write(data, 0, size);
            } catch (IOException ignored) {
                // a closed encoder takes no more data
            }
        }

        synchronized void close() {
            ENCODERS.remove(handle);
            channel.encoders.remove(this);
            try {
                out.close();
            } catch (IOException ignored) {
                // nothing left to write
            }
        }
    }

    /** The StartFile call of every format: 0 when the channel is unknown or the file can't be made. */
    static int startFile(int handle, String file) {
        BASS.Channel channel = BASS.channel(handle);
        if (channel == null) return 0;
        try {
            Encoder encoder = new Encoder(channel, new FileOutputStream(file));
            ENCODERS.put(encoder.handle, encoder);
            channel.encoders.add(encoder);
            return encoder.handle;
        } catch (IOException e) {
            return 0;
        }
    }

    public static boolean BASS_Encode_Stop(int handle) {
        Encoder encoder = ENCODERS.get(handle);
        if (encoder == null) return false;
        encoder.close();
        return true;
    }
}
