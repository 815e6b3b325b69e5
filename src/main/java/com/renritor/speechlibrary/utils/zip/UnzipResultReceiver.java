package com.renritor.speechlibrary.utils.zip;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import unzip.UnzipListener;

/**
 * Hands Unzipper's results to its listeners: 0 start, 1 progress, 2 finished, 3 cancelled,
 * 4 error. Every bundle carries "zipPath".
 */
public class UnzipResultReceiver extends ResultReceiver {

    private final List<UnzipListener> listeners = new ArrayList<>();

    public UnzipResultReceiver(Handler handler) {
        super(handler);
    }

    public void addListener(UnzipListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String zipPath = resultData.getString("zipPath");
        for (UnzipListener listener : listeners) {
            switch (resultCode) {
                case 0:
                    listener.onUnzipStart(zipPath);
                    break;
                case 1:
                    listener.onUnzipProgress(zipPath, resultData.getDouble("zipProgress"));
                    break;
                case 2:
                    listener.onUnzipFinish(zipPath, resultData.getString("zipOutputPath"));
                    break;
                case 3:
                    listener.onUnzipCancelled(zipPath);
                    break;
                case 4:
                    listener.onUnzipError(zipPath, resultData.getString("zipError"));
                    break;
                default:
                    break;
            }
        }
    }
}
