package com.solsalia.callrecorderpro;

import android.app.Application;

import java.util.concurrent.Executor;

import app.recordings.AppHelper;

/**
 * The application: its start-up and shared worker pool are app.recordings.AppHelper.
 */
public class CallRecorderApplication extends Application {

    public final AppHelper helper = new AppHelper();

    /**
     * Work posted through AppSettings.postToExecutor runs on the helper's pool.
     */
    public final Executor executor = runnable -> helper.execute(runnable);

    @Override
    public void onCreate() {
        super.onCreate();
        helper.init(this);
    }
}
