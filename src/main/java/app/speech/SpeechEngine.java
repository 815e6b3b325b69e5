/*
 * Records microphone audio in 320-sample chunks and uses voice activity detection to decide when
 * speech starts and ends. Every chunk is streamed to a recognizer, which subclasses must assign
 * before calling startRecognition. startRecognition blocks until one of four things happens:
 * silence follows speech, the time limit passes, a read returns nothing, or the listening flag is
 * cleared. Events from the loop and from the recognizer become bundles sent through a result
 * receiver to the registered listener.
 */
package app.speech;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;

import com.renritor.speechlibrary.SpeechResultReceiver;
import com.renritor.speechlibrary.Vad;

import speechapi.SpeechEvent;
import speechapi.SpeechListener;
import speechapi.SpeechSettings;

import java.util.Arrays;

import stt.Recognizer;
import stt.RecognizerCallback;
import stt.SpeechResult;

import audio.AudioUtils;

/*  SpeechEngine
 *  Base speech engine: records the microphone, detects voice activity and streams
 *  the audio to a recognizer, reporting progress and results to the listener.
 */
public abstract class SpeechEngine implements RecognizerCallback {
  /**
   * Cleared by stop and by the error, result and no-voice events; the recording loop exits once it
   * is false.
   */
  private boolean listening;
  private AudioRecord audioRecord;
  private SpeechResultReceiver resultReceiver;
  
  private Vad vad;
  
  Recognizer recognizer;
  Context context;
  private SpeechListener callback;
  
  /**
   * Turns each event into a bundle sent under the event's ordinal; the terminal events also clear
   * listening.
   */
  private SpeechListener callbacks = new SpeechListener() {
    @Override
    public void onMicActivity(double sum) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("fftsum", sum);
      resultReceiver.send(SpeechEvent.MIC_ACTIVITY.ordinal(), bundle);
    }
    
    @Override
    public void onDecoding() {
      Bundle bundle = new Bundle();
      resultReceiver.send(SpeechEvent.DECODING.ordinal(), bundle);
    }
    
    @Override
    public void onStartListen() {
      Bundle bundle = new Bundle();
      resultReceiver.send(SpeechEvent.START_LISTEN.ordinal(), bundle);
    }
    
    @Override
    public void onError(int code, String err_string) {
      listening = false;
      Bundle bundle = new Bundle();
      bundle.putSerializable("result", err_string);
      resultReceiver.send(SpeechEvent.ERROR.ordinal(), bundle);
    }
    
    @Override
    public void onSttResult(SpeechResult result) {
      listening = false;
      Bundle bundle = new Bundle();
      bundle.putSerializable("result", result);
      resultReceiver.send(SpeechEvent.STT_RESULT.ordinal(), bundle);
    }
    
