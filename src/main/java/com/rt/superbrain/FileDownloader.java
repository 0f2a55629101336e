/*
 * Fetches a URL asynchronously with the given OkHttp client and reports the result on OkHttp's
 * callback thread through a two-method listener. The body streams into filePath plus ".part", and
 * that file is renamed to filePath only after the sink has closed. A transport error, a non-2xx
 * status, a write error or a failed rename all delete the part file and report failure. Success is
 * reported only after the response has been closed.
 */
package com.rt.superbrain;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a file on OkHttp's threads. The body is written to a temporary file beside the target
 * and moved into place once whole, so a failed download leaves nothing at the target path.
 */
public class FileDownloader {
    /**
     * Both callbacks get back the path the download was started with, so one listener can tell
     * several downloads apart; exactly one of the two is called per download.
     */
    public interface OnFileDownloaderListener {
        void onDownloadFileSuccess(String filePath);

        void onDownloadFileFailure(String filePath);
    }

    public static void downLoadFile(OkHttpClient client, String url, final String filePath,
                                    final OnFileDownloaderListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFileFailure(filePath);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(filePath);
                File partFile = new File(filePath + ".part");
                try {
                    // A status such as 404 takes the same path as an I/O error, so an error page
                    // is never kept as the file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Creates any missing folders of the target; the part file sits in the same
                    // folder, so this covers it too.
                    file.getParentFile().mkdirs();
                    try (BufferedSink sink = Okio.buffer(Okio.sink(partFile))) {
                        sink.writeAll(response.body().source());
                    }
                    // Reached only after try-with-resources has flushed and closed the sink, so
                    // the file moved into place is complete.
                    if (!partFile.renameTo(file)) {
                        throw new IOException("Can't move " + partFile + " to " + file);
                    }
                } catch (IOException e) {
                    partFile.delete();
                    listener.onDownloadFileFailure(filePath);
                    return;
                } finally {
                    // Runs on both paths: on failure it runs after the listener has been told, and
                    // on success before.
                    response.close();
                }
                // Lies outside the try, so it runs only when no IOException was thrown.
                listener.onDownloadFileSuccess(filePath);
            }
        });
    }
}
