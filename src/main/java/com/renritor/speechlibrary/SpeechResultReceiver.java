/*
 * Fans results delivered to an Android ResultReceiver out to the registered SpeechListener
 * objects. onReceiveResult runs on the handler given at construction and passes each result code
 * and Bundle to dispatchResult once per listener. The result code is taken as a SpeechEvent
 * ordinal, and which Bundle keys are read depends on that event.
 */
package com.renritor.speechlibrary;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import speechapi.SpeechListener;
import speechapi.SpeechEvent;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import stt.SpeechResult;

public class SpeechResultReceiver extends ResultReceiver {

    private ArrayList<SpeechListener> listeners = new ArrayList<>();

    public SpeechResultReceiver(Handler handler) {
        super(handler);
    }

    private static void dispatchResult(int resultCode, Bundle resultData, SpeechListener listener) {


        // A code outside the enum's range throws ArrayIndexOutOfBoundsException, so the constant
        // order in SpeechEvent must match the codes the sender uses.
        switch (SpeechEvent.values()[resultCode]) {
            case STT_RESULT: {


                  listener.onSttResult((SpeechResult)resultData.getSerializable("result"));

                } break;

                case DECODING:
                    listener.onDecoding();
                    break;

                case MIC_ACTIVITY:
                    listener.onMicActivity(resultData.getDouble("fftsum"));
                    break;

                case START_LISTEN:
                    listener.onStartListen();
                    break;

                case NO_VOICE:
                    listener.onNoVoice();
                    break;
                case ERROR:
                    listener.onError(
                            resultData.getInt("errorType"),
                            resultData.getString("result"));
                    break;

                default:
                    break;
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        try {
            // If a listener adds or removes listeners during dispatch, the exception is only
            // printed, and the listeners not yet reached miss this result.
            listeners.forEach(l -> dispatchResult(resultCode, resultData, l));

        } catch (ConcurrentModificationException exception) {
            exception.printStackTrace();
        }
    }


    public void addListener(SpeechListener l) {
        listeners.add(l);
    }


    public void removeListener(SpeechListener l) {
        listeners.remove(l);
    }

}
