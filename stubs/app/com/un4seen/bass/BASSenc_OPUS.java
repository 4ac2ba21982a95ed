/*
 * Stand-in for the BASSenc_OPUS add-on of the BASS audio library (native, not served by any
 * registry): see BASSenc, which writes the file.
 */
package com.un4seen.bass;

public class BASSenc_OPUS {
    public static int BASS_Encode_OPUS_StartFile(int handle, String options, int flags, String file) {
        return BASSenc.startFile(handle, file);
    }
}
