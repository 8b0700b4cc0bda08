/*
 * Fetches a JSON catalogue of theme packages in the background, falls back to a cached copy in
 * app-private storage, and hands the parsed list to a listener on the main thread. loadAll drives
 * the flow: it downloads when online and reads the cache otherwise, and a non-empty download is
 * written back to the cache. parseItems then turns the text into Model entries, skipping this
 * app's own entry and packages already installed. parseItems also sets the shared static
 * APPLY_CLASS and LAUNCHER_PACKAGE fields, so read them only after a load has parsed.
 */
package com.zalterix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class Loader {

    /**
     * Filled by parseItems from the decoded "developer" object; it stays empty if the catalogue
     * has none.
     */
    static String APPLY_CLASS = "";
    static String LAUNCHER_PACKAGE = "";

    /**
     * Callbacks are posted here because parsing runs on the executor thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every loadAll call, so only the latest executor is kept.
     */
    private static ExecutorService service;

    public interface LoadListener {
        void onSuccess(long count, List<Model> list);
        void onError(String msg);
    }

    /**
     * Any failure, such as a missing connectivity service, reports offline instead of throwing.
     */
    static boolean isOnline(Context context) {
        boolean isOnline = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isOnline = networkInfo != null && networkInfo.isConnected();
        } catch (Exception ignored) { }
        return isOnline;
    }


    /**
     * Shutting down the old executor stops its queued work from starting, but a task already
     * running still finishes and calls its own listener. An empty download falls back to the
     * cache, and only a non-empty download overwrites it. onError fires only when both sources are
     * empty.
     */
    static void loadAll(final Context context, final LoadListener listener) {
        if (service != null && !service.isTerminated())
            service.shutdown();
        service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            String response = (isOnline(context)) ? download() : read(context);
            if (response.isEmpty()) response = read(context);
            else write(context, response);
            if (response.isEmpty()) {
                mainHandler.post(() -> listener.onError("No Data"));
                return;
            }
            final List<Model> models = new ArrayList<>();
            final long downloads = parseItems(context, response, models);
            mainHandler.post(() -> listener.onSuccess(downloads, models));
        });
    }

    /**
     * The host comes from the catalogue.host system property, with a fixed default. Any exception
     * or unsuccessful status gives an empty string, which loadAll treats as a cue to read the
     * cache.
     */
    private static String download() {
        try {
            URL url = new URL("https://" + System.getProperty("catalogue.host", "203.0.113.10") + "/items/items.txt");
            Request request = new Request.Builder().url(url).build();
            Response response = new OkHttpClient().newCall(request).execute();
            if(response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the downloads value of the entry matching this app's package, or 500 if there is no
     * such entry or it lacks the field. An entry missing name, urlThumb or time throws, and the
     * catch ends the loop, so only entries before it can be in the list.
     */
    private static long parseItems(Context context, String s, List<Model> models) {
        long downloads = 500;
        try {
            JSONObject jsonObject = new JSONObject(s);
            // The value is Base64 text that holds a nested JSON object with "package" and "class"
            // keys.
            if (jsonObject.has("developer")) {
                String developer = jsonObject.getString("developer");
                String dev = new String(Base64.decode(developer, Base64.DEFAULT));
                JSONObject devObject = new JSONObject(dev);
                LAUNCHER_PACKAGE = devObject.optString("package", "");
                APPLY_CLASS = devObject.optString("class", "");
            }
            String packageName = context.getPackageName();
            JSONArray array = jsonObject.getJSONArray("themes");
            for(int i = 0; i < array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                String pack = item.getString("packageName");
                if (pack.equals(packageName)) {
                    downloads = item.optLong("downloads", 500);
                    continue;
                }
                if (isInstalled(context, pack)) continue;
                Model model = new Model();
                model.pack = pack;
                model.name = item.getString("name");
                model.thumb = item.getString("urlThumb");
                model.time = item.getLong("time");
                // Without urlDownload, the link defaults to the store details page for the
                // package.
                model.link = item.optString("urlDownload", "https://play.google.com/store/apps/details?id=" + pack);
                models.add(model);
            }
        } catch (Exception ignored){ }
        // Sorts by ascending time, oldest first. It runs even after a parse error.
        Collections.sort(models, (o1, o2) -> Long.compare(o1.time, o2.time));
        return downloads;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that is the
     * not-installed answer.
     */
    public static boolean isInstalled(Context context, String pname) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(pname, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void write(Context context, String s) {
        try {
            // Each call overwrites response.json in app-private storage.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("response.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(s);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * readLine drops line breaks, so a multi-line cache comes back joined on one line. A missing
     * file gives an empty string.
     */
    private static String read(Context context) {
        String string = "";
        try {
            InputStream inputStream = context.openFileInput("response.json");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) builder.append(line);
                inputStream.close();
                string = builder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return string;
    }

    /**
     * One catalogue entry; in this file, time serves only as the sort key.
     */
    static class Model {
        String pack;
        String name;
        String thumb;
        long time;
        String link;
    }
}