    @Override
    public void onNoVoice() {
      listening = false;
      Bundle bundle = new Bundle();
      resultReceiver.send(SpeechEvent.NO_VOICE.ordinal(), bundle);
    }
  };
  
  SpeechEngine(Context context) {
    this.context = context;
    resultReceiver = new SpeechResultReceiver(new Handler(context.getMainLooper()));
  }
  
  /**
   * Releases the recorder even when stop throws, then stops the detector; nulling both makes a
   * repeat call do nothing.
   */
  private void stopRecording() {
    if (audioRecord != null) {
      try {
        audioRecord.stop();
      }
      catch (java.lang.IllegalStateException e) {
        e.printStackTrace();
      }
      finally {
        audioRecord.release();
        audioRecord = null;
      }
    }
    
    if (vad != null) {
      vad.stop();
      vad = null;
    }
  }
  
  /**
   * Any failure, including a negative VAD start code or an idle recognizer, closes the stream,
   * reports an error and still releases the recorder.
   */
  public void startRecognition(SpeechSettings config, SpeechListener callback) {

    this.callback = callback;
    resultReceiver.addListener(callback);
    
    listening = true;
    vad = new Vad();


    try {
      int result_code = vad.start();
      if (result_code < 0) { throw new Exception("Error Initializing VAD: " + result_code); }

      if (!recognizer.isRunning()) { throw new Exception("Recognizer not running"); }

      long start_time = System.currentTimeMillis();
      long current_time = System.currentTimeMillis();
      long accumulated_time = 0;
      long accumulated_silence = 0;
      int time_limit = 10;
      
      audioRecord = AudioUtils.createAudioRecord(1, 16000);
      audioRecord.startRecording();

      recognizer.startStream(16000);
      callbacks.onStartListen();

      boolean voiceDetected = false;
      boolean endRecording = false;
      boolean silence_timeout = false;
      boolean noVoice = false;

      while(listening && !endRecording) {
        
        short audioData[] = new short[320];

        int read = audioRecord.read(audioData, 0, audioData.length);
        int vad_state = vad.feed(audioData, read);
        
        double[] mic_data = AudioUtils.computeFft (audioData, 0, read);
        
        double sum = Arrays.stream(mic_data).sum();
        double ave = sum / mic_data.length;
        
        callbacks.onMicActivity(ave);
        
        long new_time = System.currentTimeMillis();
        
        // On Silence..
        if (vad_state == 0) {
          // If we have been speaking... count silence time
          if (voiceDetected) {
            // Silence before detected voice is ignored; afterwards silent gaps add up, e.g. 600 ms
            // three times gives 1800 ms and ends recording.
            accumulated_silence += new_time - current_time;
            if (accumulated_silence > 1500) { silence_timeout = true; }
          }
        }
        // On Voice...
        else {
          // Voiced time adds up across chunks; only past 250 ms does it count as speech, so short
          // noises do not.
          accumulated_time += new_time - current_time;
          if (accumulated_time > 250) { voiceDetected = true; }
          
          for (int i=0; i < audioData.length; i++) {
            // Voice chunks are amplified 5 times before reaching the recognizer; the result is
            // clamped to the short range, e.g. 10000 becomes 32767.
            audioData[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, audioData[i] * 5));
          }
        }
        
        // Every chunk, voiced or silent, reaches the recognizer.
        recognizer.writeAudio(audioData, 0, read);
        
        if (voiceDetected && silence_timeout) {
          endRecording = true;
        }
        
        // Time limit reached; without any voice it is reported as no voice
        if (((new_time - start_time) / 1000) > time_limit) {
          // Integer division truncates: 10999 ms gives 10 and continues, so a limit of 10 ends the
          // loop at 11000 ms.
          endRecording = true;
          
          if (!voiceDetected) {
            noVoice = true;
          }
        }
        
        // A read of zero or an error code stops the loop without setting noVoice, so the audio
        // gathered so far is still processed.
        if (read > 0) {
          current_time = new_time;
        }
        else {
          break;
        }
      }

      recognizer.endStream();
      if (noVoice) {
        callbacks.onNoVoice();
      }
      else {
        recognizer.processAudio();
      }

    } catch (Exception e) {
      recognizer.endStream();
      callbacks.onError(0, e.getLocalizedMessage());
      e.printStackTrace();
    } finally {
      stopRecording();
    }
  }
  
  /**
   * Clearing the flag makes a running loop exit after its current chunk.
   */
  public void stop() {
    boolean wasListening = listening;
    resultReceiver.removeListener(callback);
    listening = false;
    // A running recognition releases the recorder itself once its loop exits.
    if (!wasListening) {
      stopRecording();
    }
  }
  
  /**
   * Recognizer callbacks go through the same internal listener, so they reach the receiver like
   * loop events.
   */
  @Override
  public void onDecodeStart() {
    callbacks.onDecoding();
  }
  
  @Override
  public void notifyResult(SpeechResult result) {
    callbacks.onSttResult(result);
  }
  
  @Override
  public void notifyError(String err_string) {
    callbacks.onError(0, err_string);
  }
  
  public boolean isListening() {
    return listening;
  }
}
