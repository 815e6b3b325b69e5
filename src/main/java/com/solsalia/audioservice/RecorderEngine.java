package com.solsalia.audioservice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.solsalia.naudio.Conf;
import com.solsalia.naudio.ConfProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.playerapi.CallInfo;
import app.playerapi.RecordingCallInfo;
import app.playerapi.RecordingConfig;
import app.playerapi.RecordingHandler;
import app.playerapi.RecordingResult;

import audio.recorder.RawAudioRecorder;
import audio.recorder.Recorder;
import audio.recorder.RecorderSettings;
import audio.recorder.SoundRecorderFactory;

/**
 * Class responsible of the recording functionality.
 */
class RecorderEngine {

    private Recorder recorder;

    private int recordMethod;
    private int sampleRate;
    private int format;
    private int audioSource;
    private boolean forceVoiceCall;
    private Conf conf;

    private boolean recording = false;

    private Context context;

    private String params;

    /**
     * Contains the path to the output file.
     */
    private RecordingResult outputFile;

    /**
     * Policy for handling recording request, provides the recording configuration,
     * resolves the call paths and is told when a recording stops.
     */
    private RecordingHandler recordingPolicy;

    /**
     * Provides the current call when toggling the recording.
     */
    private RecorderServiceApi sourceProvider;

    public RecorderEngine(Context context) {
        this.context = context;
    }

    /**
     * Reloads the config on every call, so each recording uses the policy's current settings. A
     * method other than 0, 1 or 2 leaves recorder as it was.
     */
    private void createRecorder() {

        // Retrieve or load latest configuration.
        loadConf();

        // Record method: 0 legacy, 1 low level, 2 media recorder
        if(recordMethod == 0) {
            // The legacy method records 16-bit mono PCM into a WAV file.
            try {
                recorder = new RawAudioRecorder("wav", audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 0);
            } catch (Exception e) {
                Log.e("RecorderServiceImpl", "AudioConf - Failed to create legacy recorder", e);
                recorder = null;
            }
        } else if(recordMethod == 1) {

            // Create the recorder settings encapsulating the current recording preferences
            RecorderSettings settings = new RecorderSettings() {
                @Override
                public int getEncoding() {
                    return AudioFormat.ENCODING_PCM_16BIT;
                }

                @Override
                public int getAudioSource() {
                    return audioSource;
                }

                @Override
                public int getChannelConfig() {
                    return AudioFormat.CHANNEL_IN_MONO;
                }

                @Override
                public int getWavSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getAmplification() {
                    return 0;
                }

                @Override
                public boolean isSilenceDetectionEnabled() {
                    return false;
                }

                @Override
                public boolean useLowLevelRecording(String uri) {
                    return true;
                }

                @Override
                public int getBitRate() {
                    return 64;
                }

                @Override
                public int getAacSampleRate() {
                    return sampleRate;
                }
            };

            // Use the recorder factory to create an appropriate
            // recorder implementation.
            SoundRecorderFactory recorderFactory = new SoundRecorderFactory(context, settings);
            // The factory gets the settings plus the file extension of the configured format, the
            // same extension used for the output path.
            recorder = recorderFactory.createRecorder(MediaService.getFileExtension(format));

        } else if(recordMethod == 2) {


            // Identical to the method 1 settings except that useLowLevelRecording returns false.
            RecorderSettings settings = new RecorderSettings() {
                @Override
                public int getEncoding() {
                    return AudioFormat.ENCODING_PCM_16BIT;
                }

                @Override
                public int getAudioSource() {
                    return audioSource;
                }

                @Override
                public int getChannelConfig() {
                    return AudioFormat.CHANNEL_IN_MONO;
                }

                @Override
                public int getWavSampleRate() {
                    return sampleRate;
                }

                @Override
                public int getAmplification() {
                    return 0;
                }

                @Override
                public boolean isSilenceDetectionEnabled() {
                    return false;
                }

                @Override
                public boolean useLowLevelRecording(String uri) {
                    return false;
                }

                @Override
                public int getBitRate() {
                    return 64;
                }

                @Override
                public int getAacSampleRate() {
                    return sampleRate;
                }
            };

            SoundRecorderFactory recorderFactory = new SoundRecorderFactory(context, settings);
            recorder = recorderFactory.createRecorder(MediaService.getFileExtension(format));


        }

    }
    /**
     * Loads recording parameters from the recording policy.
     */
    private void loadConf() {
        // recordingPolicy must be set by init() before any recording; otherwise this throws
        // NullPointerException.
        RecordingConfig config = recordingPolicy.getConfig();

        recordMethod = config.getMethod();
        audioSource = config.getAudioSource();
        format = config.getFormat();
        sampleRate = config.getSampleRate();
        forceVoiceCall = config.isForceVoiceCall();
        params = config.getParams();

        Log.d("RecorderServiceImpl", String.format("AudioConf - AudioSource: %d, SampleRate: %d, force voice call: %s",
                audioSource, sampleRate, forceVoiceCall));
    }

