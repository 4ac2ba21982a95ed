/*
 * Stand-in for the BASSenc_FLAC add-on of the BASS audio library (native, not served by any
 * registry): see BASSenc, which writes the file.
 */
package com.un4seen.bass;

public class BASSenc_FLAC {
    public static int BASS_Encode_FLAC_StartFile(int handle, String options, int flags, String file) {
        return BASSenc.startFile(handle, file);
    }
}
