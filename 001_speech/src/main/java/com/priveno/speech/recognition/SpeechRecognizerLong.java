/*
 * Runs a speech recognition session: it records audio through a SpeechReader, streams each buffer
 * into native code and reports recognition events to one Listener. initializeLibrary loads the
 * native library and saves the Context that startListening and checkBluetoothAndInit read, so it
 * must run first, with a non-null context. getInstance hands out one shared recognizer, whose
 * setters hold the session settings. startListening starts the native session with the app's
 * package info and only then starts recording; each recorded buffer goes to addSpeech, and its
 * return value is reported as audio energy. Energy, partial and confidence-carrying final events
 * are posted to a Handler, while begin-point, end-point, inactive, plain final and error events
 * call the listener directly on the thread that raised them.
 */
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
 * \brief Speech recognizer that feeds recorded audio to the native recognition engine
 *        and reports recognition events through a Listener.
 */
public class SpeechRecognizerLong
{
    private static final String TAG = "SpeechRecognizerLong";

    /**
     * Language codes for setLanguage; mLanguage starts out equal to the Korean value.
     */
    public class Language
    {
        public static final String LANGUAGE_KO = "ko_KR";       ///< Korean language
        public static final String LANGUAGE_EN = "en_US";       ///< English language
        public static final String LANGUAGE_JA = "ja_JP";       ///< Japanese language
    }

    /**
     * Encoding names; mEncoding starts out equal to the Speex value.
     */
    public class Encoding
    {
        public static final String SPEECH_ADPCM = "ADPCM";  ///< Adaptive Pulse Code Modulation
        public static final String SPEECH_SPEEX = "SPEEX";  ///< Speex
    }

    /**
     * Codes reported through Listener.onError; handleOnError drops ERROR_NO_RESULT, so that code
     * never reaches the listener.
     */
    public class ErrorCode
    {
        public static final int ERROR_NONE                              = 0;    ///< Success
        public static final int ERROR_AUDIO                             = 1;    ///< Failed to record
        public static final int ERROR_NETWORK                           = 2;    ///< Failed to connect
        public static final int ERROR_NETWORK_TIMEOUT                   = 3;    ///< Connecting to server takes a long time
        public static final int ERROR_NO_RESULT                         = 4;    ///< Network reading got no result
        public static final int ERROR_CLIENT_INETRNAL                   = 5;    ///< Internal exception of client
        public static final int ERROR_SERVER_INTERNAL                   = 6;    ///< Internal server error
        public static final int ERROR_SERVER_TIMEOUT                    = 7;    ///< Responding from server takes a long time
        public static final int ERROR_SERVER_AUTHENTICATION             = 8;    ///< Server denies the request(authentication)
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD            = 9;    ///< Too many noises in audio input
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS         = 10;   ///< Text is too long to handle
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE          = 11;   ///< It is unsupported service
        public static final int ERROR_SERVER_USERDICT_EMPTY             = 12;   ///< There is no word in user dictionary
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS    = 13;   ///< The number of requests exceeds capacity
        public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN      = 14;   ///< Speech text is forbidden to use

    }

    /**
     * Message.what codes for the only three events that go through SpeechEventHandler; every other
     * event calls the listener directly.
     */
    private static final int EVENT_ENERGY = 0;
    private static final int EVENT_PARTIAL = 1;
    private static final int EVENT_FINAL = 2;

    /**
     * Static, so a value set through setVAD on any instance is what getVAD reports for all of
     * them.
     */
    private static boolean VAD = false;

    private String mHost = "";
    private int    mPort = 0;
    private int    mTimeout = 5000;         // 5 sec
    /**
     * Interval settings kept as plain numbers; of these three, only the record interval has a
     * setter in this class.
     */
    private int    mRecordSpeechInterval = 20;
    private int    mSendSpeechInterval = 100;
    private int    mRecognitionInterval = 200;
	private String mApiKey = "unknown";
    private String mAppID = "unknown";
    private String mLanguage = "ko_KR";
    private String mEncoding = "SPEEX";
    private String mService = "DICTATION";
    private String mUUID = "unknown";
    /**
     * Read from Build when the object is created; the OS label is "Android-" followed by the
     * release string.
     */
    private String mModel = android.os.Build.HARDWARE;
    private String mOS = "Android-" + android.os.Build.VERSION.RELEASE;
    private String  mUserDict = "";
    private String mPingpongDictPath = "";
    private String mPingpongConfPath = "";
    private int mPingpongConfFlag = 0;

