package com.renritor.speechlibrary.utils.zip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import a7.a_2;
import unzip.UnzipListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t6.b_2;

public class Unzipper {
    private UnzipResultReceiver resultReceiver;
    private String zipPath;

    private a_2 zipStatus;

    private boolean running;

    public Unzipper( Context context) {
        // The handler uses the main looper, so listeners run on the main thread while extraction
        // runs on a worker.
        this.resultReceiver=new UnzipResultReceiver(new Handler(context.getMainLooper()));
        running=false;
    }


    /**
     * Result codes sent: 0 start, 1 progress, 2 complete, 3 success, 4 failure. Every bundle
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

    /**
     * Only direct entries of outDir are deleted. A non-empty subdirectory stays, because
     * File.delete fails on it without throwing.
     */
    private void unzipFile(String path, String outDir) {
        this.zipPath=path;
        File folder = new File(outDir);
        if (folder.exists() && folder.isDirectory()) {
            for (String file : folder.list()) {
                new File(folder, file).delete();
            }
        }


        try {
              notifyStart();
              running=true;
              String targetDir = outDir;
              b_2 extr = new b_2(zipPath);
              extr.e(true);
              extr.a(targetDir);
              zipStatus = extr.c();
              // poll while the extraction is still busy
              while(zipStatus.d()==1) {
                  notifyProgress(extr.c().c());
                  try {
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                        // Rethrown so the outer catch reports the interrupt as a failure with code
                        // 4.
                        throw new RuntimeException(e);
                  }
              }

                // The result of e() decides between code 3 and code 2. Code 2 carries zipPath, not
                // outDir.
                if (zipStatus.e()) {
                    notifySuccess();
                } else {
                    notifyComplete(zipPath);
                }

        } catch (Exception e) {
            // Any exception, including one from the b_2 constructor, ends in code 4. The message
            // may be null.
            notifyFailure(e.getLocalizedMessage());
        } finally {
            // Reset whether extraction succeeded or failed, so isRunning() turns false after
            // either outcome.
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
        // Every call creates its own single-thread executor, so extraction always runs off the
        // calling thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            runUnzip(path, outDir);
        });
    }
}
