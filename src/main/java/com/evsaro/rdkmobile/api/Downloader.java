/*
 * Fetches the content of one URL into memory on a background thread and passes the bytes, or null
 * on failure, to a delegate on completion. Callers create one per request and call execute with
 * the URL.
 */
package com.evsaro.rdkmobile.api;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader extends AsyncTask<String, Void, ByteArrayOutputStream> {

    private static final int BUFFER_SIZE = 8192;

    private IDownloaderDelegate delegate;

    public interface IDownloaderDelegate {
        void postExecute(ByteArrayOutputStream stream);
    }

    public Downloader(IDownloaderDelegate delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected ByteArrayOutputStream doInBackground(String... urls) {
        try {
            // Only the first URL argument is read.
            URL url = new URL(urls[0]);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream(), BUFFER_SIZE);

                try {
                    byte[] byteStream = new byte[BUFFER_SIZE];
                    int numberRead;
                    // Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at end of
                    // stream.
                    while ((numberRead = bufferedInputStream.read(byteStream)) != -1) {
                        outputStream.write(byteStream, 0, numberRead);
                    }
                } finally {
                    bufferedInputStream.close();
                }

                return outputStream;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Reached for a malformed URL or any I/O error, so the delegate receives null.
        return null;
    }

    @Override
    protected void onPostExecute(ByteArrayOutputStream stream) {
        super.onPostExecute(stream);

        // onPostExecute runs on the main thread, which lets delegates show toasts or touch views.
        delegate.postExecute(stream);
    }
}