    /**
     * Initializes the recording engine from the specified recording policy
     * @param recordingPolicy - Recording configuration to use.
     */
    public void init(RecordingHandler recordingPolicy) {

        // Retrieve the audio configuration for the call recording.
        ConfProvider confProvider = new ConfProvider();

        conf = confProvider.create();
        // A null conf is tolerated, since every phone-specific step checks conf first.
        if(conf == null) {
            Log.d("RecorderServiceImpl", "AudioConf: not available!!!");
        }


        this.recordingPolicy = recordingPolicy;

    }

    /**
     * Pauses the ongoing recording.
     */
    public void pause() {

        // Acts only while recording with a recorder that is not paused; any other state is only
        // logged.
        if (!hasActiveRecorder() && isRecording()) {

            if(recorder != null) {
                recorder.pause();
            }
            return;

        }
        Log.d("RecorderServiceImpl", "Illegal state");
    }

    /**
     * Resumes a paused recording.
     */
    public void resume() {
        // Acts only while recording and the recorder reports itself paused.
        if (hasActiveRecorder()) {
            if(recorder != null) {
                recorder.resume();
            }
        }

    }

    public void startRecording(RecordingCallInfo callInfo) {

        Log.d("RecorderServiceImpl", "AudioConf - Start recording");
        // A second start while recording is ignored, so the first output path and recorder are
        // kept.
        if (isRecording()) {
            Log.d("RecorderServiceImpl", "Already recording");
            return;
        }

        // Created before the phone-specific phase, which needs the recorder's audio session id.
        createRecorder();
        if (recorder == null) {
            Log.e("RecorderServiceImpl", "AudioConf - No recorder available");
            return;
        }

        // Configure any phone specific api.
        if(forceVoiceCall && conf != null && callInfo.getCallInfo() != null) {
            // phase1 runs before the recorder starts and phase2 after it, both only with
            // forceVoiceCall, an available conf and an attached call. Only a RawAudioRecorder
            // hands over its AudioRecord.
            if(recorder instanceof RawAudioRecorder) {
                RawAudioRecorder rawRecorder = (RawAudioRecorder)recorder;
                conf.phase1(context, rawRecorder.getAudioRecord(),
                        recorder.getAudioSessionId(), MediaRecorder.AudioSource.MIC);
            } else {
                conf.phase1(context, null, recorder.getAudioSessionId(), MediaRecorder.AudioSource.MIC);
            }

        }

        try {

            // Retrieve the target directory from the specified path
            String directory = callInfo.getDirectory();
            // A null directory falls back to Recordings/Voice under external storage.
            if(directory == null) {
                // Otherwise use the default directory
                directory  = getDefaultDirectory();
            }

            String targetDir = directory;
            // Create directory if not already available
            File testDir = new File(targetDir);

            if (!testDir.exists()) {
                // mkdirs also creates any missing parent directories.
                testDir.mkdirs();
            }

            // For example directory /sdcard/Recordings/Calls, file name call1 and extension wav
            // give /sdcard/Recordings/Calls/call1.wav.
            final String path = String.format("%s/%s.%s",
                    targetDir, callInfo.getFileName(), MediaService.getFileExtension(format));

            // Set before start, so outputFile names this path even if starting fails.
            outputFile = new RecordingResult() {
                @Override
                public String getPath() {
                    return path;
                }
            };

            // Start recording
            recorder.start(path);
        } catch (IOException e) {
            // A failed start leaves recording false, so callers see no recording to stop.
            Log.e("RecorderServiceImpl", "AudioConf - Failed to start recording", e);
            return;
        }



        if(forceVoiceCall && conf != null && callInfo.getCallInfo() != null) {
            // Second phase of the phone specific configuration.
            conf.phase2();
            // getActiveRecordingConfigurations exists from API 24 (N) on; the loop only logs each
            // source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // Log the audio sources of the active recordings.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                final List<AudioRecordingConfiguration> configs = audioManager.getActiveRecordingConfigurations();
                for (final AudioRecordingConfiguration config : configs) {
                    Log.d("RecorderServiceImpl", String.format("AudioConf - Recording audio source: %d", config.getClientAudioSource()));
                }
            }
        }

