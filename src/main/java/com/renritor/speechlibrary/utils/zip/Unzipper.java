/*
 * Extracts a zip archive on a background thread with zip4j and reports start, progress and outcome
 * to listeners through an UnzipResultReceiver bound to the main looper. unzipAsync hands the work
 * to a fresh single-thread executor. unzipFile records zipPath for the notify methods, clears the
 * output folder, starts a threaded extraction and polls its ProgressMonitor until it leaves the
 * busy state. The running flag and zipStatus are set only for the span of one extraction.
 */
package com.renritor.speechlibrary.utils.zip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import net.lingala.zip4j.progress.ProgressMonitor;
import unzip.UnzipListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;

public class Unzipper {
    private UnzipResultReceiver resultReceiver;
    private String zipPath;

    private ProgressMonitor zipStatus;

    private boolean running;

    public Unzipper( Context context) {
        // Results are posted to the context's main looper, so listener callbacks run on the main
        // thread.
        this.resultReceiver=new UnzipResultReceiver(new Handler(context.getMainLooper()));
        running=false;
    }


    /**
     * Result codes sent: 0 start, 1 progress, 2 complete, 3 cancelled, 4 failure. Every bundle
     * carries zipPath.
     */
    private void notifySuccess() {
        Bundle data= new Bundle();
        data.putSerializable("zipPath", zipPath);
        resultReceiver.send(3, data);
    }

    private void notifyFailure(String err) {
        Bundle data= new Bundle();
        data.putSerializable("zipPath", zipPath);
        data.putSerializable("zipError", err);
        resultReceiver.send(4, data);
    }

    private void notifyComplete(String outputPath) {
        Bundle data= new Bundle();
        data.putSerializable("zipPath", zipPath);
        data.putSerializable("zipOutputPath", outputPath);
        resultReceiver.send(2, data);
    }

    private void notifyProgress(double progress) {
        Bundle data= new Bundle();
        data.putSerializable("zipPath", zipPath);
        data.putSerializable("zipProgress", progress);
        resultReceiver.send(1, data);
    }

    private void notifyStart() {
        Bundle data= new Bundle();
        data.putSerializable("zipPath", zipPath);
        resultReceiver.send(0, data);
    }

    private void unzipFile(String path, String outDir) {
        this.zipPath=path;
        File folder = new File(outDir);
        // Only top-level entries are deleted; File.delete fails on a non-empty subfolder, which
        // then remains.
        if (folder.exists() && folder.isDirectory()) {
            for (String file : folder.list()) {
                new File(folder, file).delete();
            }
        }


        try {
              notifyStart();
              running=true;
              String targetDir = outDir;
              ZipFile extr = new ZipFile(zipPath);
              // With run-in-thread on, extractAll returns at once and the work continues on
              // zip4j's own thread, which is why the monitor is polled.
              extr.setRunInThread(true);
              extr.extractAll(targetDir);
              zipStatus = extr.getProgressMonitor();
              // poll while the extraction is still busy
              while(zipStatus.getState()==1) {
                  // Progress is sent every 500 ms, e.g. a 10 s extraction yields about 20 code-1
                  // messages.
                  notifyProgress(extr.getProgressMonitor().getPercentDone());
                  try {
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                        // An interrupt becomes a RuntimeException, which is caught below and
                        // reported as code 4.
                        throw new RuntimeException(e);
                  }
              }

                // A cancelled extraction gives code 3, a failed one code 4, else code 2. Code 2
                // carries zipPath, not outDir.
                if (zipStatus.isCancelAllTasks()) {
                    notifySuccess();
                } else if (zipStatus.getResult() == ProgressMonitor.RESULT_ERROR) {
                    notifyFailure(String.valueOf(zipStatus.getException()));
                } else {
                    notifyComplete(zipPath);
                }

        } catch (Exception e) {
            // Any exception, including one from the ZipFile constructor, ends in code 4. The message
            // may be null.
            notifyFailure(e.getLocalizedMessage());
        } finally {
            // Reset even on failure, so isRunning turns false once any outcome has been sent.
            running=false;
            zipStatus=null;
        }




    }

    private void runUnzip(String path, String outDir) {
        unzipFile(path, outDir);
    }


    public void addListener(UnzipListener listener) {
        resultReceiver.addListener(listener);
    }

    public boolean isRunning() {
        return running;
    }


    public void unzipAsync(String path, String outDir) {
        // Each call creates its own executor, so concurrent calls run in parallel and share this
        // object's zipPath, running and zipStatus.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            runUnzip(path, outDir);
        });
    }
}
