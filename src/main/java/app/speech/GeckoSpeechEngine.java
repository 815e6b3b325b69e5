/*
 * Picks a recognizer before each run: the default recognizer when no web executor was given,
 * otherwise one that uses the executor.
 */
package app.speech;

import android.content.Context;

import speechapi.SpeechListener;
import speechapi.SpeechSettings;

import stt.DefaultRecognizer;
import stt.GeckoRecognizer;

import org.mozilla.geckoview.GeckoWebExecutor;

public class GeckoSpeechEngine extends SpeechEngine {
  
  private GeckoWebExecutor executor;
  
  public GeckoSpeechEngine(Context context, GeckoWebExecutor executor) {
    super(context);
    this.executor = executor;
  }
  
  @Override
  public void startRecognition(SpeechSettings config, SpeechListener callback) {
    
    if (executor == null) {
      recognizer = new DefaultRecognizer (context, config, this);
    }
    else {
      recognizer = new GeckoRecognizer (context, config, this, executor);
    }
    
    // The recognizer must be assigned before this call, because the base recording loop uses it at
    // once.
    super.startRecognition(config, callback);
  }

}