    //reserve features
    private String mReserve1 ="";
    private String mReserve2 = "";
    private String mReserve3 = "";
    private String mReserve4= "";
    private String mReserve5 = "";
    private String mReserve6 = "";
    private String mReserve7 = "";
    private String mReserve8 = "";
    private String mReserve9 = "";
    private String mReserve10 = "";

    private int mRecordingFlag = 0;
    private String mRecordingPath = "";

    private int mEncryptTextFlag = 0; //encrypt flag
    
    private String mNBest = "nbest";

    private int mSampleRate = 16000;
    private int mNBestConfCut = 0;

    private Listener mListener                      = null;

    /**
     * Drives recording; the constructor assigns a new manager to this field before installing its
     * listener, so the instance created here by the initializer is replaced.
     */
    private SpeechReaderManager mSpeechReaderManager        = new SpeechReaderManager();
    private SpeechReaderManager mFileSpeechReaderManager    = new SpeechReaderManager();
    private SpeechReader        mSpeechReader               = null;
    private SpeechReader        mFileSpeechReader           = null;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that builds the recognizer, and posted events run on that thread.
     */
    private SpeechEventHandler  mSpeechEventHandler         ;

    /**
     * The last non-null context passed to initializeLibrary, shared by every instance;
     * startListening and checkBluetoothAndInit dereference it without a null check.
     */
    private static Context mContextGet;
    /**
     * Set only after LibraryLoader reports success, so a failed load is tried again on the next
     * initializeLibrary call.
     */
    private static boolean isLibraryLoaded = false;
    /**
     * The instance both getInstance overloads return and the one finalizeLibrary cancels; objects
     * built with the public constructor are not stored here.
     */
    private static SpeechRecognizerLong mSavedSpeechRecognizerLong = null;

    /**
     * \interface Speech Recognition events
     */
    public interface Listener
    {
        /**
         * Inactive state. recognizer does not record or network state
         */
        public void onInactive();

        /**
         * Ready state. Input audio is ready for speech recognition
         */
        public void onReady();

        /**
         * Begin Point Detection event
         */
        public void onBeginPointDetect();

        /**
         * End Point Detection event
         */
        public void onEndPointDetect();

        /**
         * Partial result event. when the same sentence continue to appear, the text is provisional data.
         * @param text Partial text
        */
        public void onPartialResult(String text);

        /**
         * Final result event. this is final speech translation result
         * @param textResults Array of text
         */
        public void onFinalResult(String[] textResults);

        /**
         * Final result event. this is the same as onFinalResult. but support confidence.
         * @param textResults Array of text
         * @param intARYConf Array of confidence score
         */
        public void onFinalResultConf(String[] textResults,int[] intARYConf);

        /**
         * Error event. return error code
         * @param errorCode Error codes
         */
        public void onError(int errorCode, String message);

        /**
         * Audio energy changed event. Input audio energy level
         * @param newAudioEnergy audio energy level
         * 
         */

        public void onEnergyChanged(int newAudioEnergy);
    }

    public static boolean initializeLibrary(Context context)
    {
        // Saves the context even when the library is already loaded, so a later call can replace
        // it. Returns true at once once loading has succeeded, and false only when the loader
        // fails.
        if(context != null) mContextGet = context;   //   Context save

        /* check if library is already loaded */
        if (isLibraryLoaded) {
            return true;
        }

        if (LibraryLoader.initializeLibrary()) {
            isLibraryLoaded = true;
            return true;
        }

        return false;
    }

    /**
     * Cancels the shared instance only when it exists and its native session reports running; it
     * does not reset isLibraryLoaded.
     */
    public static void finalizeLibrary() {
        if (mSavedSpeechRecognizerLong != null) {
            if (mSavedSpeechRecognizerLong.isRunning())
                mSavedSpeechRecognizerLong.cancel();
        }
    }

    // get the version String
    public static native String getVersion();
    public static native String getSessionID();

    /**
     * returns the shared instance of SpeechRecognizerLong using the default Android speech reader
     */
    public static SpeechRecognizerLong getInstance() {
        if (mSavedSpeechRecognizerLong == null) {
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong();
        }

        // Each call installs a new AndroidSpeechReader on the shared instance and registers it
        // with the reader manager, replacing the reader set by an earlier call.
        mSavedSpeechRecognizerLong.mSpeechReader = new AndroidSpeechReader();
        mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizerLong.mSpeechReader);

