package com.priveno.speech.recognition;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

import java.io.File;
import java.util.Arrays;

/**
 * Single shared instance that starts the native recognition session and feeds it microphone or
 * stream audio through a SpeechReaderManager.
 */
public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";

    /**
     * Message codes for SpeechEventHandler. Only energy, partial results and final results with
     * confidences go through the handler; the other callbacks run on whichever thread raised them.
     */
    private static final int EVENT_ENERGY = 0;
    private static final int EVENT_PARTIAL = 1;
    private static final int EVENT_FINAL = 2;
    private SpeechEventHandler mSpeechEventHandler;

    /**
     * Predefined values for setLanguage. Korean is the default.
     */
    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
    }

    /**
     * Predefined encoding names. SPEEX is the default held in mEncoding.
     */
    public class Encoding {
        public static final String SPEECH_ADPCM = "ADPCM";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

    /**
     * Codes passed to Listener.onError. Failures from SpeechReaderManager always arrive as 1,
     * which equals ERROR_AUDIO.
     */
    public class ErrorCode {
        public static final int ERROR_NONE = 0;

        public static final int ERROR_AUDIO = 1;

        public static final int ERROR_NETWORK = 2;
        public static final int ERROR_NETWORK_TIMEOUT = 3;
        public static final int ERROR_NO_RESULT = 4;

        public static final int ERROR_CLIENT_INETRNAL = 5;

        public static final int ERROR_SERVER_INTERNAL = 6;
        public static final int ERROR_SERVER_TIMEOUT = 7;
        public static final int ERROR_SERVER_AUTHENTICATION = 8;
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD = 9;
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS = 10;
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE = 11;
        public static final int ERROR_SERVER_USERDICT_EMPTY = 12;
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13;
        public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN = 14;

        public static final int ERROR_AUDIO_DATA_WAIT_TIMEOUT = 15;
    }

    private String mHost = "";
    private int mPort = 0;
    /**
     * Milliseconds, as setTimeout's msec parameter states.
     */
    private int mTimeout = 5000;
    private int mRecordSpeechInterval = 20;
    private int mSendSpeechInterval = 100;
    private int mRecognitionInterval = 20;
    private String mApiKey = "unknown";
    private String mAppID = "unknown";
    private String mLanguage = Language.LANGUAGE_KO;
    private String mEncoding = Encoding.SPEECH_SPEEX;
    private String mService = "DICTATION";
    private String mUUID = "unknown";
    /**
     * Hardware name and OS release are read once, when the instance is constructed.
     */
    private String mModel = android.os.Build.HARDWARE;
    private String mOS = "Android-" + android.os.Build.VERSION.RELEASE;
    private String mUserDict = "";
    private String mPingpongDictPath = "";
    private String mPingpongConfPath = "";
    private int mPingpongConfFlag = 0;
    private String mReserve1 = "";
    private String mReserve2 = "";
    private String mReserve3 = "";
    private String mReserve4 = "";
    private String mReserve5 = "";
    private String mReserve6 = "";
    private String mReserve7 = "";
    private String mReserve8 = "";
    private String mReserve9 = "";
    /**
     * Also holds the VAD flag as text. setVAD writes "true" or "false" here, and a later
     * setReserve10 replaces it.
     */
    private String mReserve10 = "false";
    private int mRecordingFlag = 0;
    private String mRecordingPath = "";
    private int mEncryptTextFlag = 0;
    private String mNBest = "nbest";
    /**
     * Kept in step with the reader manager's rate by setSampleRate.
     */
    private int mSampleRate = 16000;
    private int mNBestConfCut = 0;

    /**
     * Static, so the library is loaded once per process and the context is shared by every caller.
     */
    private static boolean isLibraryLoaded = false;
    private Listener mListener = null;
    /**
     * The constructor replaces this manager; only that replacement gets the listener.
     */
    private SpeechReaderManager mSpeechReaderManager = new SpeechReaderManager();
    private SpeechReader mSpeechReader = null;
    private static Context mContextGet;


    /**
     * Initialize Pingpong speech library
     * Load speech libraries and a record shared pre library
     * This method have to be called at first time
     *
     * @return true: success, false: failed
     */
    public static boolean initializeLibrary(Context context) {
        // A null context keeps the earlier one. startListening and checkBluetoothAndInit both need
        // a context to have been set here.
        if (context != null) {
            mContextGet = context;
        }

        // The context is updated even when the library was already loaded.
        if (isLibraryLoaded) return true;
        if (LibraryLoader.initializeLibrary()) {
            isLibraryLoaded = true;
            return true;
        }
        return false;
    }

    /**
     * Finalize Pingpong speech library
     */
    public static void finalizeLibrary() {
        // Stops a running session and waits for it to end. The shared instance itself is kept.
        if (mSavedSpeechRecognizer != null && mSavedSpeechRecognizer.isRunning()) {
            mSavedSpeechRecognizer.stopListening();
            mSavedSpeechRecognizer.join();
        }
    }

    /**
     * Get version of library
     *
     * @return version string if it succeeds, empty string if it fails
     */
    public static native String getVersion();


    /**
     * Get session ID
     *
     * @return session ID if it succeeds, empty string if it fails
     */
    public static native String getSessionID();

    //singleton mode
    private static SpeechRecognizer mSavedSpeechRecognizer = null;

    /**
     * Get instance of SpeechRecognizer to use microphone
     * SpeechRecognizer is singleton
     *
     * @return instance of SpeechRecognizer
     */
    public static SpeechRecognizer getInstance() {

        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        // Every call replaces the reader on the shared instance with a new AndroidSpeechReader.
        // The most recent getInstance call decides the audio source.
        mSavedSpeechRecognizer.mSpeechReader = new AndroidSpeechReader();
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizer.mSpeechReader);

        return mSavedSpeechRecognizer;
    }

    /**
     * Get instance of SpeechRecognizer to use speech stream
     * SpeechRecognizer is singleton
     *
     * @param speechReader the instance of SpeechReader
     * @return instance of SpeechRecognizer
     */
    public static SpeechRecognizer getInstance(SpeechReader speechReader) {

        if (mSavedSpeechRecognizer == null) {
            mSavedSpeechRecognizer = new SpeechRecognizer();
        }
        // Replaces any reader set earlier, including a microphone reader.
        mSavedSpeechRecognizer.mSpeechReader = speechReader;
        mSavedSpeechRecognizer.mSpeechReaderManager.setAudioReader(speechReader);

        return mSavedSpeechRecognizer;
    }


    /**
     * Constructor - sets up the speech reader listener and the event handler
     * Called through getInstance() when no instance exists yet
     */
    private SpeechRecognizer() {
        // Bridges reader events to this class. Each frame goes to the native addSpeech, and its
        // result is reported as the energy level.
        mSpeechReaderManager = new SpeechReaderManager();
        mSpeechReaderManager.setListener(new SpeechReaderManager.Listener() {
            @Override
            public void onStart() {
                // Runs on the reader thread before the reader is initialized, so onReady can come
                // before an audio error.
                if (mListener != null) mListener.onReady();
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onRecord(short[] speech) {
                // The int returned by addSpeech is posted as the energy value; it is not checked.
                int energy = addSpeech(speech);
                handleOnEnergyChanged(energy);
            }

            @Override
            public void onError(int code) {
                // Reader failures always report code 1 with a fixed message, directly on the
                // reader thread.
                handleOnError(code, "failed AudioRecorder");
            }
        });

        // A Handler built without a Looper attaches to the thread that first calls getInstance.
        // That thread must have a Looper, and every posted event runs there.
        mSpeechEventHandler = new SpeechEventHandler();
    }

    /**
     * Set speech server
     *
     * @param server the host name or IP
     * @param port the port number
     */
    public void setServer(String server, int port) {
        Log.d("trace", "server : " + server + ", port : " + port + " is set");
        mHost = server;
        mPort = port;
    }

    /**
     * Set listener to receive speech recognition processing events
     *
     * @param listener the listener
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Set service to recognize speech
     *
     * @param service the service
     */
    public void setService(String service) {
        // Aliases map to one canonical service name, and unlisted values are stored unchanged. A
        // null service throws NullPointerException, as a switch on a String does.
        switch (service) {
            case "SERVICE_WAKEUP":
            case "WAKEUP":
                mService = "WAKEUP";
                break;
            case "SERVICE_EIWR":
            case "EIWR":
            case "EWORD":
                mService = "EWORD";
                break;
            case "SERVICE_IWR":
            case "WORD":
                mService = "WORD";
                break;
            case "SERVICE_DICTATION":
            case "DICTATION":
                mService = "DICTATION";
                break;
            case "SERVICE_WEB":
            case "WEB":
            case "SEARCH":
                mService = "WEB";
                break;
            case "SERVICE_LOCAL":
            case "LOCAL":
                mService = "LOCAL";
                break;
            case "SERVICE_KIDSAPP":
            case "KIDSAPP":
                mService = "KIDSAPP";
                break;
            case "SERVICE_TEST":
            case "TEST":
                mService = "TEST";
                break;
            case "KAKAO":
                mService = "KAKAO";
                break;
            case "LGUP_DICTATION":
                mService = "LGUP_DICTATION";
                break;
            case "LGUP_WORD":
                mService = "LGUP_WORD";
                break;
            case "LGUP_PHNNUM":
                mService = "LGUP_PHNNUM";
                break;
            default:
                mService = service;
                break;
        }
    }

    /**
     * Set language to recognize speech
     *
     * @param language the language
     */
    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Set user dictionary to recognize speech
     *
     * @param userDict the user dictionary
     */
    public void setUserDict(String userDict) {
        mUserDict = userDict;
    }

    /**
     * Set user ID for request
     *
     * @param uuid the user ID
     */
    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    /**
     * Set API KEY for request
     *
     * @param apiKey the API key
     */
    public void setAPIKey(String apiKey) {
        mApiKey = apiKey;
    }

    /**
     * Set timeout
     *
     * @param msec timeout
     */
    public void setTimeout(int msec) {
        mTimeout = msec;
    }

    /**
     * Set ASR engine dictionary path
     *
     * @param pingpongDictPath dictionary path
     */
    public void setPingpongDictPath(String pingpongDictPath) {
        mPingpongDictPath = pingpongDictPath;
    }

    /**
     * Set options
     * @param reserve the reserve
     */
    public void setReserve1(String reserve) {
        mReserve1 = reserve;
    }

    public void setReserve2(String reserve) {
        mReserve2 = reserve;
    }

    public void setReserve3(String reserve) {
        mReserve3 = reserve;
    }

    public void setReserve4(String reserve) {
        mReserve4 = reserve;
    }

    public void setReserve5(String reserve) {
        mReserve5 = reserve;
    }

    public void setReserve6(String reserve) {
        mReserve6 = reserve;
    }

    public void setReserve7(String reserve) {
        mReserve7 = reserve;
    }

    public void setReserve8(String reserve) {
        mReserve8 = reserve;
    }

    public void setReserve9(String reserve) {
        mReserve9 = reserve;
    }

    public void setReserve10(String reserve) {
        mReserve10 = reserve;
    }

    /**
     * Set Path of pingpongconf
     *
     * @param pingpongConfPath pingpongconf file path to set ping flags
     */
    public void setPingpongConfPath(String pingpongConfPath) {
        mPingpongConfPath = pingpongConfPath;
    }

    /**
     * Set Flag of pingpong
     *
     * @param pingpongConfFlag pingpongconf flags
     */
    public void setPingpongConfFlag(int pingpongConfFlag) {
        mPingpongConfFlag = pingpongConfFlag;
    }

    /**
     * Set recording path, creating the directory if it does not exist
     *
     * @param recordingPath recording path
     */
    public void setRecordingPath(String recordingPath) {
        Log.d(TAG, "setRecordingPath() - recordingPath : " + recordingPath);
        // A failed mkdirs is only logged; the path is stored anyway.
        File path = new File(recordingPath);
        if (!path.exists() && !path.mkdirs()) {
            Log.d(TAG, "setRecordingPath() - create directory failed");
        }
        mRecordingPath = recordingPath;
    }

    /**
     * Set flag of VAD
     *
     * @param vad flag of VAD
     */
    public void setVAD(boolean vad) {
        Log.d("trace", "VAD : " + vad);
        if (vad) {
            mReserve10 = "true";
        } else {
            mReserve10 = "false";
        }
    }

    /**
     * Set recording flag
     *
     * @param recordingFlag recording flag
     */
    public void setRecordingFlag(int recordingFlag) {
        mRecordingFlag = recordingFlag;
    }

    /**
     * Set encrypt text flag
     *
     * @param encryptTextFlag encrypt text flag
     */
    public void setEncryptTextFlag(int encryptTextFlag) {
        mEncryptTextFlag = encryptTextFlag;
    }

    /**
     * Set N-Best
     *
     * @param nBest nbest flag
     */
    public void setNBest(String nBest) {
        mNBest = nBest;
    }

    /**
     * Set Sampling rate
     *
     * @param sampleRate sampling rate
     */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        // The manager changes its frame size only for 8000 Hz.
        mSpeechReaderManager.setSamplingRate(sampleRate);
    }

    /**
     * Set the flag to response with only N-Best which could be over confidence
     *
     * @param nBestConfCut confidence
     */
    public void setNBestConfCut(int nBestConfCut) {
        mNBestConfCut = nBestConfCut;
    }

    /**
     * Set RecordSpeech Interval time
     *
     * @param time RecordSpeechInterval
     */
    public void setRecordSpeechInterval(int time) {
        mRecordSpeechInterval = time;
    }

    /**
     * Set SendSpeech Interval time
     *
     * @param time SendSpeechInterval
     */
    public void setSendSpeechInterval(int time) {
        mSendSpeechInterval = time;
    }

    /**
     * Set Recognition Interval time
     *
     * @param time RecognitionInterval
     */
    public void setRecognitionInterval(int time) {
        mRecognitionInterval = time;
    }

    /**
     * On API level 23 and above, routes audio through Bluetooth SCO when Bluetooth is enabled,
     * and back to normal mode when it is disabled
     */
    public void checkBluetoothAndInit() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Audio routing is changed only on API level 23 and above; older devices are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (bluetoothAdapter == null) {
                Log.d("trace", "no bluetooth supported");  //bluetooth not supported
            } else if (bluetoothAdapter.isEnabled()) {   //true if enabled and false if not
                // Uses the static context from initializeLibrary, which must have been given a
                // non-null context.
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                am.setSpeakerphoneOn(false);
                am.setBluetoothScoOn(true);
                am.startBluetoothSco();
                // Call mode stays in effect until this method runs again with Bluetooth disabled.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {                                       //bluetooth disabled
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                // Undoes the enabled branch: normal mode first, then SCO off.
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * Start speech recognition process with microphone
     *
     * @return value to indicate whether speech start invoked successful
     */
    public boolean startListening() {
        Log.d(TAG, "startListening()");

        // Needs the context from initializeLibrary. The package info is passed to the native
        // session start.
        try {
            Log.d(TAG, "startListening()" + mContextGet.getPackageName());
            if (mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null) {
                Log.d(TAG, "startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }
            PackageInfo packInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            boolean ret = startListeningJNI(packInfo);
            // The reader thread starts only after the native session has started. On failure no
            // audio is read.
            if (ret) {
                mSpeechReaderManager.start();
                return true;
            } else {
                Log.d(TAG, "startListening() - startListeningJNI: " + ret);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "startListening() - NameNotFoundException");
        }

        return false;
    }

    /**
     * Stop speech recognition process
     *
     * @return value to indicate whether speech stop invoked successful
     */
    public boolean stopListening() {
        // Stops only the native session. The reader thread keeps reading until the end-point or
        // inactivity callback, or cancel(), stops it.
        return stopListeningJNI();
    }

    /**
     * Cancel speech recognition process
     *
     * @return value to indicate whether speech cancel invoked successful
     */
    public boolean cancel() {
        // The reader is signalled before the native cancel, but cancel() does not wait for the
        // reader thread to end.
        mSpeechReaderManager.cancel();
        return cancelJNI();
    }

    /**
     * Wait until session is finished.
     */
    public void join() {
        // Waits for the reader thread first, then for the native session.
        mSpeechReaderManager.join();
        joinJNI();
    }

    /**
     * Get speech recognition session status
     *
     * @return value to indicate whether session is running
     */
    public boolean isRunning() {
        return isRunningJNI();
    }

    /**
     * Get sent speech data size in current session
     *
     * @return the sent session data size if it succeeds, 0 if it fails
     */
    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    /**
     * Get received speech data size in current session
     *
     * @return the received session data size if it succeeds, 0 if it fails
     */
    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }


    //callback functions

    /**
     * Called after inactivity; stops reading speech
     */
    private void handleOnInactive() {
        Log.d(TAG, "handleOnInactive");
        try {
            // An interrupted 10 ms pause is ignored, and the reader is stopped anyway.
            Thread.sleep(10);
        } catch (Exception e) { /* Ignore */ }
        // stop() joins the reader thread, so this must not run on that thread. It returns only
        // after doFinalize and onStop.
        mSpeechReaderManager.stop();

        if (mListener != null) {
            mListener.onInactive();
        }
    }

    /**
     * Called after calling SpeechRecognizer::startListening()
     */
    private void handleOnReady() {
        Log.d(TAG, "handleOnReady");
    }

    /**
     * Called after speech start point is detected
     */
    private void handleOnBeginPointDetect() {
        Log.d(TAG, "handleOnBeginPointDetect");
        if (mListener != null) {
            mListener.onBeginPointDetect();
        }
    }

    /**
     * Called when speech energy value is gain
     *
     * @param energy energy from audio level
     */
    private void handleOnEnergyChanged(Integer energy) {
        // Posted so that onEnergyChanged runs on the handler's thread rather than the reader
        // thread.
        if (mListener != null) {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, energy));
        }
    }

    /**
     * Called after text from speech is received at that time
     *
     * @param text the text
     */
    private void handleOnPartialResult(String text) {
        // Posted so that onPartialResult runs on the handler's thread.
        if (mListener != null) {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, text));
        }
    }

    /**
     * Called after speech end point is detected
     */
    private void handleOnEndPointDetect() {
        Log.d(TAG, "handleOnEndPointDetect");
        // Must not run on the reader thread, since stop() joins it. The listener hears about the
        // end point only after the reader has finished.
        mSpeechReaderManager.stop();
        if (mListener != null) {
            mListener.onEndPointDetect();
        }
    }

    /**
     * Called after N-Best texts from speech is received at that time
     *
     * @param texts the N-Best texts
     */
    private void handleOnFinalResult(String[] texts) {
        Log.d(TAG, "handleOnFinalResult");
        // Called directly on the calling thread, unlike the confidence variant, which goes through
        // the handler.
        if (mListener != null) {
            mListener.onFinalResult(texts);
        }
    }

    /**
     * Called after N-Best texts with confidence information from speech is received at that time
     *
     * @param texts the N-Best texts
     * @param intAryConf the confidences of the texts
     */
    private void handleOnFinalResultConf(String[] texts, int[] intAryConf) {
        Log.d(TAG, "handleOnFinalResultConf");

        // Texts and confidences travel in one message so the listener receives them together.
        FinalResultConf resultconf = new FinalResultConf();
        resultconf.texts = texts;
        resultconf.intAryConf = intAryConf;

        if (mListener != null) {
            Log.d(TAG, "Final Result - texts: " + Arrays.toString(texts) + ", confidences: " + Arrays.toString(intAryConf));
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, resultconf));
        }
    }

    /**
     * Called after speech error is happened
     *
     * @param code error code
     * @param message error message
     */
    private void handleOnError(int code, String message) {
        Log.d(TAG, "handleOnError - [" + code + "] " + message);
        // Runs on the thread that raised the error, not through the handler.
        if (mListener != null) {
            mListener.onError(code, message);
        }
    }

    /**
     * Send the wakeup log
     */

    public void sendSpeechLogging() {
        Log.d("trace", "sending wakeup log");
        sendSpeechLoggingJNI();
    }


    /**
     * SpeechRecognizer.Listener
     *
     */
    public interface Listener {
        /**
         * Callback: Called after inactivity
         */
        public void onInactive();

        /**
         * Callback: Called after calling SpeechRecognizer::startListening()
         */
        public void onReady();

        /**
         * Callback: Called after speech start point is detected
         */
        public void onBeginPointDetect();

        /**
         * Callback: Called after text from speech is received at that time
         *
         * @param text the text
         */
        public void onPartialResult(final String text);

        /**
         * Callback: Called after speech end point is detected
         */
        public void onEndPointDetect();

        /**
         * Callback: Called after N-Best texts from speech is received at that time
         *
         * @param texts the N-Best texts
         */
        public void onFinalResult(final String[] texts);

        /**
         * Callback: Called after N-Best texts with confidence information from speech is received at that time
         *
         * @param texts the N-Best texts
         * @param intAryConf the confidences of the texts
         */
        public void onFinalResultConf(String[] texts, int[] intAryConf);

        /**
         * Callback: Called after speech error is happened
         *
         * @param errorcode error code
         * @param errorMsg error messages
         */
        public void onError(int errorcode, String errorMsg);

        /**
         * Callback: Called when speech energy value is gain
         *
         * @param energy energy from audio level
         */
        public void onEnergyChanged(int energy);
    } // EndOfListener


    /**
     * Delivers energy, partial and final result events to the listener on the handler's thread
     */
    final class SpeechEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are dropped.
            switch (msg.what) {
                case EVENT_ENERGY:   //energy
                    handleEventEnergy((Integer) msg.obj);
                    break;
                case EVENT_PARTIAL:   //partial
                    handleEventPartial((String) msg.obj);
                    break;
                case EVENT_FINAL:   //final
                    handleEventFinal((FinalResultConf) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds one final result: the N-Best texts with their confidences.
     */
    final class FinalResultConf {
        String[] texts;
        int[] intAryConf;
    }

    /**
     * Call onEnergyChanged
     *
     * @param energy the energy
     */
    private void handleEventEnergy(int energy) {
        if (mListener != null) mListener.onEnergyChanged(energy);
    }

    /**
     * Call onPartialResult
     *
     * @param text the text
     */
    private void handleEventPartial(String text) {
        if (mListener != null) mListener.onPartialResult(text);
    }

    /**
     * Call onFinalResultConf
     *
     * @param resultconf the texts and their confidences
     */
    private void handleEventFinal(FinalResultConf resultconf) {
        if (mListener != null) mListener.onFinalResultConf(resultconf.texts, resultconf.intAryConf);
    }

    //native methods
    private native boolean startListeningJNI(PackageInfo packInfo);

    private native boolean stopListeningJNI();

    private native boolean cancelJNI();

    private native void joinJNI();

    private native boolean isRunningJNI();

    /**
     * The returned value is what handleOnEnergyChanged reports for this frame.
     */
    private native int addSpeech(short[] speech);

    private native int getSentDataSizeSessionJNI();

    private native int getRecvDataSizeSessionJNI();

    private native void sendSpeechLoggingJNI();
}
