/*
 * Declares native start, feed and stop calls; loading the class loads webrtc_jni.
 */
package com.renritor.speechlibrary;

public class Vad {

    public native int start();
    public native int feed(short data[],int size);
    public native int stop();


    static {
        System.loadLibrary("webrtc_jni");
    }

}
