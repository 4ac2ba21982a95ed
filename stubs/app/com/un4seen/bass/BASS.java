/*
 * Stand-in for the BASS audio library, whose native code no registry serves. It has only the
 * members BassPlayerService calls and no sound device: URL streams are fetched for real over HTTP
 * (ICY metadata included) and handed to the DOWNLOADPROC, files are opened for real, and a playing
 * channel's position advances with time at the stream's byte rate. Nothing is decoded or heard.
 */
package com.un4seen.bass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_ATTRIB_FREQ = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_BITRATE = 12;

    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;

    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_TAG_META = 5;

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int ctype;
    }

    public static class FloatValue {
        public float value;
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /** The channel types that BassPlayerService maps back to file extensions. */
    private static final Map<String, Integer> TYPES = Map.of("mp3", 0x10005, "mpeg", 0x10005, "aac", 0x10b00,
            "aacp", 0x10b00, "ogg", 0x10002, "oga", 0x10901, "opus", 0x11200, "flac", 0x10900, "mp4", 0x10b01,
            "wav", 0x40000);

    private static final Map<Integer, Integer> CONFIG = new ConcurrentHashMap<>();
    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static volatile int error = BASS_OK;

    static class Sync {
        final int handle = HANDLES.incrementAndGet(), type;
        final SYNCPROC proc;
        final Object user;

        Sync(int type, SYNCPROC proc, Object user) {
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    static class Channel {
        final int handle = HANDLES.incrementAndGet();
        int ctype, freq, chans;
        float bitrate;
        long length = -1;                     // bytes of a file, -1 for a live stream
        volatile long downloaded;
        volatile boolean connected, ended;
        volatile String meta;
        HttpURLConnection connection;
        long basePosition, playStart;
        boolean playing;
        float volume = 1;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        final List<BASSenc.Encoder> encoders = new CopyOnWriteArrayList<>();

        long byteRate() {
            return (long) ((bitrate > 0 ? bitrate : 128) * 125);
        }

        synchronized long position() {
            long position = basePosition;
            if (playing) {
                position += (System.nanoTime() / 1000000 - playStart) * byteRate() / 1000;
            }
            long limit = length >= 0 ? length : downloaded;
            return Math.min(position, limit);
        }

        synchronized void moveTo(long position) {
            basePosition = position;
            playStart = System.nanoTime() / 1000000;
        }

        synchronized void setPlaying(boolean play) {
            moveTo(position());
            playing = play;
        }

        void sync(int type) {
            for (Sync s : syncs) {
                if (s.type == type) s.proc.SYNCPROC(s.handle, handle, 0, s.user);
            }
        }

        /** Reads the frame header of MPEG audio, which says its bit rate, frequency and channels. */
        void readMpegHeader(byte[] data, int size) {
            for (int i = 0; i + 3 < size; i++) {
                if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xE6) != 0xE2) continue;
                int version = (data[i + 1] >> 3) & 3, rateIndex = (data[i + 2] >> 4) & 15, freqIndex = (data[i + 2] >> 2) & 3;
                if (rateIndex == 0 || rateIndex == 15 || freqIndex == 3 || version == 1) continue;
                int[] rates = version == 3 ? new int[]{32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                        : new int[]{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                if (bitrate == 0) bitrate = rates[rateIndex - 1];
                freq = new int[]{44100, 48000, 32000}[freqIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                chans = ((data[i + 3] >> 6) & 3) == 3 ? 1 : 2;
                return;
            }
        }
    }

    static Channel channel(int handle) {
        Channel c = CHANNELS.get(handle);
        error = c == null ? BASS_ERROR_HANDLE : BASS_OK;
        return c;
    }

    private static int typeOf(String name) {
        Integer type = TYPES.get(name.toLowerCase(Locale.ENGLISH));
        return type == null ? 0 : type;
    }

    /**
     * Always reports success and ignores the device, frequency and flags, and no output device is
     * opened; the real BASS_Init opens one and can fail, for example when already initialized.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    public static boolean BASS_Free() {
        for (Integer handle : CHANNELS.keySet()) {
            BASS_StreamFree(handle);
        }
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        CONFIG.put(option, value);
        return true;
    }

    /** Plugins are native libraries too: none can be loaded here. */
    public static int BASS_PluginLoad(String file, int flags) {
        error = BASS_ERROR_FILEOPEN;
        return 0;
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static int BASS_ErrorGetCode() {
        return error;
    }

    /**
     * offset and flags are ignored, and the format is taken from the Content-Type header rather
     * than from the stream's data as in the real library.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        Channel c = new Channel();
        InputStream in;
        try {
            c.connection = (HttpURLConnection) new URL(url).openConnection();
            c.connection.setConnectTimeout(CONFIG.getOrDefault(BASS_CONFIG_NET_TIMEOUT, 5000));
            c.connection.setReadTimeout(CONFIG.getOrDefault(BASS_CONFIG_NET_TIMEOUT, 5000));
            c.connection.setRequestProperty("Icy-MetaData", "1");
            in = c.connection.getInputStream();
        } catch (IOException e) {
            error = BASS_ERROR_FILEOPEN;
            return 0;
        }
        String type = String.valueOf(c.connection.getContentType());
        c.ctype = typeOf(type.substring(type.indexOf('/') + 1).split(";")[0].trim());
        c.bitrate = c.connection.getHeaderFieldInt("icy-br", 0);
        int metaInterval = c.connection.getHeaderFieldInt("icy-metaint", 0);
        c.connected = true;
        CHANNELS.put(c.handle, c);
        Thread download = new Thread(() -> download(c, in, metaInterval, proc, user), "BASS download " + c.handle);
        download.setDaemon(true);
        download.start();
        error = BASS_OK;
        return c.handle;
    }

    private static void download(Channel c, InputStream in, int metaInterval, DOWNLOADPROC proc, Object user) {
        byte[] data = new byte[metaInterval > 0 ? metaInterval : 8192];
        try (InputStream stream = in) {
            while (CHANNELS.containsKey(c.handle)) {
                int size = stream.readNBytes(data, 0, data.length);
                if (size <= 0) break;
                if (c.downloaded == 0) c.readMpegHeader(data, size);
                c.downloaded += size;
                proc.DOWNLOADPROC(ByteBuffer.wrap(data, 0, size), size, user);
                for (BASSenc.Encoder encoder : c.encoders) encoder.write(data, size);
                if (metaInterval > 0) {
                    int metaLength = stream.read() * 16;
                    if (metaLength < 0) break;
                    String meta = new String(stream.readNBytes(metaLength), StandardCharsets.ISO_8859_1).trim();
                    if (!meta.isEmpty() && !meta.equals(c.meta)) {
                        c.meta = meta;
                        c.sync(BASS_SYNC_META);
                    }
                }
            }
        } catch (IOException ignored) {
            // a freed channel's connection is closed under the reader
        }
        c.connected = false;
        if (CHANNELS.containsKey(c.handle)) {
            proc.DOWNLOADPROC(null, 0, user);
            c.ended = true;
            c.sync(BASS_SYNC_END);
        }
    }

    /**
     * offset, length and flags are ignored, and the format comes from the file's extension alone,
     * whereas the real library reads the file's contents, so any data behind a known extension
     * opens here.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        String name = f.getName();
        int type = typeOf(name.substring(name.lastIndexOf('.') + 1));
        if (!f.isFile() || type == 0) {
            error = f.isFile() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN;
            return 0;
        }
        Channel c = new Channel();
        c.ctype = type;
        c.length = f.length();
        c.downloaded = c.length;
        try (InputStream in = new FileInputStream(f)) {
            byte[] head = in.readNBytes(4096);
            c.readMpegHeader(head, head.length);
        } catch (IOException e) {
            error = BASS_ERROR_FILEOPEN;
            return 0;
        }
        CHANNELS.put(c.handle, c);
        error = BASS_OK;
        return c.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = CHANNELS.remove(handle);
        if (c == null) return false;
        c.setPlaying(false);
        if (c.connection != null) c.connection.disconnect();
        for (BASSenc.Encoder encoder : c.encoders) encoder.close();
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel c = channel(handle);
        if (c == null) return -1;
        long bufferSize = c.length >= 0 ? c.length
                : CONFIG.getOrDefault(BASS_CONFIG_NET_BUFFER, 5000) * c.byteRate() / 1000;
        switch (mode) {
            case BASS_FILEPOS_END:
                return bufferSize;
            case BASS_FILEPOS_BUFFER:
                return Math.min(c.downloaded - c.position(), bufferSize);
            case BASS_FILEPOS_CONNECTED:
                return c.connected ? 1 : 0;
            default:
                return -1;
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channel(handle);
        if (c == null) return 0;
        Sync sync = new Sync(type, proc, user);
        c.syncs.add(sync);
        return sync.handle;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channel(handle);
        if (c == null || c.ended) return false;
        c.setPlaying(true);
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = channel(handle);
        if (c == null) return false;
        c.setPlaying(false);
        return true;
    }

    /**
     * A file's end is noticed only when this is polled, which is also when BASS_SYNC_END fires;
     * the real library fires that sync from its own playback.
     */
    public static int BASS_ChannelIsActive(int handle) {
        Channel c = CHANNELS.get(handle);
        if (c == null || !c.playing || c.ended) return BASS_ACTIVE_STOPPED;
        long position = c.position();
        if (c.length >= 0 && position >= c.length) {
            c.setPlaying(false);
            c.ended = true;
            c.sync(BASS_SYNC_END);
            return BASS_ACTIVE_STOPPED;
        }
        return c.length < 0 && position >= c.downloaded ? BASS_ACTIVE_STALLED : BASS_ACTIVE_PLAYING;
    }

    /**
     * Only BASS_TAG_META is answered and other tag types give null, whereas the real library also
     * returns types such as the HTTP and ICY headers.
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channel(handle);
        return c == null || tags != BASS_TAG_META ? null : c.meta;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channel(handle);
        if (c == null) return false;
        info.ctype = c.ctype;
        info.freq = c.freq;
        info.chans = c.chans;
        return true;
    }

    public static boolean BASS_ChannelGetAttribute(int handle, int attribute, FloatValue value) {
        Channel c = channel(handle);
        if (c == null) return false;
        switch (attribute) {
            case BASS_ATTRIB_VOL:
                value.value = c.volume;
                return true;
            case BASS_ATTRIB_BITRATE:
                value.value = c.bitrate;
                return c.bitrate > 0;
            case BASS_ATTRIB_FREQ:
                value.value = c.freq;
                return c.freq > 0;
            default:
                return false;
        }
    }

    /**
     * Only volume can be set, and it changes nothing heard; the real library accepts many more
     * attributes.
     */
    public static boolean BASS_ChannelSetAttribute(int handle, int attribute, float value) {
        Channel c = channel(handle);
        if (c == null || attribute != BASS_ATTRIB_VOL) return false;
        c.volume = value;
        return true;
    }

    /**
     * The mode is ignored, and positions count stream bytes at the bit rate rather than the
     * decoded sample bytes the real BASS_POS_BYTE counts, so BASS_ChannelBytes2Seconds divides by
     * the bit rate as well.
     */
    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channel(handle);
        return c == null ? -1 : c.position();
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = channel(handle);
        return c == null ? -1 : c.length;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long position, int mode) {
        Channel c = channel(handle);
        if (c == null) return false;
        if (position < 0 || position > c.length) {
            error = BASS_ERROR_POSITION;
            return false;
        }
        c.moveTo(position);
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long position) {
        Channel c = channel(handle);
        return c == null ? -1 : (double) position / c.byteRate();
    }
}
