/*
 * Talks to the remote radio database over HTTP through Downloader. getRadioList first fetches a
 * version document, pulls the number out of its <d> tag, and compares it with the version saved in
 * preferences. Only when they differ does it download the matching broadcast XML, parse it and
 * store the new version. adminDownloadBroadcast downloads the broadcast XML, wraps it in a zip
 * archive, encrypts that with AES and writes it to the Downloads folder. Results come back through
 * Downloader's completion callback, so delegates and toasts run there.
 */
package com.evsaro.rdkmobile.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evsaro.rdkmobile.Preferences;
import com.evsaro.rdkmobile.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParserException;

public class Client {

    private static final int BUFFER_SIZE = 8192;

    private Context mContext;
    /**
     * Shared by encrypt and decrypt; ECB with PKCS5 padding pads the input to a whole number of
     * 16-byte blocks.
     */
    private static String transformation = "AES/ECB/PKCS5Padding";
    private static String secretKey = "CHANGE_ME_16BYTE";

    public Client(Context context) {
        this.mContext = context;
    }

    /**
     * Uses the same transformation and key as encrypt, so it reverses encrypt's output; a wrong
     * key or damaged input fails with BadPaddingException or IllegalBlockSizeException.
     */
    private byte[] decrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"));
        return cipher.doFinal(data);
    }

    private byte[] encrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes(), "AES"));
        return cipher.doFinal(data);
    }

    private static String downloadPath() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    private static File downloadFolder() {
        return Environment.getExternalStoragePublicDirectory(downloadPath());
    }

    private static String downloadFolderPath() {
        return Client.downloadFolder().getAbsolutePath();
    }

    /**
     * The version only names the output file. It is checked after the download, so an empty
     * version still downloads and then reports failure.
     */
    public void adminDownloadBroadcast(final String version) {
        new Downloader(new Downloader.IDownloaderDelegate() {
            @Override
            public void postExecute(ByteArrayOutputStream stream) {
                // Runs after the background download; a null stream means the download threw, and
                // an empty one means nothing was received.
                if (stream == null || stream.size() == 0 || version.isEmpty()) {
                    Toast.makeText(Client.this.mContext, "Radyo veritabanı indirme esnasında hata oluştu.", Toast.LENGTH_LONG).show();
                } else {
                    Log.i("Content Length", String.format ("%s", stream.size()));

                    try {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        ZipOutputStream zos = new ZipOutputStream(outputStream);

                        ZipEntry ze = new ZipEntry ("broadcast.xml");
                        zos.putNextEntry(ze);
                        zos.write(stream.toByteArray());
                        // Closing the zip stream writes the archive's trailing directory; reading
                        // outputStream before this would give an incomplete archive.
                        zos.close();

                        byte[] data = outputStream.toByteArray();

                        // Encrypts the whole archive in one doFinal call; only the encrypted bytes
                        // reach disk.
                        byte[] byteStream = Client.this.encrypt(data);

                        // Write the encrypted archive to the downloads folder.
                        String path = Client.downloadFolderPath() + String.format("/broadcast%s.zip", version);

                        Log.i("path", path);

                        FileOutputStream fos = new FileOutputStream(path);
                        try {
                            fos.write(byteStream);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        Toast.makeText(Client.this.mContext, "Radyo veritabanı başarıyla indirildi.", Toast.LENGTH_LONG).show();
                    } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                        BadPaddingException | IllegalBlockSizeException | IOException e) {
                        // Any encryption or file error ends in the same message as a failed
                        // download.
                        e.printStackTrace();
                        Toast.makeText(Client.this.mContext, "Radyo veritabanı indirme esnasında hata oluştu.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).execute("http://api.maker.example/rdk/xml.php");
    }

    /**
     * Result rules used below: a list with error false means a new database, null with false means
     * the saved version is current, and null with true means failure.
     */
    public interface IGetRadioListDelegate {
        void onResult(List<Radio> radios, boolean error);
    }

    public void getRadioList(final IGetRadioListDelegate delegate) {
        final Random rnd = new Random();
        // A fresh random query value makes each version request URL differ from the last.
        int randomNumber = rnd.nextInt(Integer.MAX_VALUE);

        Log.i("Random", String.format("%d", randomNumber));

        new Downloader(new Downloader.IDownloaderDelegate() {
            @Override
            public void postExecute(ByteArrayOutputStream stream) {
                if (stream == null || stream.size() == 0) {
                    delegate.onResult(null, true);
                } else {
                    // Decoded with the platform default charset.
                    String versionDownloader = new String(stream.toByteArray());

                    Log.i("versionDownloader", versionDownloader);

                    // Two passes pull the number out: for a reply containing <d>17</d>, the first
                    // match is "<d>17</d>" and the second is "17".
                    Pattern pattern = Pattern.compile("[<][d][>][0-9]+[<][/][d][>]");
                    Matcher matcher = pattern.matcher(versionDownloader);

                    if (matcher.find()) {
                        String regex = matcher.group();

                        Log.i("Regex", regex);

                        pattern = Pattern.compile("[0-9]+");
                        matcher = pattern.matcher(regex);

                        if (matcher.find()) {
                            final String version = matcher.group();

                            Log.i("Version", version);

                            if (!version.isEmpty()) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Client.this.mContext);
                                // Falls back to the version bundled as a string resource; parseInt
                                // throws NumberFormatException if the stored text is not a whole
                                // number.
                                String oldVersion = preferences.getString(Preferences.appDBVersion, Client.this.mContext.getString(R.string.app_db_version));
                                int currentVersion = Integer.parseInt(oldVersion);

                                // Numeric comparison, so "017" and "17" count as the same version
                                // and no download happens.
                                if (Integer.parseInt(version) != currentVersion) {
                                    new Downloader(new Downloader.IDownloaderDelegate() {
                                        @Override
                                        public void postExecute(ByteArrayOutputStream stream) {
                                            if (stream == null || stream.size() == 0) {
                                                delegate.onResult(null, true);
                                            } else {
                                                XmlParser xmlParser = new XmlParser();

                                                try {
                                                    // Parsed from an in-memory copy of the downloaded
                                                    // bytes; parse errors and an empty list both report
                                                    // failure.
                                                    List<Radio> radios = xmlParser.parse(new ByteArrayInputStream(stream.toByteArray()));
                                                    if (!radios.isEmpty()) {
                                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Client.this.mContext);
                                                        // The new version is saved only after a non-empty
                                                        // parse, so a failed or empty download keeps the old
                                                        // version, and the download is tried again on the
                                                        // next call.
                                                        preferences.edit().putString(Preferences.appDBVersion, version).apply();
                                                        delegate.onResult(radios, false);
                                                    } else {
                                                        delegate.onResult(null, true);
                                                    }
                                                } catch (XmlPullParserException | IOException e) {
                                                    delegate.onResult(null, true);
                                                }
                                            }
                                        }
                                    }).execute("http://api.radio-db.example/db/broadcast" + version + ".xml");
                                } else {
                                    delegate.onResult(null, false);
                                }
                            }
                        }
                    } else {
                        // Reached when no <d> tag with digits is found in the version reply.
                        delegate.onResult(null, true);
                    }
                }
            }
        }).execute("http://api.radio-db.example/version.xml?r=" + Integer.toString(randomNumber));
    }
}
