/*
 * Downloads one URL to a file and reports progress, speed, completion or errors to a listener.
 * Callers chain create(), setUrl, setSavePath and setListener, then start the thread. run() only
 * builds an OkHttp client and enqueues the GET, so the copy to disk and every listener call happen
 * on an OkHttp callback thread.
 */
package com.torrono.tv.lib.plugin.biz.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApkDownloader extends Thread {

    /**
     * onProgress fires only when the server sent a length and the whole percent changed; onSpeed
     * gives kilobytes per second, sampled about once a second.
     */
    public interface DownloadListener {
        void onError(String error);

        void onProgress(int percent);

        void onSpeed(float speedKBps);

        void onComplete(String filePath);
    }

    /**
     * Start of the current speed window in milliseconds; set when streaming begins.
     */
    private long lastTickTime = -1;
    /**
     * Byte count at the start of the speed window; it is never reset, which fits a thread that can
     * be started only once.
     */
    private long lastBytes = 0;
    private DownloadListener listener;
    private String url;
    private String savePath;
    /**
     * Shared by all instances; if it is null, run() keeps OkHttp's default TLS setup.
     */
    private final static X509TrustManager defaultTrustManager = systemDefaultTrustManager();

    /**
     * Initialising the factory with a null KeyStore makes it use the system CA store; any
     * exception is printed and yields null.
     */
    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the TLS context cannot be made, and run() then leaves OkHttp's own socket
     * factory in place.
     */
    private static SSLSocketFactory createTlsSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
            return new TlsSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private ApkDownloader() {
    }

    public static ApkDownloader create() {
        return new ApkDownloader();
    }

    public ApkDownloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public ApkDownloader setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public ApkDownloader setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Returns as soon as the call is enqueued; the transfer itself runs in the callback below.
     */
    @Override
    public void run() {
        super.run();
        // A missing URL, path or listener ends the thread silently, with no onError call.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath) || listener == null) {
            return;
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        SSLSocketFactory tlsSocketFactory = createTlsSocketFactory();
        // OkHttp takes the socket factory and trust manager as a pair, so they are used only when
        // both exist.
        if (tlsSocketFactory != null && defaultTrustManager != null) {
            clientBuilder.sslSocketFactory(tlsSocketFactory, defaultTrustManager);
        }
        OkHttpClient client = clientBuilder.build();
        // Asks the server to close the socket after this single download.
        Call call = client.newCall(new Request.Builder().url(url).addHeader("Connection", "close").build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status other than 200, including other 2xx codes, counts as a failure.
                int code = response.code();
                if (200 == code) {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = response.body().byteStream();
                        // Overwrites any existing file at savePath; a missing parent directory
                        // throws FileNotFoundException, which leads to onError.
                        os = new FileOutputStream(new File(savePath));
                        byte[] buffer = new byte[1024];
                        int read;
                        // contentLength() is -1 when the length is unknown, which makes percent
                        // negative below; the totalByte > 0 check keeps that value away from
                        // onProgress.
                        int totalByte = (int) response.body().contentLength();
                        long downloadByte = 0;
                        int percent = 0;
                        int lastPercent = 0;
                        lastTickTime = System.currentTimeMillis();
                        while (true) {
                            read = is.read(buffer);
                            if (-1 == read) {
                                break;
                            }
                            os.write(buffer, 0, read);
                            downloadByte += read;
                            // Example: 5,120 of 10,240 bytes gives 0.5 * 100 = 50.
                            percent = (int) ((float) downloadByte / (float) totalByte * 100.0f);
                            long cur = System.currentTimeMillis();
                            if (totalByte > 0 && lastPercent != percent) {
                                listener.onProgress(percent);
                                lastPercent = percent;
                            }
                            if (-1 == lastTickTime) {
                                lastTickTime = cur;
                                continue;
                            }
                            long diffTime = cur - lastTickTime;
                            // Example: 512,000 new bytes over 2,000 ms gives 500 KB / 2 s = 250
                            // KB/s.
                            if (diffTime >= 1000) {
                                lastTickTime = cur;
                                float speed = (downloadByte - lastBytes) / 1024.0f / (diffTime / 1000.0f);
                                listener.onSpeed(speed);
                                lastBytes = downloadByte;
                            }
                        }
                        // Flushes before onComplete, so the written bytes are pushed out before
                        // the listener is told.
                        os.flush();
                        // 下载完成
                        listener.onComplete(savePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        listener.onError(e.getLocalizedMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onError(e.getLocalizedMessage());
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // 下载失败
                    response.close();
                    // The message carries the status, for example "download failed,code:404".
                    listener.onError("download failed,code:" + code);
                }
            }
        });
    }

}
