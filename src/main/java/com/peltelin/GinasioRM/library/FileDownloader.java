package com.peltelin.GinasioRM.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Simplified method to download files from server
 */
public class FileDownloader {

    private static final int MEGABYTE = 1024 * 1024;


    /**
     * Blocking network call, so it must not run on the main thread. Writes the response body to
     * file, overwriting it, in reads of up to 1 MB, then closes the streams and the connection,
     * also after a failed read or write. Errors are only printed: the caller gets no signal, and a
     * partial file can remain.
     */
    public static void downloadFile(String urlString, File file) {

        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            int totalSize = urlConnection.getContentLength();

            byte[] buffer = new byte[MEGABYTE];

            int bufferLength = 0;
            // read returns -1 at end of stream. A return of 0 also ends the loop.
            try {
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            } finally {
                fileOutputStream.close();
                inputStream.close();
                urlConnection.disconnect();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