        recording = true;
    }

    public void stopRecording() {

        Log.d("RecorderServiceImpl", "AudioConf - Stop recording");

        // Needs a recorder from an earlier startRecording; otherwise this throws
        // NullPointerException.
        recorder.stop();

        // Unlike in startRecording, phase2 here needs only forceVoiceCall and conf, not an
        // attached call.
        if(forceVoiceCall) {
            if(conf != null) {
                conf.phase2();
            }

        }

        recording = false;

        if(recordingPolicy != null) {
            // The policy is told after recording is cleared, so it sees isRecording() false;
            // outputFile holds the last started path, or null if none.
            recordingPolicy.onRecordingStopped(outputFile);
        }

        if(recorder.isSilent()) {
            Log.i("RecorderServiceImpl", "Zero recording!!!!!!");
        }

    }

    /**
     * Toggles recording according to the current state.
     */
    public void toggle() {

        // sourceProvider must be set by setSource(); with no current call the toggle does nothing.
        CallInfo audioInfo = sourceProvider.getAudioInfo();
        if(audioInfo == null) {
            return;
        }

        String fileName = recordingPolicy.resolveCallPath(audioInfo);
        // Starts only with a resolved path while idle; every other case, including a null path
        // while idle, calls stopRecording().
        if (fileName != null && !recording) {
            startRecording(createSession(fileName, audioInfo));
        } else {
            stopRecording();
        }

    }

    private String getDefaultDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/Voice";
    }

    RecordingCallInfo createSession(final String fileName, final CallInfo callInfo) {
        return new RecordingCallInfo() {
            @Override
            public String getFileName() {
                return fileName;
            }

            @Override
            public String getDirectory() {
                // Sessions made here always save under Recordings/Calls on external storage, not
                // the Recordings/Voice default.
                return Environment.getExternalStorageDirectory() + "/Recordings/Calls";
            }

            @Override
            public CallInfo getCallInfo() {
                return callInfo;
            }
        };
    }


    public long getDuration() {
        // Needs a recorder created by an earlier startRecording.
        return recorder.getElapsedSeconds();
    }

    public void handleMessage(Message msg) {

        int what = msg.what;
    }

    boolean hasActiveRecorder() {
        // True only while recording and the recorder reports itself paused.
        return recording && recorder != null && recorder.isPaused();
    }


    public boolean isRecording() {
        return this.recording;
    }

    public void setSource(RecorderServiceApi callInfoProvider) {
        this.sourceProvider = callInfoProvider;
    }
}
