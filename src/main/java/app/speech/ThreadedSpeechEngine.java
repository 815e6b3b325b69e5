/*
 * Creates a threaded recognizer and starts it on its own thread named "STT Thread". The recognizer
 * is running before the base engine's blocking loop starts feeding it audio.
 */
package app.speech;

import android.content.Context;

import speechapi.SpeechListener;
import speechapi.SpeechSettings;

import stt.ThreadedRecognizer;

public class ThreadedSpeechEngine extends SpeechEngine {
  
  public ThreadedSpeechEngine(Context context) {
    super(context);
  }
  
  @Override
  public void startRecognition(SpeechSettings config, SpeechListener callback) {
    recognizer = new ThreadedRecognizer (context, config, this);
    Thread thread = new Thread((ThreadedRecognizer) recognizer, "STT Thread");
    thread.start();
    
    super.startRecognition(config, callback);
  }

}
