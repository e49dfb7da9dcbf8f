/*
 * Downloads the remote config and hands it to RemoteConfig and ScreenConfigManager. fetch resolves
 * the address on the caller's thread, then queues the download on one shared single-thread
 * executor, so fetches run one at a time in call order. A body that RemoteConfig.update accepts
 * becomes the live config first and is then persisted with the current time. Network, status and
 * read problems make the Future give false instead of throwing.
 */
package com.xxx.czean.mazzer.config.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the config JSON with an HTTP GET on a background thread. The address is the
 * `config_url` string resource, unless the "config_url" preference overrides it. Only a
 * response that parses as a JSON object replaces the stored config.
 */
public class ConfigFetcher {

    public static final String KEY_CONFIG_URL = "config_url";
    private static final int TIMEOUT_MS = 10000;
    /**
     * One worker thread is shared by all calls; overlapping requests wait in its queue rather than
     * running in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @return a Future that gives true when a new config was stored
     */
    public static Future<Boolean> fetch(Context context) {
        // The background task keeps the application context, so it does not hold on to the caller
        // such as an activity.
        final Context appContext = context.getApplicationContext();
        // A stored preference wins over the built-in resource address; the resource string is only
        // the default passed to getStringPref.
        final String url = SystemUtils.getStringPref(appContext,
                appContext.getString(R.string.config_url), KEY_CONFIG_URL);
        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String json = download(url);
                // update runs before store, so only a body that parses as a JSON object is
                // persisted and stamps the fetch time. An empty or malformed body leaves both
                // memory and preferences as they were.
                if (json != null && RemoteConfig.update(json)) {
                    ScreenConfigManager.store(appContext, json);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the whole body as text, or null for an empty address, a status other than 200, a
     * timeout or any other exception.
     */
    private static String download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read both give up after 10 seconds, so a stalled server ends the
            // task with null instead of holding the single worker.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only 200 counts; any other status, such as 204 or 404, returns null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w("ConfigFetcher", "config fetch failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return for a bad status, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
