/*
 * Plays internet radio and local files through the BASS audio library inside an Android service.
 * It can also record the playing stream, either as the raw downloaded bytes or through a BASS
 * encoder. A play command starts a ConnectRunnable on its own thread to open the stream. The new
 * handle stays in the runnable's channel until bufferingTimer, running on the service handler,
 * finds enough buffered data, attaches sync callbacks, starts playback and moves the handle into
 * the service's channel field; playerTimer then polls that channel every 500 ms and sends state,
 * titles and file progress as local broadcasts. commandStop and the post-connect check both lock
 * the service object, so a slow connect cannot revive a stopped player.
 */
package com.evsaro.rdkmobile.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsaro.rdkmobile.Environment;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.ui.StatusbarPlayerNotification;
import com.evsaro.rdkmobile.ui.StopCondition;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_FLAC;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;
import com.un4seen.bass.BASSenc_OPUS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BassPlayerService extends Service {
    /**
     * Volume is a 0..100 percentage; setChannelVolume divides it by 100 to get the library's
     * 0.0..1.0 gain.
     */
    public static final int DEFAULT_VOLUME = 100;

    public static final int MIN_VOLUME = 0;
    public static final int MAX_VOLUME = 100;
    /**
     * Also serves as the 100 multiplier in the percent math for buffering, file progress and
     * seeking.
     */
    public static final int MAX_BUFFER_PERCENT = 100;

    /**
     * Action of every local broadcast this service sends; the extras are status, statusType and
     * noNotify.
     */
    public static final String ACTION_BROADCAST_STATUS = "com.evsaro.rdkmobile.service.BassPlayerService.broadcastStatus";

    /**
     * Outcome of a record attempt, returned by commandRecordStart and Recorder.start and turned
     * into a user message in commandRecordStart.
     */
    public enum RecordState {
        REC_SUCCESS,
        REC_BUSY,
        REC_PERMISSION_DENIED,
        REC_NOT_PLAYING,
        REC_INVALID_CHANNEL,
        REC_INVALID_HANDLE
    }


    /**
     * NO_NOTIFY sets the noNotify extra to true; doStopRecord with NO_NOTIFY skips its stop
     * broadcast entirely.
     */
    public enum BroadcastOptionType {
        NOTIFY,
        NO_NOTIFY
    }

    public enum RecorderState {
        STOPPED,
        RECORDING,
    }

    /**
     * ENCODER_NONE means raw recording: the bytes DownloadProc receives are written unchanged, so
     * this mode only works for URL streams.
     */
    public enum EncoderType {
        ENCODER_NONE,
        ENCODER_MP3,
        ENCODER_OGG,
        ENCODER_OPUS,
        ENCODER_FLAC
    }

    /**
     * CONNECTING while the connect thread opens the stream, BUFFERING until the fill threshold is
     * met or while stalled, then PLAYING or PAUSED as polled by playerTimer.
     */
    public enum PlayerState {
        STOPPED,
        CONNECTING,
        BUFFERING,
        PLAYING,
        PAUSED
    }

    public enum PlayerKind {
        RADIO,
        FILE
    }

    /**
     * Holds the destination and settings of one recording; commandRecordStart fills them before
     * calling start, and stop ends whichever mode was started. The same object is the user object
     * of URL streams and the lock DownloadProc holds while writing.
     */
    public class Recorder {
        private String path;            // Kayıt Dizini
        private String fileName;        // Dosya Adı
        private String extension;       // Dosya Uzantısı
        /**
         * Open only during raw recording; DownloadProc writes into it and stop closes it.
         */
        public RandomAccessFile file;   // Klasik Dosya Handle'ı

        /**
         * Encoder handle from the StartFile calls; zero means no encoder is running.
         */
        private int handle;             // BASSLib Encode Handle
        private int outBitRate;         // Dönüşüm Bit Değeri
        private int outSampleRate;      // Dönüşüm SampleRate Değeri

        private EncoderType encoderType;

        /**
         * These defaults are placeholders; commandRecordStart overwrites the path, name,
         * extension, rates and encoder type before each start.
         */
        private Recorder() {
            path = getApplicationInfo().dataDir;
            fileName = "Radyo";
            extension = "mp3";
            file = null;

            handle = 0;

            outBitRate = 128;
            outSampleRate = 44100;

            encoderType = EncoderType.ENCODER_NONE;
        }

        /**
         * Example: path /storage/Music, name Radyo and extension mp3 give
         * /storage/Music/Radyo.mp3.
         */
        private String getFullName() {
            return String.format("%s/%s.%s", path, fileName, extension);
        }

        private String getFileName() {
            return String.format("%s.%s", fileName, extension);
        }

        /**
         * Raw mode only opens the target file here; the writing happens in DownloadProc as blocks
         * arrive. A FileNotFoundException, which covers a missing directory or no write access, is
         * reported as REC_PERMISSION_DENIED.
         */
        private RecordState startAsDefault() {
            try {
                file = new RandomAccessFile(getFullName(), "rw");
            } catch(FileNotFoundException e) {
                file = null;
                return RecordState.REC_PERMISSION_DENIED;
            }

            return RecordState.REC_SUCCESS;
        }

        private RecordState startAsOgg() {
            // With the defaults this gives --bitrate 128 --resample 44100; Locale.ENGLISH keeps
            // the digits ASCII whatever the device locale.
            String outOptions = String.format(Locale.ENGLISH,"--bitrate %d --resample %d", outBitRate, outSampleRate);

            // BASS_ENCODE_AUTOFREE makes the library free the encoder when its source channel is
            // freed, so freeing the stream also ends the file.
            handle = BASSenc_OGG.BASS_Encode_OGG_StartFile(channel, outOptions, BASSenc.BASS_ENCODE_AUTOFREE, getFullName());

            if (handle == 0) {
                return RecordState.REC_INVALID_HANDLE;
            }

            return RecordState.REC_SUCCESS;
        }

        private RecordState startAsOpus() {
            // Only a bitrate is passed for Opus, so the sample rate setting has no effect in this
            // mode.
            String outOptions = String.format(Locale.ENGLISH,"--bitrate %d", outBitRate);

            handle = BASSenc_OPUS.BASS_Encode_OPUS_StartFile(channel, outOptions, BASSenc.BASS_ENCODE_AUTOFREE, getFullName());

            if (handle == 0) {
                return RecordState.REC_INVALID_HANDLE;
            }

            return RecordState.REC_SUCCESS;
        }

        private RecordState startAsMp3() {
            // Example with defaults: -b 128 --resample 44100.
            String outOptions = String.format(Locale.ENGLISH,"-b %d --resample %d", outBitRate, outSampleRate);

            handle = BASSenc_MP3.BASS_Encode_MP3_StartFile(channel, outOptions, BASSenc.BASS_ENCODE_AUTOFREE, getFullName());

            if (handle == 0) {
                return RecordState.REC_INVALID_HANDLE;
            }

            return RecordState.REC_SUCCESS;
        }

        private RecordState startAsFlac() {
            // FLAC gets no options, so neither the bitrate nor the sample rate setting applies.
            handle = BASSenc_FLAC.BASS_Encode_FLAC_StartFile(channel, null, BASSenc.BASS_ENCODE_AUTOFREE, getFullName());

            if (handle == 0) {
                return RecordState.REC_INVALID_HANDLE;
            }

            return RecordState.REC_SUCCESS;
        }

        /**
         * Checks that nothing is recording and that a usable channel exists, then runs the mode
         * chosen by encoderType. RECORDING is set only on REC_SUCCESS. It reads the service's
         * channel, so it only succeeds after bufferingTimer has handed the stream over.
         */
        private RecordState start() {
            RecordState result;

            if (recorderState != RecorderState.STOPPED) {
                return RecordState.REC_BUSY;
            }

            // Raw bytes come only from a URL stream's download, so a file is recorded only through an
            // encoder.
            if (channel == 0 || (encoderType == EncoderType.ENCODER_NONE && playerKind == PlayerKind.FILE)) {
                return RecordState.REC_INVALID_CHANNEL;
            }

            // ENCODER_NONE, the only value not listed, falls to raw file recording.
            switch (encoderType) {
                case ENCODER_MP3:
                    result = startAsMp3();
                    break;
                case ENCODER_OGG:
                    result = startAsOgg();
                    break;
                case ENCODER_OPUS:
                    result = startAsOpus();
                    break;
                case ENCODER_FLAC:
                    result = startAsFlac();
                    break;
                default:
                    result = startAsDefault();
            }

            if (result == RecordState.REC_SUCCESS) {
                recorderState = RecorderState.RECORDING;
            } else {
                recorderState = RecorderState.STOPPED;
            }

            return result;
        }

        /**
         * Synchronized on the recorder, the same lock DownloadProc holds while writing, so the
         * file is not closed in the middle of a write. Calling it while STOPPED does nothing.
         */
        private synchronized void stop() {
            if (recorderState == RecorderState.STOPPED) {
                return;
            }

            // Encoded recordings are ended through the library handle. Raw recordings are ended by
            // closing the file that DownloadProc writes to.
            if (encoderType != EncoderType.ENCODER_NONE) {
                if (handle != 0) {
                    BASSenc.BASS_Encode_Stop(handle);
                }

                // Cleared even when it was already zero, so the next start begins with no stale
                // handle.
                handle = 0;
            } else {
                try {
                    file.close();
                    file=null;
                } catch (IOException e) {
                    file = null;
                    recorderState = RecorderState.STOPPED;
                }
            }

            recorderState = RecorderState.STOPPED;
        }
    }

    /**
     * Returned from onBind so clients bound in the same process can call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BassPlayerService getService() {
            return BassPlayerService.this;
        }
    }

    /**
     * Shared by Recorder, DownloadProc and the command methods; only Recorder.start and
     * Recorder.stop change it.
     */
    public RecorderState recorderState = RecorderState.STOPPED;
    LocalBroadcastManager localBroadcastManager = null;

    /**
     * Created on the thread that constructs the service, the main thread for an Android service,
     * so both timers run there even when ConnectRunnable posts from its worker thread.
     */
    Handler handler = new Handler();
    ConnectThread thread = null;
    /**
     * The latest connect request. Its channel holds a stream that is opened but not yet playing,
     * and bufferingTimer, commandStop and the connect itself compare against this reference.
     */
    ConnectRunnable runnable = null;

    /**
     * Handle of the stream that is playing or paused; zero means none. Only bufferingTimer sets
     * it, and doStopChannel or a failed play clears it.
     */
    int channel = 0;
    public Recorder recorder = null;

    /**
     * Display name of the file being played, without its directory; getCurrentFileName returns the
     * full path instead.
     */
    public String currentFileName = "";
    Radio currentRadio = null;
    public PlayerState playerState = PlayerState.STOPPED;
    public PlayerKind playerKind = PlayerKind.RADIO;

    /**
     * Last BASS_ChannelIsActive result seen by playerTimer, so STOPPED and PAUSED are reported
     * once per transition, not on every poll.
     */
    int prevActive = 0;

    public boolean canBroadcast = false;
    EncoderType encoderType = EncoderType.ENCODER_NONE;
    /**
     * Buffer fill in percent that bufferingTimer waits for before starting a URL stream.
     */
    int playBufferPercent = 50;
    int volume = DEFAULT_VOLUME;
    boolean mute = false;

    /**
     * Snapshot of a radio stream's details taken when it starts playing; clean resets every field
     * to zero or an empty string.
     */
    public static class ChannelInfo {
        int channel;
        String title;
        String bitrate;
        String frequency;
        String stream;

        private ChannelInfo() {
            clean();
        }

        private void update(int channel, String bitrate, String frequency, String stream, String title) {
            this.channel = channel;
            this.bitrate = bitrate;
            this.frequency = frequency;
            this.stream = stream;
            this.title = title;
        }

        private void clean() {
            channel = 0;
            bitrate = "";
            frequency = "";
            stream = "";
            title = "";
        }
    }

    ChannelInfo channelInfo = new ChannelInfo();

    /**
     * Set by BASSInitialize; BASSFinalize frees the library only when it is true.
     */
    public boolean BASSInitialized = false;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Returns the path given to the latest play request. It is empty when no request exists yet,
     * and null when the latest request was for a radio, because that runnable's filename is null.
     */
    public String getCurrentFileName() {
        String result = "";

        if (runnable != null) {
            result = runnable.filename;
        }

        return result;
    }

    /**
     * Any state other than STOPPED counts, so connecting, buffering and paused all report true.
     */
    public boolean isPlaying() {
        return (playerState != PlayerState.STOPPED);
    }

    public boolean isRecording() {
        return (recorderState != RecorderState.STOPPED);
    }

    /**
     * Example: volume 75 becomes a gain of 0.75. A zero channel is skipped, so volume can be set
     * before any stream exists.
     */
    private void setChannelVolume(int channel, int volume) {
        if (channel != 0) {
            BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, volume/100.0f);
        }
    }

    /**
     * Stores the level clamped to 0..100, so 150 becomes 100 and -5 becomes 0, and applies it at
     * once unless muted. While muted, the level is kept for when mute ends.
     */
    public void setVolume(int volume) {
        Log.i("SET VOLUME", "VOLUME: " + volume);

        this.volume = volume;

        if (this.volume < MIN_VOLUME) {
            this.volume = MIN_VOLUME;
        }

        if (this.volume > MAX_VOLUME) {
            this.volume = MAX_VOLUME;
        }

        if (!mute) {
            setChannelVolume(channel, this.volume);
        }
    }

    /**
     * Reapplies mute or the stored level to the current channel; bufferingTimer calls it right
     * before play so a new stream starts at the right level.
     */
    public void updateVolume() {
        if (mute) {
            setChannelVolume(channel, 0);
        } else {
            setChannelVolume(channel, volume);
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;

        updateVolume();
    }

    /**
     * commandRecordStart refuses to record without this write permission.
     */
    boolean checkStoragePermission() {
        int permission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Sends the status with type TITLE.
     */
    void broadcastStatus(String status) {
        broadcastStatus(status, BroadcastOptionType.NOTIFY);
    }

    /**
     * The broadcast manager is fetched lazily on first use and then reused.
     */
    void broadcastStatus(String status, BroadcastOptionType notify) {
        if (canBroadcast) {
            return;
        }

        Intent intent = new Intent(ACTION_BROADCAST_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("statusType", BroadcastType.TITLE);
        intent.putExtra("noNotify", (notify == BroadcastOptionType.NO_NOTIFY));

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    void broadcastStatus(String status, BroadcastType type) {
        broadcastStatus(status, type, BroadcastOptionType.NOTIFY);
    }

    void broadcastStatus(String status, BroadcastType type, BroadcastOptionType notify) {
        if (canBroadcast) {
            return;
        }

        Intent intent = new Intent(ACTION_BROADCAST_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("statusType", type);
        intent.putExtra("noNotify", (notify == BroadcastOptionType.NO_NOTIFY));

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends nothing when the title is empty, so the previous status stays in place.
     */
    void broadcastChannelTitle(int channel) {
        String meta = getChannelTitle(channel);
        if (meta.length() != 0) {
            broadcastStatus(meta);
        }
    }

    /**
     * Replaces characters not allowed in file names with underscores; for example, AC/DC: Live
     * becomes AC_DC_ Live.
     */
    String getNormalizedName(String name) {
        return name.replaceAll("[|?*\\\\<>:+/\"\\[\\]]", "_");
    }

    /**
     * Uses the title without the extended details, so bitrate and format text does not end up in a
     * recording's name.
     */
    String getNormalizedChannelTitle(int channel) {
        String title = getChannelTitle(channel, false);

        if (title.length() != 0) {
            title = getNormalizedName(title);
        }

        return title;
    }

    /**
     * Broadcasts only when no stream is current or ch is the current one, so timers and callbacks
     * of a replaced stream cannot overwrite the status. With channel 0 during a connect, every
     * update passes.
     */
    void updateStatusTitle(int ch, String status, BroadcastType type) {
        if (channel == 0 || ch == channel) {
            broadcastStatus(status, type, BroadcastOptionType.NOTIFY);
        }
    }

    public Radio getCurrentRadio() { return currentRadio; }

    public void setCurrentRadio(Radio radio) {
        currentRadio = radio;
    }


    /**
     * Maps the channel's BASS type code to a file extension; unknown types or a failed info call
     * give an empty string.
     */
    private String channelTypeToExtension(int ch) {
        String result = "";

        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();

        // BASS channel type codes
        if (BASS.BASS_ChannelGetInfo(ch, info)) {
            switch (info.ctype) {
                case 0x10b00:
                    result = "aac";
                    break;
                case 0x10900:
                    result = "flac";
                    break;
                case 0x10901:
                    result = "oga";
                    break;
                case 0x10006:
                    result = "iff";
                    break;
                case 0x10005:
                    result = "mp3";
                    break;
                case 0x10b01:
                    result = "mp4";
                    break;
                case 0x10002:
                    result = "ogg";
                    break;
                case 0x11200:
                    result = "opus";
                    break;
                case 0x40000:
                    result = "wav";
                    break;
            }
        }

        return result;
    }

    /**
     * Encoded recordings use the encoder's format. Raw recordings take the stream's own extension
     * because the bytes are saved unchanged.
     */
    private String getExtensionByEncoder(EncoderType encoderType) {
        String result;

        switch (encoderType) {
            case ENCODER_MP3:
                result = "mp3";
                break;
            case ENCODER_OGG:
                result = "ogg";
                break;
            case ENCODER_OPUS:
                result = "opus";
                break;
            case ENCODER_FLAC:
                result = "flac";
                break;
            default:
                result = channelTypeToExtension(channel);
        }

        return result;
    }

    /**
     * Reports buffering while a playing stream is stalled. The percent is buffered bytes over the
     * stream end position; for example, 20000 of 80000 gives 25.
     */
    public void bufferingProgress(int ch) {
        if (ch == 0) {
            return;
        }

        int progressLength = (int)BASS.BASS_StreamGetFilePosition(ch, BASS.BASS_FILEPOS_BUFFER);

        if (progressLength < 0) {
            Log.i("BUFFERING", "PROGRESS < 0");

            return;
        }

        int streamLength = (int)BASS.BASS_StreamGetFilePosition(ch, BASS.BASS_FILEPOS_END);
        int bufferPercent = (progressLength * MAX_BUFFER_PERCENT) / streamLength;


        // A status goes out only when the fill is at or below playBufferPercent and the stream is
        // still connected; otherwise the value is only logged.
        if (bufferPercent > playBufferPercent || BASS.BASS_StreamGetFilePosition(ch, BASS.BASS_FILEPOS_CONNECTED) == 0) {
            Log.i("BUFFERING", "BUFFER: " + bufferPercent);
        } else {
            Log.i("BUFFERING", "BUFFER: " + bufferPercent);

            String bufferStatus = String.format(getString(R.string.service_buffering), bufferPercent);
            broadcastStatus(bufferStatus, BroadcastType.BUFFERING);
        }
    }

    /**
     * Detects the Latin-1 characters Ð ð Ý ý Þ þ, which appear when text encoded as ISO-8859-9 has
     * been decoded as Latin-1.
     */
    static public boolean isAnsiTurkish(String str) {
        char[] trSpecials = { 'Ð', 'ð', 'ý', 'Ý', 'Þ', 'þ'};
        String regex = "[" + new String(trSpecials) + "]";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);

        return matcher.find();
    }

    /**
     * When such characters appear, the string is turned back into its Latin-1 bytes and decoded as
     * ISO-8859-9, where the same byte values are Ğ ğ İ ı Ş ş. Null or empty input gives an empty
     * string, and the result is trimmed.
     */
    public String utf8EncodeTurkish(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }

        try {
            if (isAnsiTurkish(value)) {
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                value = new String(bytes, "iso-8859-9");

                Log.i("ANSI", "TRUE");
            }
        } catch (UnsupportedEncodingException ignored) {
        }

        return value.trim();
    }

    /**
     * Reads the ICY metadata and takes the text between StreamTitle=' and the next ';. For
     * example, StreamTitle='Artist - Song'; gives Artist - Song. No metadata or no marker gives an
     * empty string.
     */
    public String getStreamTitle(int channel) {
        String meta;
        String title = "";

        meta = (String) BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META);

        if (meta != null) {
            Log.i("META", meta);

            int start = meta.indexOf("StreamTitle='");

            if (start >= 0) {
                // Skips the 13 characters of the StreamTitle=' marker.
                start += 13;
                int end = meta.indexOf("';", start);

                if (end >= 0) {
                    title = meta.substring(start, end);
                    Log.i("TITLE", title);
                }
            }
        }

        return title.trim();
    }

    /**
     * Appends the stream details to the file name when the showExtendedInfo setting is on; an
     * empty name is returned unchanged.
     */
    public String getFileChannelTitle(String fileName, int channel) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showExtended = preferences.getBoolean("showExtendedInfo", false);

        if (!fileName.isEmpty() && showExtended) {
            fileName = fileName + " - " + getChannelTitleInfo(channel);
        }

        return fileName;
    }

    /**
     * Reads the showExtendedInfo setting on every call, then delegates.
     */
    public String getChannelTitle(int channel) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showExtended = preferences.getBoolean("showExtendedInfo", false);

        return getChannelTitle(channel, showExtended);
    }

    /**
     * Builds "radio name - stream title", or just the radio name when the stream has no title, or
     * just the title when no radio is set. A zero channel gives an empty result, and details are
     * added only to a non-empty title. Example: Station A with title Song gives Station A - Song.
     */
    public String getChannelTitle(int channel, boolean showExtended) {
        String meta = "";

        if (channel != 0) {
            meta = getStreamTitle(channel);

            if (meta.length() != 0) {
                meta = meta.trim();
                meta = utf8EncodeTurkish(meta);

                if (currentRadio != null) {
                    meta = currentRadio.name + " - " + meta;
                }
            } else if (currentRadio != null) {
                meta = currentRadio.name;
            }
        }

        if (!meta.isEmpty() && showExtended) {
            meta = meta + " - " + getChannelTitleInfo(channel);
        }

        return meta;
    }

    /**
     * Example output: [128 Kb/s @ 44 KHz ~ MP3, Stereo].
     */
    public String getChannelTitleInfo(int channel) {
        String outText = "[%s @ %s ~ %s, %s]";

        return String.format(Locale.ENGLISH, outText, getChannelBitrate(channel), getChannelFrequency(channel), getChannelStream(channel), getChannelKind(channel));
    }

    /**
     * Falls back to 0 Kb/s when the channel is zero or the attribute cannot be read.
     */
    public String getChannelBitrate(int channel) {
        BASS.FloatValue value = new BASS.FloatValue();

        value.value = 0f;

        String outBitRate = String.format(Locale.ENGLISH, "%.0f Kb/s", value.value);

        if (channel != 0 && BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_BITRATE, value)) {
            outBitRate = String.format(Locale.ENGLISH, "%.0f Kb/s", value.value);
        }

        return outBitRate;
    }

    /**
     * Hertz are divided by 1000 and printed without decimals, so 44100 shows as 44 KHz and 48000
     * as 48 KHz. An unreadable value gives 0 KHz.
     */
    String getChannelFrequency(int channel) {
        BASS.FloatValue value = new BASS.FloatValue();

        value.value = 0f;

        String freqString = String.format(Locale.ENGLISH, "%.0f KHz", value.value);

        if (channel != 0 && BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_FREQ, value)) {
            freqString = String.format(Locale.ENGLISH, "%.0f KHz", value.value / 1000);
        }

        return freqString;
    }

    /**
     * Two channels give Stereo; any other count, or a failed info call, gives Mono.
     */
    String getChannelKind(int channel) {

        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();

        if (BASS.BASS_ChannelGetInfo(channel, info) && info.chans == 2) {
            return "Stereo";
        } else {
            return "Mono";
        }
    }

    /**
     * Upper-cased extension such as MP3; empty for unknown types.
     */
    String getChannelStream(int channel) {
        return channelTypeToExtension(channel).toUpperCase();
    }

    /**
     * Splits whole seconds into hh:mm:ss; for example, 3725 gives 01:02:05. Hours are not capped
     * at 24.
     */
    String formatTimeText(long value) {
        long hours = (value / 3600);
        long minutes = (value % 3600) / 60;
        long seconds = value % 60;

        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Only files have a known length, so a radio always gets the zero text. Both positions are
     * converted to seconds and truncated, so 61.9 s shows as 00:01:01.
     */
    String getTimeText() {
        String result = "00:00:00/00:00:00";

        if (playerKind != PlayerKind.FILE) {
            return result;
        }


        long bytePosition = BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE);
        long byteDuration = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);

        if (byteDuration > 0) {
            double timePosition = BASS.BASS_ChannelBytes2Seconds(channel, bytePosition);
            double timeDuration = BASS.BASS_ChannelBytes2Seconds(channel, byteDuration);

            result = formatTimeText((long) timePosition) + "/" + formatTimeText((long) timeDuration);
        }

        return result;
    }

    /**
     * Playback percent of a file; for example, byte 2500000 of 10000000 gives 25. A radio or an
     * unknown length gives 0.
     */
    long getProgress() {
        long result = 0;

        if (playerKind != PlayerKind.FILE) {
            return result;
        }

        long bytePosition = BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE);
        long byteDuration = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);

        if (byteDuration > 0) {
            result = (bytePosition * MAX_BUFFER_PERCENT) / byteDuration;
        }

        return result;
    }

    /**
     * Returns true, with a toast, when the useHeadset setting is on and no headset is plugged in,
     * and stops playback if it was playing. It relies on the headphone listener registered in
     * onCreate.
     */
    public boolean mustUseHeadset() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("useHeadset", false)) {
            IServiceListener serviceListener = serviceListeners.get(HeadphonesServiceListener.class.getName());
            boolean headsetPluggedIn = ((HeadphonesServiceListener) serviceListener).headsetPluggedIn;

            if (!headsetPluggedIn) {
                Toast.makeText(this, R.string.service_use_headset, Toast.LENGTH_LONG).show();

                if (playerState == PlayerState.PLAYING) {
                    commandStop(StopCondition.PHONE);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same check for the useWifi setting, using the network type tracked by the connection-type
     * listener. Only radio playback is stopped, since local files need no network.
     */
    public boolean mustUseWifi() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("useWifi", false)) {
            IServiceListener serviceListener = serviceListeners.get(ConnectionTypeServiceListener.class.getName());
            boolean notWifi = (((ConnectionTypeServiceListener) serviceListener).networkType != ConnectivityManager.TYPE_WIFI);

            if (notWifi) {
                Toast.makeText(this, R.string.service_use_wifi, Toast.LENGTH_LONG).show();

                if (playerState == PlayerState.PLAYING && playerKind == PlayerKind.RADIO) {
                    commandStop(StopCondition.PHONE);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Starts a new radio. It refuses while recording, stops any current stream, then opens the URL
     * on a new ConnectThread. runnable is replaced before the thread starts, so an older connect
     * that finishes later sees it is no longer current and frees its own stream.
     */
    public void commandPlay(Radio radio) {
        if (mustUseHeadset()) {
            return;
        }

        if (mustUseWifi()) {
            return;
        }

        if (recorderState != RecorderState.STOPPED) {
            broadcastStatus(getString(R.string.service_recording_busy));
            Toast.makeText(this, R.string.service_recording_busy, Toast.LENGTH_LONG).show();
            return;
        }


        // commandStop also sets STOPPED, which a still-running earlier connect checks once its
        // blocking call returns.
        if (channel != 0 || isPlaying()) {
            commandStop(StopCondition.PHONE);
        }

        playerKind = PlayerKind.RADIO;
        currentRadio = radio;

        Log.i("PLAY START", radio.getLink());

        // channel is zero after the stop, so this status always passes the filter in
        // updateStatusTitle.
        updateStatusTitle(channel, getString(R.string.service_connecting), BroadcastType.PLAYING);

        runnable = new ConnectRunnable(currentRadio);
        thread = new ConnectThread(runnable);
        thread.start();
    }

    /**
     * Resumes the last source. A file is replayed from the path held by the latest runnable, and a
     * radio reconnects to currentRadio. Nothing happens when no radio is set.
     */
    public void commandPlay() {
        if (mustUseHeadset()) {
            return;
        }

        if (playerKind == PlayerKind.RADIO && mustUseWifi()) {
            return;
        }

        // commandPlay(String) repeats the headset check and returns at once when the path is null
        // or empty.
        if (playerKind == PlayerKind.FILE) {
            String fileName = getCurrentFileName();

            commandPlay(fileName);

            return;
        }

        if (currentRadio == null) {
            return;
        }

        if (recorderState != RecorderState.STOPPED) {
            broadcastStatus(getString(R.string.service_recording_busy));
            return;
        }

        if (channel != 0) {
            commandStop(StopCondition.PHONE);
        }

        playerKind = PlayerKind.RADIO;

        Log.i("PLAY START", currentRadio.getLink());

        updateStatusTitle(channel, getString(R.string.service_connecting), BroadcastType.PLAYING);

        runnable = new ConnectRunnable(currentRadio);
        thread = new ConnectThread(runnable);
        thread.start();
    }

    /**
     * Plays a local file by path; currentFileName keeps only the name, for titles and recording
     * names.
     */
    public void commandPlay(String fileName) {
        if (mustUseHeadset()) {
            return;
        }

        if (fileName == null || fileName.length() == 0) {
            return;
        }

        if (recorderState != RecorderState.STOPPED) {
            broadcastStatus(getString(R.string.service_recording_busy));
            return;
        }

        if (channel != 0) {
            commandStop(StopCondition.PHONE);
        }

        playerKind = PlayerKind.FILE;

        Log.i("PLAY START", fileName);

        File file = new File(fileName);
        currentFileName = file.getName();

        updateStatusTitle(channel, getString(R.string.service_connecting), BroadcastType.PLAYING);

        runnable = new ConnectRunnable(fileName);
        thread = new ConnectThread(runnable);
        thread.start();
    }

    /**
     * Seeks a playing file to a percent of its byte length; for example, 40 of 5000000 bytes goes
     * to byte 2000000. Out-of-range percents, radio streams and non-playing states are ignored,
     * and a failed seek is only logged.
     */
    public void commandSeek(int percent) {
        if (percent > MAX_BUFFER_PERCENT || percent < 0) {
            return;
        }

        if (channel == 0 || playerState != PlayerState.PLAYING || playerKind != PlayerKind.FILE) {
            return;
        }

        long byteTotal = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);
        long newPosition = (byteTotal * percent) / MAX_BUFFER_PERCENT;

        if (!BASS.BASS_ChannelSetPosition(channel, newPosition, BASS.BASS_POS_BYTE)) {
            int errID = BASS.BASS_ErrorGetCode();

            Log.i("SEEKING", String.valueOf(errID));
        }
    }

    private void doStopRecord() {
        doStopRecord(BroadcastOptionType.NOTIFY);
    }

    /**
     * Acts only while RECORDING; NO_NOTIFY skips the stop broadcast.
     */
    private void doStopRecord(BroadcastOptionType notify) {
        if (recorderState == RecorderState.RECORDING) {
            recorder.stop();

            Log.i("RECORDING", "STOPPED");

            if (notify == BroadcastOptionType.NOTIFY) {
                broadcastStatus(getString(R.string.service_recording_stop), BroadcastType.RECORDING_STOP);
            }
        }
    }

    /**
     * The recording is stopped before the stream is freed, so the encoder or raw file ends before
     * its source disappears.
     */
    private void doStopChannel() {
        if (channel != 0) {
            doStopRecord();

            BASS.BASS_ChannelStop(channel);
            BASS.BASS_StreamFree(channel);

            channel = 0;
        }
    }

    /**
     * Synchronized on the service, like the post-connect check in ConnectRunnable. Either the
     * connect sees STOPPED and frees its stream, or this call runs after the stream was marked
     * BUFFERING and frees it here.
     */
    public synchronized void commandStop(BroadcastOptionType notify) {
        if (playerState == PlayerState.CONNECTING) {
            Log.i("STOPPED", "STOP CONNECTING");
        }

        // During BUFFERING the stream exists only in runnable.channel, so it is freed there;
        // doStopChannel below handles only the playing channel.
        if (playerState == PlayerState.BUFFERING) {
            if (runnable != null && runnable.channel != 0) {
                BASS.BASS_StreamFree(runnable.channel);
                runnable.channel = 0;

                Log.i("STOPPED", "STOP BUFFERING");
            }
        }

        // Set before the broadcast and cleanup; a connect still in progress checks it and frees
        // its own stream.
        playerState = PlayerState.STOPPED;

        broadcastStatus(getString(R.string.service_stopped), BroadcastType.STOPPED, notify);


        doStopChannel();
    }

    /**
     * HUMAN stops are reported to every listener first; other conditions such as PHONE skip that
     * step.
     */
    public void commandStop(StopCondition condition) {
        if (condition == StopCondition.HUMAN) {
            for (Map.Entry<String, IServiceListener> entry : serviceListeners.entrySet()) {
                entry.getValue().humanStopped();
            }
        }

        commandStop(BroadcastOptionType.NOTIFY);
    }

    /**
     * Returns the base name, not the full path, adding (1), (2) and so on until no file with that
     * extension exists. Example: Song.mp3 and Song(1).mp3 exist, so Song(2) is returned.
     */
    String getUniqueFileName(String path, String fileName, String extension) {
        String fullName = String.format("%s/%s.%s", path, fileName, extension);
        File file = new File(fullName);

        int index = 0;

        String correctFileName = fileName;

        while (file.exists()) {
            index++;

            correctFileName = String.format(Locale.ENGLISH,"%s(%d)", fileName, index);

            fullName = String.format("%s/%s.%s", path, correctFileName, extension);

            file = new File(fullName);
        }

        return correctFileName;
    }

    /**
     * valueOf throws for unknown names and for null, so any unreadable stored setting falls back
     * to the default.
     */
    private EncoderType convertEncoderType(String name, EncoderType defaultValue) {
        EncoderType result;

        try {
            result = EncoderType.valueOf(name);
        } catch (Exception e) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Checks in order that something is playing, storage permission is granted and nothing is
     * recording. It then reads the encoder settings, picks a name, makes sure the music directory
     * exists, fills the recorder and starts it, with a broadcast for each outcome.
     */
    public RecordState commandRecordStart() {
        RecordState result;

        if (!isPlaying()) {
            broadcastStatus(getString(R.string.service_recording_dont_play));

            Toast.makeText(this, R.string.service_recording_dont_play, Toast.LENGTH_LONG).show();

            return RecordState.REC_NOT_PLAYING;
        }

        if (!checkStoragePermission()) {
            broadcastStatus(getString(R.string.service_permission_denied));
            return RecordState.REC_PERMISSION_DENIED;
        }

        if (recorderState != RecorderState.STOPPED) {
            broadcastStatus(getString(R.string.service_recording_busy));
            Toast.makeText(this, R.string.service_recording_busy, Toast.LENGTH_LONG).show();
            return RecordState.REC_BUSY;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Log.i("PREFERENCES", "VALUE: " + preferences.getString("encoderType", "ENCODER_OGG"));

        // With useEncoder off the recording is raw, which Recorder.start rejects for files.
        if (preferences.getBoolean("useEncoder", false)) {
            encoderType = convertEncoderType(preferences.getString("encoderType", "ENCODER_OGG"), EncoderType.ENCODER_OGG);
        } else {
            encoderType = EncoderType.ENCODER_NONE;
        }

        int sampleRate = Integer.parseInt(preferences.getString("encoderSampleRate", "44100"));
        int bitRate = Integer.parseInt(preferences.getString("encoderBitRate", "128"));

        String prefix;

        // The name prefix is the normalized radio name, else the file name, else a fixed fallback;
        // a non-empty stream title replaces it below.
        if (playerKind == PlayerKind.RADIO) {
            prefix = getNormalizedName(currentRadio.name);
        } else {
            prefix = currentFileName;

            if (prefix == null || prefix.length() == 0) {
                prefix = "RDKRecord-";
            }
        }

        // For a radio this title already starts with the station name, for example Station A -
        // Artist - Song.
        String title = getNormalizedChannelTitle(channel);

        File filePath = Environment.musicDir();
        String path = filePath.getAbsolutePath();

        if (!filePath.exists()) {
            if (!filePath.mkdirs()) {
                broadcastStatus(getString(R.string.service_permission_denied));
                Toast.makeText(this, R.string.service_permission_denied, Toast.LENGTH_LONG).show();
                return RecordState.REC_PERMISSION_DENIED;
            }
        }

        String extension = getExtensionByEncoder(encoderType);

        // Copied into the recorder before start, because start and its helpers read only the
        // recorder's fields and the service's channel.
        recorder.encoderType = encoderType;
        recorder.extension = extension;
        recorder.path = path;
        recorder.outSampleRate = sampleRate;
        recorder.outBitRate = bitRate;

        if (title.length() != 0) {
            prefix = title;
        }

        // Checked against the same path and extension the recorder will write, so the name matches
        // no existing file at the time of the check.
        String fileName = getUniqueFileName(path, prefix, extension);
        Log.i("FILENAME", fileName);

        recorder.fileName =  fileName;

        result = recorder.start();

        // Success broadcasts the full path with type RECORDING; every failure sends a plain text
        // status.
        switch (result) {
            case REC_BUSY:
                broadcastStatus(getString(R.string.service_recording_busy));
                break;
            case REC_PERMISSION_DENIED:
                broadcastStatus(getString(R.string.service_permission_denied));
                break;
            case REC_INVALID_CHANNEL:
            case REC_INVALID_HANDLE:
                broadcastStatus(getString(R.string.service_unexpected_error));
                break;
            default:
                Log.i("RECORDING", recorder.getFullName());
                broadcastStatus(recorder.getFullName(), BroadcastType.RECORDING);

                break;
        }

        return result;
    }

    public void commandRecordStop(BroadcastOptionType mode) {
        doStopRecord(mode);
    }

    public void commandRecordStop() {
        doStopRecord(BroadcastOptionType.NOTIFY);
    }

    /**
     * Value of the statusType extra. PLAYING_PERCENT and PLAYING_TIMETEXT carry a number or time
     * text in status instead of a message.
     */
    public enum BroadcastType {
        CONNECTING,     // Bağlanıyor
        BUFFERING,      // Buffer doluyor
        STOPPED,        // Dinleme Durdu
        PLAYING,        // Dinliyor
        RECORDING,      // Kayıt başladı
        RECORDING_STOP, // Kayıt bitti
        PLAYING_PERCENT,
        PAUSED,
        TITLE,
        PLAYING_TIMETEXT
    }

    /**
     * Drives the foreground state through its own handler.
     */
    private ServiceStateHandler mStateHandler;

    /**
     * Keyed by class name so mustUseHeadset and mustUseWifi can look up one listener and cast it
     * back.
     */
    Map<String, IServiceListener> serviceListeners;

    /**
     * Actions handled by handleIntent; only the play action is public.
     */
    public static class Intents {
        private static final String ACTION_SERVICE_START = "com.evsaro.service.intent.action.SERVICE_START";
        private static final String ACTION_SERVICE_STOP = "com.evsaro.service.intent.action.SERVICE_STOP";
        private static final String ACTION_COMMAND_STOP = "com.evsaro.service.intent.action.COMMAND_STOP";
        public static final String ACTION_COMMAND_PLAY = "com.evsaro.service.intent.action.COMMAND_PLAY";
    }

    public static void startService(Context context) {
        Log.i("SERVICE", "start");

        Intent intent = new Intent(context, BassPlayerService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_SERVICE_START);

        context.startService(intent);
    }

    /**
     * The stop action goes through startService, which leads to stopForeground and stopSelf, and
     * stopService is called with the same intent as well.
     */
    public static void stopService(Context context) {
        Log.i("SERVICE", "stop");

        Intent intent = new Intent(context, BassPlayerService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_SERVICE_STOP);

        context.startService(intent);
        context.stopService(intent);
    }

    /**
     * Moves the service in and out of the foreground through messages on MyHandler, so both
     * transitions run in order on that handler's thread. mForeground keeps repeated start or stop
     * messages from acting twice.
     */
    private static final class ServiceStateHandler {
        private static final String NOTIFICATION_TAG = "StatusbarPlayer";

        private static final int MSG_SERVICE_START = 1;
        private static final int MSG_SERVICE_STOP = 2;

        private BassPlayerService mService;
        private MyHandler mHandler;
        private boolean mForeground = false;
        private StatusbarPlayerNotification statusbarReceiver;

        private ServiceStateHandler(BassPlayerService service) {
            mHandler = new MyHandler(this);
            mService = service;

            statusbarReceiver = new StatusbarPlayerNotification(mService);
        }

        /**
         * Holds only the state handler; any message code other than start or stop throws.
         */
        static class MyHandler extends Handler {
            private final ServiceStateHandler stateHandler;

            MyHandler(ServiceStateHandler stateHandler) {
                this.stateHandler = stateHandler;
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_SERVICE_START:
                        stateHandler.startForeground();
                        break;
                    case MSG_SERVICE_STOP:
                        stateHandler.stopForeground();

                        break;
                    default:
                        throw new IllegalArgumentException("Invalid message");
                }
            }
        }

        private void sendStartMessage() {
            mHandler.sendEmptyMessage(MSG_SERVICE_START);
        }

        private void sendStopMessage() {
            mHandler.sendEmptyMessage(MSG_SERVICE_STOP);
        }

        /**
         * Builds the status bar notification and promotes the service with it under one fixed
         * notification id.
         */
        private synchronized void startForeground() {
            Log.i("SERVICE", "startForeground: " + mForeground);

            if (!mForeground) {
                statusbarReceiver.build();
                mService.startForeground(1543053570, statusbarReceiver.notification);

                mForeground = true;
                mService.onServiceInForeground();
            }
        }

        /**
         * Hides the notification and leaves the foreground; onServiceInBackground then stops the
         * service.
         */
        private synchronized void stopForeground() {
            Log.i("SERVICE", "stopForeground: " + mForeground);

            if (mForeground) {
                statusbarReceiver.hide();
                mService.stopForeground(true);

                mForeground = false;
                mService.onServiceInBackground();
            }
        }
    }

    /**
     * Thread around a ConnectRunnable, so the blocking stream creation runs off the main thread.
     */
    private static class ConnectThread extends Thread {
        private ConnectThread(Runnable runnable) {
            super(runnable);
        }
    }

    /**
     * Opens one stream for one play request on ConnectThread. Its channel holds the new handle
     * until bufferingTimer starts it and moves it to the service's channel; commandStop frees it
     * if a stop comes during buffering.
     */
    public class ConnectRunnable implements Runnable {
        public Radio radio;
        private String filename;
        /**
         * Shadows the service's channel, so inside this class channel means the stream being
         * prepared.
         */
        private int channel = 0;
        PlayerKind playerKind;

        private ConnectRunnable(String fileName) {
            radio = null;
            filename = fileName;

            playerKind = PlayerKind.FILE;
        }

        private ConnectRunnable(Radio radio) {
            this.radio = radio;
            this.filename = null;

            playerKind = PlayerKind.RADIO;
        }

        @Override
        public void run() {
            playerState = PlayerState.CONNECTING;
            // channel is still zero here, so this status is always sent.
            updateStatusTitle(channel, getString(R.string.service_connecting), BroadcastType.CONNECTING);

            if (playerKind == PlayerKind.RADIO) {
                // The recorder is passed as the user object, so DownloadProc can write the raw
                // downloaded bytes to the recorder's file when no encoder is chosen. This connect
                // runs on ConnectThread because creating a URL stream blocks until the server
                // answers.
                channel = BASS.BASS_StreamCreateURL(radio.getLink(), 0, 9175040, DownloadProc, recorder);
            } else {
                // Local files open without a download callback, so raw recording never receives
                // their bytes.
                channel = BASS.BASS_StreamCreateFile(filename, 0, 0, 8650752);
            }

            // On failure the stopped status is sent only if no stop happened meanwhile; the error
            // code is only logged.
            if (channel == 0) {
                Log.i("THREAD", "CREATE URL ERROR: " + BASS.BASS_ErrorGetCode());

                if (playerState == PlayerState.CONNECTING) {
                    updateStatusTitle(channel, getString(R.string.service_not_connected), BroadcastType.STOPPED);

                    playerState = PlayerState.STOPPED;
                }
            } else {
                Log.i("THREAD", "CREATE URL OK: " + channel);

                // The connect call can block for a long time. If commandStop ran meanwhile and set
                // STOPPED, or another play request replaced this runnable, the new stream is freed
                // here so it never plays or gets handed to the timer.
                synchronized (BassPlayerService.this) {
                    if (playerState == PlayerState.STOPPED || runnable != this) {
                        BASS.BASS_StreamFree(channel);
                        channel = 0;

                        return;
                    }

                    // BUFFERING marks the stream as held in runnable.channel, which commandStop
                    // frees if called before playback.
                    playerState = PlayerState.BUFFERING;
                }

                // Posted to the service handler, so the buffering checks and playback start run on
                // the main thread, not this worker.
                handler.postDelayed(bufferingTimer, 50);
            }
        }

    }

    /**
     * Named base types for the two polling timers; the work is done in the anonymous subclasses
     * assigned to playerTimer and bufferingTimer.
     */
    public static class PlayerTimer implements Runnable {
        @Override
        public void run() { }
    }

    public static class BufferingTimer implements Runnable {
        @Override
        public void run() { }
    }

    /**
     * Opens the default output device at 44100 Hz, sets network options and loads the AAC, HLS,
     * Opus and FLAC plugins from the app's native library folder. Pre-buffering on connect is
     * turned off, so bufferingTimer does its own fill check. The network buffer and timeout are
     * both 5000 ms.
     */
    public void BASSInitialize() {
        if (BASS.BASS_Init(-1, 44100, 0)) {
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, 5000);
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_TIMEOUT, 5000);

            // Load BASSPlugins
            String appLib = getApplicationInfo().nativeLibraryDir;
            BASS.BASS_PluginLoad(appLib + "/libbass_aac.so", 0);
            BASS.BASS_PluginLoad(appLib + "/libbasshls.so", 0);
            BASS.BASS_PluginLoad(appLib + "/libbassopus.so", 0);
            BASS.BASS_PluginLoad(appLib + "/libbassflac.so", 0);

            BASSInitialized = true;
        } else {
            BASSInitialized = false;
        }
    }

    /**
     * Frees the library and then every plugin, only if initialization succeeded.
     */
    public void BASSFinalize() {
        if (BASSInitialized) {
            BASS.BASS_Free();
            BASS.BASS_PluginFree(0);
        }
    }

    /**
     * Download callback of URL streams, called with each downloaded block; the user object is the
     * Recorder given at stream creation.
     */
    BASS.DOWNLOADPROC DownloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            // A zero length with data means HTTP/ICY headers, not audio
            if (buffer != null && length == 0) {
                return;
            }

            // A null buffer marks the end of the download and is ignored here.
            if (buffer != null) {
                if (user != null) {
                    Recorder recorder = (Recorder) user;

                    // Bytes are written only for raw recording; encoders read the decoded channel
                    // output themselves. The buffer is drained into an array because
                    // RandomAccessFile needs a byte array.
                    // The recorder's lock keeps its stop from closing the file during a write.
                    synchronized (recorder) {
                        // Rechecked under the lock because stop may have run between two blocks.
                        if (recorderState == RecorderState.RECORDING && recorder.encoderType == EncoderType.ENCODER_NONE) {
                            try {
                                byte[] bytes = new byte[buffer.remaining()];
                                buffer.get(bytes);

                                recorder.file.write(bytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A write error ends the raw recording with a stop broadcast while
                                // playback goes on.
                                doStopRecord();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Fires when a stream reaches its end; the channel check in updateStatusTitle drops end events
     * of streams already replaced.
     */
    BASS.SYNCPROC EndSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            updateStatusTitle(channel, getString(R.string.service_broadcast_stopped), BroadcastType.STOPPED);
        }
    };

    /**
     * Fires on new ICY metadata or a new Ogg stream segment and broadcasts the refreshed title.
     */
    BASS.SYNCPROC MetaSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            broadcastChannelTitle(channel);
        }
    };

    /**
     * Runs every 50 ms from the connect until the prepared stream plays, fails or is stopped.
     * Files start at once, while URL streams wait until the buffer reaches playBufferPercent or
     * the download has ended. On success the handle moves from runnable.channel to channel and
     * playerTimer takes over.
     */
    BufferingTimer bufferingTimer = new BufferingTimer() {
        @Override
        public void run() {
            // An active current stream ends this check without touching the prepared one.
            if (channel != 0 && BASS.BASS_ChannelIsActive(channel) != BASS.BASS_ACTIVE_STOPPED) {
                Log.i("BUFFERING", "CHANNEL ALREADY ACTIVE");

                return;
            }

            // Nothing happens once commandStop has freed the prepared stream, since
            // runnable.channel is then zero.
            if (runnable != null && runnable.channel != 0) {
                if (playerKind == PlayerKind.FILE) {
                    // Set before updateVolume because that method works on the service's channel
                    // field.
                    channel = runnable.channel;

                    updateVolume();

                    if (BASS.BASS_ChannelPlay(runnable.channel, false)) {
                        playerState = PlayerState.PLAYING;

                        channel = runnable.channel;

                        runnable.channel = 0;

                        handler.postDelayed(playerTimer, 50);

                        setVolume(volume);

                        broadcastStatus(getString(R.string.service_playing), BroadcastType.PLAYING);
                    } else {
                        broadcastStatus(getString(R.string.service_unexpected_error), BroadcastType.STOPPED);

                        playerState = PlayerState.STOPPED;
                        channel = 0;
                    }

                    return;
                }

                int progressLength = (int) BASS.BASS_StreamGetFilePosition(runnable.channel, BASS.BASS_FILEPOS_BUFFER);

                // A negative position means the buffered amount cannot be read, so the stream is
                // freed and the player stops without a broadcast.
                if (progressLength < 0) {
                    Log.i("BUFFERING", "PROGRESS < 0");

                    BASS.BASS_StreamFree(runnable.channel);
                    runnable.channel = 0;
                    playerState = PlayerState.STOPPED;

                    return;
                }

                int streamLength = (int) BASS.BASS_StreamGetFilePosition(runnable.channel, BASS.BASS_FILEPOS_END);
                // Example: 30000 of 100000 bytes gives 30, below the default 50, so the check is
                // posted again after 50 ms with a buffering status.
                int bufferPercent = (progressLength * MAX_BUFFER_PERCENT) / streamLength;

                // A finished download (not connected) also starts play, so a short stream is not
                // left waiting for a fill it can never reach.
                if (bufferPercent >= playBufferPercent || BASS.BASS_StreamGetFilePosition(runnable.channel, BASS.BASS_FILEPOS_CONNECTED) == 0) {
                    Log.i("BUFFERING", "CHANNEL: " + runnable.channel + " progress: %" + bufferPercent);

                    // If the player was stopped meanwhile, the prepared stream is not started.
                    if (playerState == PlayerState.STOPPED) {
                        runnable.channel = 0;
                        return;
                    }

                    // Set callbacks
                    BASS.BASS_ChannelSetSync(runnable.channel, BASS.BASS_SYNC_META, 0, MetaSyncProc, 0);
                    BASS.BASS_ChannelSetSync(runnable.channel, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSyncProc, 0);
                    BASS.BASS_ChannelSetSync(runnable.channel, BASS.BASS_SYNC_END, 0, EndSyncProc, 0);

                    // Set before updateVolume because that method works on the service's channel
                    // field.
                    channel = runnable.channel;

                    updateVolume();

                    if (BASS.BASS_ChannelPlay(runnable.channel, false)) {
                        playerState = PlayerState.PLAYING;

                        channel = runnable.channel;

                        // Cleared after the handoff so commandStop and later checks no longer
                        // treat it as a stream being prepared.
                        runnable.channel = 0;

                        // Starts the 500 ms polling loop of playerTimer, with its first run after
                        // 50 ms.
                        handler.postDelayed(playerTimer, 50);

                        setVolume(volume);

                        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // Saved only after play succeeds, so a failed connect leaves the previous
                        // value in place.
                        preferences.edit().putInt("player_currentlyPlaying", currentRadio.index).apply();

                        Log.i("PLAYING", String.valueOf(currentRadio.index));

                        String stringBITRATE = getChannelBitrate(channel);
                        Log.i("PLAYING", "BIT RATE: " + stringBITRATE);

                        String stringFREQUENCY = getChannelFrequency(channel);
                        Log.i("PLAYING", "FREQUENCY: " + stringFREQUENCY);

                        String stringSTREAM = getChannelStream(channel);
                        Log.i("PLAYING", "STREAM: " + stringSTREAM);

                        String stringTITLE = getStreamTitle(channel);
                        Log.i("PLAYING", "TITLE: " + stringTITLE);

                        // Taken once at start; later title changes reach clients through
                        // MetaSyncProc, not this object.
                        channelInfo.update(channel, stringBITRATE, stringFREQUENCY, stringSTREAM, stringTITLE);

                        broadcastStatus(getString(R.string.service_playing), BroadcastType.PLAYING);
                        broadcastChannelTitle(channel);
                    } else {
                        broadcastStatus(getString(R.string.service_unexpected_error), BroadcastType.STOPPED);

                        playerState = PlayerState.STOPPED;
                        channel = 0;
                    }
                } else {
                    playerState = PlayerState.BUFFERING;

                    Log.i("BUFFERING", "BUFFER: " + bufferPercent);

                    String bufferStatus = String.format(getString(R.string.service_buffering), bufferPercent);
                    // Filtered by the prepared handle, which passes while no stream is set in
                    // channel.
                    updateStatusTitle(runnable.channel, bufferStatus, BroadcastType.BUFFERING);

                    handler.postDelayed(this, 50);
                }
            }

        }
    };

    /**
     * Polls the current stream every 500 ms while channel is non-zero and turns BASS activity into
     * player state and broadcasts. Once doStopChannel clears channel, the next run does nothing
     * and the loop ends.
     */
    PlayerTimer playerTimer = new PlayerTimer() {
        @Override
        public void run() {
            if (channel != 0) {
                int active = BASS.BASS_ChannelIsActive(channel);

                switch(active) {
                    case BASS.BASS_ACTIVE_STOPPED:
                        playerState = PlayerState.STOPPED;

                        // Reported once, on the transition to stopped; the final file progress
                        // goes out first so the display shows the end position.
                        if (prevActive != active) {
                            if (playerKind == PlayerKind.FILE) {
                                long value = getProgress();
                                broadcastStatus(String.valueOf(value), BroadcastType.PLAYING_PERCENT);

                                String timeText = getTimeText();
                                broadcastStatus(timeText, BroadcastType.PLAYING_TIMETEXT);
                            }

                            broadcastStatus(getString(R.string.service_stopped), BroadcastType.STOPPED);

                            doStopChannel();
                        }

                        break;
                    case BASS.BASS_ACTIVE_PLAYING:
                        playerState = PlayerState.PLAYING;

                        // While recording, the status shows the recording's file name instead of
                        // the track title.
                        if (recorderState == RecorderState.RECORDING) {
                            String fileRecorded = recorder.getFileName();

                            String statusRecording = String.format(getString(R.string.service_recording), fileRecorded);
                            broadcastStatus(statusRecording, BroadcastType.RECORDING);
                        } else {
                            String meta;

                            if (playerKind == PlayerKind.FILE) {
                                meta = getFileChannelTitle(currentFileName, channel);
                            } else {
                                meta = getChannelTitle(channel);
                            }

                            if (meta.length() == 0) {
                                meta = getString(R.string.service_playing);
                                broadcastStatus(meta, BroadcastType.PLAYING);
                            } else {
                                broadcastStatus(meta, BroadcastType.PLAYING);
                            }

                            if (playerKind == PlayerKind.FILE) {
                                long value = getProgress();
                                broadcastStatus(String.valueOf(value), BroadcastType.PLAYING_PERCENT);

                                String timeText = getTimeText();
                                broadcastStatus(timeText, BroadcastType.PLAYING_TIMETEXT);
                            }
                        }

                        break;
                    // A stall means the buffer ran dry; the player goes back to BUFFERING and
                    // reports the fill.
                    case BASS.BASS_ACTIVE_STALLED:
                        playerState = PlayerState.BUFFERING;
                        bufferingProgress(channel);

                        break;
                    case BASS.BASS_ACTIVE_PAUSED:
                        playerState = PlayerState.PAUSED;
                        if (prevActive != active)
                            broadcastStatus(getString(R.string.service_paused), BroadcastType.PAUSED);

                        break;
                }

                // Stored after each poll so the next poll can detect a transition.
                prevActive = active;

                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Bound clients get the LocalBinder for direct calls.
     */
    public IBinder onBind(Intent intent) {
        Log.i("SERVICE", "onBind");

        return mBinder;
    }

    public boolean onUnbind(Intent intent) {
        Log.i("SERVICE", "onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * BASS, the state handler and the recorder are set up here, after super.onCreate. Listeners
     * are stored by class name, and each one then registers itself.
     */
    public void onCreate() {
        Log.i("SERVICE", "onCreate");

        super.onCreate();

        BASSInitialize();

        mStateHandler = new ServiceStateHandler(this);

        recorder = new Recorder();

        serviceListeners = new HashMap<String, IServiceListener>();

        serviceListeners.put(ConnectionServiceListener.class.getName(), new ConnectionServiceListener(this));
        serviceListeners.put(HeadphonesServiceListener.class.getName(), new HeadphonesServiceListener(this));
        serviceListeners.put(ConnectionTypeServiceListener.class.getName(), new ConnectionTypeServiceListener(this));
        serviceListeners.put(AudioFocusServiceListener.class.getName(), new AudioFocusServiceListener(this));
        serviceListeners.put(WhosAmungUsListener.class.getName(), new WhosAmungUsListener(this));
        serviceListeners.put(PhoneCallServiceListener.class.getName(), new PhoneCallServiceListener(this));

        for (Map.Entry<String, IServiceListener> entry : serviceListeners.entrySet()) {
            entry.getValue().register();
        }
    }

    /**
     * Listeners are unregistered first. Any recording is then stopped without a broadcast before
     * BASS is freed, so the file or encoder ends while the library is still loaded.
     */
    public void onDestroy() {
        for(Map.Entry<String, IServiceListener> entry : serviceListeners.entrySet()) {
            entry.getValue().unregister();
        }

        Log.i("SERVICE", "onDestroy");

        doStopRecord(BroadcastOptionType.NO_NOTIFY);
        BASSFinalize();

        super.onDestroy();
    }

    private void onServiceInForeground() {
        Log.i("SERVICE", "onServiceInForeground");

    }

    /**
     * Leaving the foreground ends the service.
     */
    private void onServiceInBackground() {
        Log.i("SERVICE", "onServiceInBackground");

        stopSelf();
    }

    /**
     * A null intent means the system restarted the sticky service, which then returns to the
     * foreground; START_STICKY requests that restart after the process is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SERVICE", "onStartCommand");

        if (intent != null) {
            Log.i("SERVICE", "handleIntent");

            handleIntent(intent);
        } else {
            Log.i("SERVICE", "The service was restarted by the system.");

            mStateHandler.sendStartMessage();
        }

        return START_STICKY;
    }

    /**
     * Routes each action to its command; an unknown action throws IllegalArgumentException.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        Log.i("SERVICE", "handleIntent: " + action);

        if (Intents.ACTION_SERVICE_START.equals(action)) {
            mStateHandler.sendStartMessage();
        } else if (Intents.ACTION_SERVICE_STOP.equals(action)) {
            mStateHandler.sendStopMessage();
        } else if (Intents.ACTION_COMMAND_PLAY.equals(action)) {
            commandPlay();
        } else if (Intents.ACTION_COMMAND_STOP.equals(action)) {
            commandStop(StopCondition.PHONE);
        } else {
            throw new IllegalArgumentException("Action not supported");
        }
    }

}