        return mSavedSpeechRecognizerLong;
    }

    public static SpeechRecognizerLong getInstance(SpeechReader speechReader) {
        if (mSavedSpeechRecognizerLong == null) {
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong();
        }

        // Same as getInstance(), but installs the caller's reader, so audio can come from a source
        // other than the default one.
        mSavedSpeechRecognizerLong.mSpeechReader = speechReader;
        mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(speechReader);

        return mSavedSpeechRecognizerLong;
    }

    /**
     * Wires the reader manager's callbacks to this recognizer and creates the event handler on the
     * constructing thread.
     */
    public SpeechRecognizerLong()
    {
        mSpeechReaderManager = new SpeechReaderManager();

        mSpeechReaderManager.setListener(new SpeechReaderManager.Listener()
        {
            // Recording has started, so the client is told it is ready from here; handleOnReady
            // only logs.
            public void onStart()
            {
                if (mListener != null) {
                    mListener.onReady();
                }
            }

            public void onStop()
            {

            }

            // Runs for each recorded buffer: the native addSpeech takes the samples and returns an
            // energy level, which is then posted to the handler instead of being passed to the
            // listener on this callback's thread.
            public void onRecord(short[] audioBuffer)
            {
                // fetch audio energy level
                final int audioEnergy = addSpeech(audioBuffer);

                // pass audioEnergy level to user application
                handleOnEnergyChanged(audioEnergy);
            }

            public void onError(int errCode)
            {
                // The failure is reported first. cancel() then stops both recording and the native
                // session; handleOnError has already cancelled the reader manager for every code
                // except ERROR_NO_RESULT.
                handleOnError(errCode, "failed AudioRecorder");
                cancel();
            }

        });

        mSpeechEventHandler = new SpeechEventHandler();
    }

    public void setServer(String host, int port)
    {
        mHost = host;
        mPort = port;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void setService(String service)
    {
        // Maps each alias to one name, so "SERVICE_IWR" or "WORD" gives "WORD", and "SEARCH" gives
        // "WEB". Matching is case-sensitive, unmatched names are kept as given, and a null service
        // throws NullPointerException at the first equals call.
        if (service.equals("SERVICE_WAKEUP") || service.equals("WAKEUP")) {
            mService = "WAKEUP";
        }
        else if (service.equals("SERVICE_EIWR") || service.equals("EIWR") || service.equals("EWORD")) {
            mService = "EWORD";
        }
        else if (service.equals("SERVICE_IWR") || service.equals("WORD")) {
            mService = "WORD";
        }
        else if (service.equals("SERVICE_DICTATION") || service.equals("DICTATION")) {
            mService = "DICTATION";
        }
        else if (service.equals("SERVICE_WEB") || service.equals("WEB") || service.equals("SEARCH")) {
            mService = "WEB";
        }
        else if (service.equals("SERVICE_LOCAL") || service.equals("LOCAL")) {
            mService = "LOCAL";
        }
        else if (service.equals("SERVICE_KIDSAPP") || service.equals("KIDSAPP")) {
            mService = "KIDSAPP";
        }
        else if (service.equals("SERVICE_TEST") || service.equals("TEST")) {
            mService = "TEST";
        }
        else if (service.equals("KAKAO")) {
            mService = "KAKAO";
        }
        else if (service.equals("LGUP_DICTATION")) {
            mService = "LGUP_DICTATION";
        }
        else if (service.equals("LGUP_WORD")) {
            mService = "LGUP_WORD";
        }
        else if (service.equals("LGUP_PHNNUM")) {
            mService = "LGUP_PHNNUM";
        }
        //  Any other service name is used as given
        else {
            mService = service;
        }

    }

    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    public void setUserDict(String user_dict)
    {
        mUserDict = user_dict;
    }

    public void setUUID(String UUID)
    {
        mUUID = UUID;
    }

    public void setAPIKey(String APIKey)
    {
        mApiKey = APIKey;
    }

    public void setTimeout(int msec)
    {
        // Milliseconds, by the parameter name; it replaces the 5000 default.
        mTimeout = msec;
    }

    public void setPingpongDictPath(String pingpongDictPath)
    {
        mPingpongDictPath = pingpongDictPath;
    }

    public void setReserve1(String reserve)
    {
        mReserve1 = reserve;
    }

    public void setReserve2(String reserve)
    {
        mReserve2 = reserve;
    }

    public void setReserve3(String reserve)
    {
        mReserve3 = reserve;
    }

    public void setReserve4(String reserve)
    {
        mReserve4 = reserve;
    }

    public void setReserve5(String reserve)
    {
        mReserve5 = reserve;
    }

    public void setReserve6(String reserve)
    {
        mReserve6 = reserve;
    }

    public void setReserve7(String reserve)
    {
        mReserve7 = reserve;
    }

    public void setReserve8(String reserve)
    {
        mReserve8 = reserve;
    }

    public void setReserve9(String reserve)
    {
        mReserve9 = reserve;
    }

    public void setReserve10(String reserve)
    {
        mReserve10 = reserve;
    }

    public void setPingpongConfPath(String pingpongConfPath)
    {
        mPingpongConfPath = pingpongConfPath;
    }

    public void setPingpongConfFlag(int pingpongConfFlag)
    {
        mPingpongConfFlag = pingpongConfFlag;
    }

    public void setRecordingPath(String recordingPath)
    {
        Log.d(TAG, "setRecordingPath() - recordingPath : " + recordingPath);

        // A failed mkdirs is only logged; the path is stored anyway, and a path that already
        // exists is not checked to be a directory.
        File dirFile =  new File(recordingPath);
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                // failed making directory
                Log.d(TAG, "setRecordingPath() - create directory failed");
            }
        }
        mRecordingPath = recordingPath;
    }
    public void setVAD(boolean vad)
    {
        // Writes the static flag, so it changes the VAD setting for every instance, not only this
        // one.
        VAD = vad;
    }

    public static boolean getVAD()
    {
        return VAD;
    }

    public void setRecordingFlag(int recordingFlag)
    {
        mRecordingFlag = recordingFlag;
    }
    
    public void setEncryptTextFlag(int encryptTextFlag)
    {
        mEncryptTextFlag = encryptTextFlag;
    }

    public void setNBest(String nbest)
    {
        mNBest = nbest;
    }

    public void setSampleRate(int sampleRate)
    {
        mSampleRate = sampleRate;
        // Also passes the rate to the reader manager, so recording uses the same value that is
        // stored here.
        mSpeechReaderManager.setSamplingRate(sampleRate);
    }

    public void setNBestConfCut(int confCut)
    {
        mNBestConfCut = confCut;
    }

    public void setRecordSpeechInterval(int time)
    {
        mRecordSpeechInterval = time;
    }

    public void checkBluetoothAndInit()
    {
        // When an adapter exists and is enabled, audio is routed over Bluetooth SCO in
        // communication mode. When it exists but is disabled, SCO is turned off and normal mode is
        // restored. With no adapter, nothing changes. The AudioManager calls need the context that
        // initializeLibrary saved.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                // Set AudioManager to Bluetooth thing
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else {
                AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        }
    }

    /**
     * start listening to speech recognition server
     */

    public boolean startListening()
    {
        Log.d(TAG, "startListening()");
        PackageInfo   packageInfo = null;

        try {
            Log.d(TAG, "startListening()" + mContextGet.getPackageName());
            // The host app's package info is passed to the native start; if the package name
            // lookup fails, the method returns false without starting recording.
            packageInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            if (packageInfo != null) {
                Log.d(TAG, "startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }

            packageInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
            // Recording starts only after the native session accepts the start, so addSpeech gets
            // no buffer before the session exists.
            if (startListeningJNI(packageInfo)) {
                mSpeechReaderManager.start();
                return true;
            }
            else {
                Log.d(TAG, "startListening() - startListeningJNI: false");
                return false;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "startListening() - NameNotFoundException");
        }

        return false;
    }
    public boolean stopListening()
    {
        // Only asks the native side to stop; the reader manager is not touched here, and
        // handleOnInactive is where recording is stopped.
        return stopListeningJNI();
    }

    /**
     * cancel listening from speech recognition server
     */
    public boolean cancel()
    {
        // Recording is cancelled before the native session, so addSpeech gets no new buffers while
        // the session is cancelled.
        mSpeechReaderManager.cancel();

        return cancelJNI();
    }

    public void join()
    {
        // Waits for recording to finish first, then for the native session.
        mSpeechReaderManager.join();
        joinJNI();
    }

    public boolean isRunning()
    {
        return isRunningJNI();
    }

    public int getSentDataSizeSession()
    {
        // Session traffic counters come straight from native code, with no caching on the Java
        // side.
        return getSentDataSizeSessionJNI();
    }

    public int getRecvDataSizeSession()
    {
        return getRecvDataSizeSessionJNI();
    }

    /**
     * Stops recording before telling the listener that the recognizer is inactive; the listener is
     * called on the caller's thread.
     */
    private void handleOnInactive()
    {
        Log.d(TAG, "handleOnInactive");

        mSpeechReaderManager.stop();

        // call user's callback
        if (mListener != null) {
            mListener.onInactive();
        }
    }

    /**
     * Only logs; the client's onReady comes from the reader manager's onStart callback instead.
     */
    private void handleOnReady()
    {
        Log.d(TAG, "handleOnReady");

        //  Ready event caller
        return;
    }

    /**
     * Calls the listener directly on the thread that invoked this method, as
     * handleOnEndPointDetect and handleOnFinalResult also do.
     */
    private void handleOnBeginPointDetect()
    {
        Log.d(TAG, "handleOnBeginPointDetect");

        if (mListener != null) {
            mListener.onBeginPointDetect();
        }
    }

    /**
     * Posts the event instead of calling the listener, so onEnergyChanged runs on the handler's
     * looper thread; the check here only skips posting when no listener is set.
     */
    private void handleOnEnergyChanged(Integer energy)
    {
        if (mListener != null) {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, energy));
        }
    }

    /**
     * Posted like energy events, so onPartialResult also runs on the handler's thread.
     */
    private void handleOnPartialResult(String text)
    {
        if (mListener != null) {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, text));
        }
    }

    private void handleOnEndPointDetect()
    {
        Log.d(TAG, "handleOnEndPointDetect");

        if (mListener != null) {
            mListener.onEndPointDetect();
        }
    }

    private void handleOnFinalResult(String[] texts)
    {
        Log.d(TAG, "handleOnFinalResult");

        if (mListener != null) {
            mListener.onFinalResult(texts);
        }
    }

    private void handleOnFinalResultConf(String[] texts, int[] intAryConf)
    {
        Log.d(TAG, "handleOnFinalResultConf");

        // Message.obj holds one object, so the texts and confidences travel together; the arrays
        // are stored as references, not copied.
        FinalResultConf resultconf = new FinalResultConf();
        resultconf.texts = texts;
        resultconf.intAryConf = intAryConf;

        if (mListener != null) {
            Log.d(TAG, "Final Result - texts: " + Arrays.toString(texts) + ", confidences: " + Arrays.toString(intAryConf));
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, resultconf));

        }
    }

    private void handleOnError(int code, String message)
    {
        // ERROR_NO_RESULT is ignored: recording keeps running and the listener hears nothing.
        // Every other code cancels recording and reaches onError at once, on the calling thread.
        switch(code) {
            case ErrorCode.ERROR_NO_RESULT:
                break;
            default:
                mSpeechReaderManager.cancel();
                if (mListener != null) {
                    mListener.onError(code, message);
                }
                break;
        }
    }

    // native methods
    private native boolean startListeningJNI(PackageInfo packageInfo);
    private native boolean stopListeningJNI();
    private native boolean cancelJNI();
    private native void joinJNI();
    private native boolean isRunningJNI();
    private native int addSpeech(short[] audio);
    private native int getSentDataSizeSessionJNI();
    private native int getRecvDataSizeSessionJNI();

    /**
     * Dispatches posted events by their what code. Each cast must match the payload type its
     * posting method put in obj: Integer for energy, String for partial, FinalResultConf for
     * final. Unknown codes are ignored.
     */
    final class SpeechEventHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case EVENT_ENERGY:
                handleEventEnergy((Integer)msg.obj);
                break;
            case EVENT_PARTIAL:
                handleEventPartial((String)msg.obj);
                break;
            case EVENT_FINAL:
                handleEventFinal((FinalResultConf)msg.obj);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Carries one final result from handleOnFinalResultConf to handleEventFinal across the
     * handler.
     */
    final class FinalResultConf {
        String[] texts;
        int[] intAryConf ;


    }

    //  Energy event handler
    private void handleEventEnergy(int energy)
    {
        // Runs on the handler's thread. The listener is checked again, because it may have been
        // cleared after the event was posted.
        if (mListener != null) mListener.onEnergyChanged(energy);
    }

    private void handleEventPartial(String text)
    {
        // The listener is read again when the message runs, so a listener cleared after posting
        // gets nothing.
        if (mListener != null) mListener.onPartialResult(text);
    }

    private void handleEventFinal(FinalResultConf resultconf)
    {
        // Results posted through the handler always arrive at onFinalResultConf; onFinalResult is
        // called only from handleOnFinalResult.
        if (mListener != null) mListener.onFinalResultConf(resultconf.texts, resultconf.intAryConf);
    }
}
