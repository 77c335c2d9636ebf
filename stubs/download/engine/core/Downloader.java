/*
 * Stand-in for the download engine: fetches a URL over HTTP into a file with OkHttp, emitting the
 * progress as bytes arrive; an HTTP error status or an I/O error ends the stream with an error.
 */
package download.engine.core;

import android.content.Context;

import download.engine.core.model.DownloadStatus;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Downloader {
    private static Downloader instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public Observable<DownloadStatus> download(final String url, final String saveName, final String saveDir) {
        return Observable.create(new ObservableOnSubscribe<DownloadStatus>() {
            @Override
            public void subscribe(ObservableEmitter<DownloadStatus> emitter) throws Exception {
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    long total = response.body().contentLength();
                    new File(saveDir).mkdirs();
                    long downloaded = 0;
                    emitter.onNext(new DownloadStatus(downloaded, total));
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(new File(saveDir, saveName))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            emitter.onNext(new DownloadStatus(downloaded, total));
                        }
                    }
                }
                emitter.onComplete();
            }
        });
    }
}
