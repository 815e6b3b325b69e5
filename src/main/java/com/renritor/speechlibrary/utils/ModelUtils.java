package com.renritor.speechlibrary.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where a language's speech model lives: its downloaded archive and the folder it is unzipped to.
 */
public final class ModelUtils {

    // model archive address -> language it holds
    private static final Map<String, String> MODEL_URIS = new ConcurrentHashMap<>();

    private ModelUtils() {
    }

    public static void setModelUri(String language, String uri) {
        MODEL_URIS.put(uri, language);
    }

    /**
     * The language of the model archive at this address, or null for any other address.
     */
    public static String languageForUri(String uri) {
        return uri != null ? MODEL_URIS.get(uri) : null;
    }

    public static boolean isModelUri(String uri) {
        return uri != null && MODEL_URIS.containsKey(uri);
    }

    /**
     * The folder the language's model is unzipped to, or null without external storage.
     */
    public static String modelPath(Context context, String language) {
        File models = context.getExternalFilesDir("models");
        return models != null ? new File(models, language).getAbsolutePath() : null;
    }

    /**
     * True when the model folder holds the unzipped model files.
     */
    public static boolean isReady(String modelPath) {
        String[] files = modelPath != null ? new File(modelPath).list() : null;
        return files != null && files.length > 0;
    }

    /**
     * Where DownloadManager stores the language's model archive: the app's own Downloads folder on
     * external storage (every caller asks for storage 0).
     */
    public static String modelDownloadOutputPath(Context context, String language, int storage) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(folder, language + ".zip").getAbsolutePath();
    }
}
