/*
 * Java front end of a native text-to-speech client. Callers load the library with
 * initializeLibrary(), take the shared instance from getInstance(), set options through the
 * setters and call playTTS(), which hands the app's package info to the native makeTTSDataJNI().
 * The private handleOn methods serve as native callbacks. handleOnReady() starts the
 * SpeechWriterManager, handleOnSpeech() queues each sample chunk, handleOnSpeechEnd() lets the
 * queue drain, and handleOnError() stops playback before it notifies the listener. isRunning()
 * stays true while either the native side or the playback thread is busy. The instance and the
 * context live in static fields, shared by all callers.
 */
package com.priveno.speech.tts;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

public class TextToSpeech {
    private static final String TAG = "TextToSpeech";

    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
    }

    public class Encoding {
        public static final String SPEECH_VORBIS = "VORBIS";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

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
    }

    public class SpeechMode {
        public static final String NEWTONE_TALK_HTS = "TTS_HTS";
        public static final String NEWTONE_TALK_US = "TTS_US";
        public static final String EMBEDDED = "ETTS";
    }

    public class Server {
        public static final String DEFAULT_HOST = "tts.example";
        public static final String NEWS_HOST = "tts-news.example";
        public static final String DEV_HOST = "tts-dev.example";
        public static final int DEFAULT_PORT = 30000;
    }

    public class SpeechVoice {
        public static final String WOMAN_READ_CALM = "WOMAN_READ_CALM";
        public static final String MAN_READ_CALM = "MAN_READ_CALM";
        public static final String WOMAN_DIALOG_BRIGHT = "WOMAN_DIALOG_BRIGHT";
        public static final String MAN_DIALOG_BRIGHT = "MAN_DIALOG_BRIGHT";
    }

    /**
     * Request options; each setter below only stores its value here, and nothing else in this
     * class reads these fields.
     */
    private String mHost = "";
    private int mPort = 0;
    private int mTimeout = 5000;
    private String mApiKey = "unknown";
    private String mAppID = "unknown";
    private String mLanguage = Language.LANGUAGE_KO;
    private String mEncoding = Encoding.SPEECH_SPEEX;
    private String mService = "TTS";
    private String mUUID = "unknown";
    /**
     * Hardware name and OS release are read once, when the instance is built.
     */
    private String mModel = android.os.Build.HARDWARE;
    private String mOS = "Android-" + android.os.Build.VERSION.RELEASE;
    private String mSpeechText = "";
    private String mSpeechVoice = SpeechVoice.WOMAN_READ_CALM;
    private double mSpeechSpeed = 1.0;
    private double mSpeechVolume = -1.0;
    private String mSpeechStyle = "READ";
    private String mReserve1 = "";
    private String mReserve2 = "";
    private String mReserve3 = "";
    private String mReserve4 = "";
    private String mReserve5 = "";
    private String mReserve6 = "";
    private String mReserve7 = "";
    private String mReserve8 = "";
    private String mReserve9 = "";
    private String mReserve10 = "";

    /**
     * Set once loading succeeds, so later initializeLibrary() calls return true without loading
     * again.
     */
    private static boolean isLibraryLoaded = false;

    /**
     * The one instance handed out by both getInstance() overloads and cleaned up by
     * finalizeLibrary().
     */
    private static TextToSpeech mSavedTextToSpeech = null;
    /**
     * Owns the playback thread; one per instance, reused for every session.
     */
    private SpeechWriterManager mSpeechWriterManager = new SpeechWriterManager();

    private Listener mListener = null;

    private int mEncryptTextFlag = 0;
    private int mPronMethod = 0;
    private String mAveoConfPath = "";

    // Context for Bluetooth audio routing and package info lookup
    private static Context mContextGet;

    public static boolean initializeLibrary(Context context) {
    	// A non-null context replaces the stored one on every call, even when the library is
    	// already loaded; a null context keeps the previous one. A failed load returns false, and
    	// a later call tries again.
    	if( context != null) mContextGet = context;
        if (isLibraryLoaded) return true;

        if (LibraryLoader.initializeLibrary()) {
            isLibraryLoaded = true;
            return true;
        } else {
            return false;
        }
    }

    public static void finalizeLibrary() {
        // Cancels and waits for an active session of the shared instance; the instance and the
        // loaded library are kept.
        if (mSavedTextToSpeech != null) {
            if (mSavedTextToSpeech.isRunning()) {
                mSavedTextToSpeech.cancel();
                mSavedTextToSpeech.join();
            }
        }
    }

    public static native String getVersion();

    public static native String getSessionID();

    public static TextToSpeech getInstance() {
        if (mSavedTextToSpeech == null) {
            mSavedTextToSpeech = new TextToSpeech();
        }
        // Each call installs a fresh AndroidSpeechWriter, which replaces any writer set through
        // the other overload.
        mSavedTextToSpeech.mSpeechWriterManager.setAudioWriter(new AndroidSpeechWriter());

        return mSavedTextToSpeech;
    }

    /**
     * Replaces the writer used by the shared instance from its next session onward.
     */
    public static TextToSpeech getInstance(SpeechWriter speechWriter) {
        if (mSavedTextToSpeech == null) {
            mSavedTextToSpeech = new TextToSpeech();
        }
        mSavedTextToSpeech.mSpeechWriterManager.setAudioWriter(speechWriter);

        return mSavedTextToSpeech;
    }

    public void setServer(String server, int port) {
        mHost = server;
        mPort = port;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public void setService(String service) {
        mService = service;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public void setAPIKey(String key) {
        mApiKey = key;
    }

    public void setTimeout(int msec) {
        mTimeout = msec;
    }

    public void setSpeechText(String text) {
        mSpeechText = text;
    }

    public void setSpeechVoice(String voiceID) {
        mSpeechVoice = voiceID;
    }
    
    public void setSpeechSpeed(double speed) {
        mSpeechSpeed = speed;
    }

    public void setSpeechVolume(double volume) {
        mSpeechVolume = volume;
    }

    public void setSpeechStyle(String style) {
        mSpeechStyle = style;
    }

    /**
     * The ten reserve values are stored exactly as given.
     */
    public void setReserve1(String value) {
        mReserve1 = value;
    }

    public void setReserve2(String value) {
        mReserve2 = value;
    }

    public void setReserve3(String value) {
        mReserve3 = value;
    }

    public void setReserve4(String value) {
        mReserve4 = value;
    }

    public void setReserve5(String value) {
        mReserve5 = value;
    }

    public void setReserve6(String value) {
        mReserve6 = value;
    }

    public void setReserve7(String value) {
        mReserve7 = value;
    }

    public void setReserve8(String value) {
        mReserve8 = value;
    }

    public void setReserve9(String value) {
        mReserve9 = value;
    }

    public void setReserve10(String value) {
        mReserve10 = value;
    }

    public void setEncryptTextFlag(int value) {
        mEncryptTextFlag = value;
    }

    public void setPronMethod(int pronMethod) {
        mPronMethod = pronMethod;
    }
    
    public void setAveoConfPath(String aveoConfPath) {
        mAveoConfPath = aveoConfPath;
    }
    
    /**
     * Acts only on API 23+ with a Bluetooth adapter present. An enabled adapter routes audio to
     * SCO in communication mode; otherwise the normal mode is restored.
     */
    public void checkBluetoothAndInit() {    	
	  	  // The adapter is looked up before the version check, so the lookup runs on every API
	  	  // level.
	  	  BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	  	  //blue-tooth api 23 이상만
	  	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	  		if (bluetoothAdapter == null) {
	  			Log.d("sam", "no bluetooth supported");
	  		} else {
				if (bluetoothAdapter.isEnabled()) {
					//AudioManager 속성 변경
					AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
					// Speakerphone goes off and SCO goes on before startBluetoothSco(), and the
					// communication mode is set last.
					am.setSpeakerphoneOn(false);
					am.setBluetoothScoOn(true);
					am.startBluetoothSco();
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);					    
				}			
				else {
					AudioManager am = (AudioManager) mContextGet.getSystemService(Context.AUDIO_SERVICE);
					//AudioManager 속성 원복
					am.setMode(AudioManager.MODE_NORMAL);
					// Restoring runs in the reverse order: the mode first, then SCO is stopped and
					// turned off.
					am.stopBluetoothSco();
					am.setBluetoothScoOn(false);
				}
	  		}
	  	}
    }
    
    public boolean playTTS() {
        // Refuses to start while the previous session or its playback is still active; the true
        // result comes only from makeTTSDataJNI().
        if (isRunning()) return false;
        Log.d(TAG, " in makeTTSData()");

        try {
            // The first lookup only logs, and the second supplies the PackageInfo for native code.
            // An unknown package name ends in the catch, and false is returned.
            if (mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null) {
                Log.d(TAG, "playTTS() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");
            }

            PackageInfo packInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);

            if (makeTTSDataJNI(packInfo)) {
                Log.d(TAG, " makeTTSDataJNI() true");
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "playTTS() - NameNotFoundException");
        }

        Log.d(TAG, " makeTTSDataJNI() false");
        return false;
    }

    public boolean cancel() {
        // Stops the playback thread first and waits for it, then cancels the native side; only the
        // native result is returned.
        Log.d(TAG, TAG + ".cancel()");
        if (mSpeechWriterManager != null) mSpeechWriterManager.stop();
        return cancelJNI();
    }

    public void join() {
        // Waits for playback to finish, then for the native side.
        if (mSpeechWriterManager != null) {
            mSpeechWriterManager.join();
        }
        joinJNI();
    }

    public boolean isRunning() {
        if (mSpeechWriterManager != null) {
            // Queued audio that is still playing keeps this true, so a new playTTS() cannot start
            // over it.
            return isRunningJNI() || mSpeechWriterManager.isRunning();
        } else {
            return isRunningJNI();
        }
    }

    public int getSentDataSizeSession() {
        return getSentDataSizeSessionJNI();
    }

    public int getRecvDataSizeSession() {
        return getRecvDataSizeSessionJNI();
    }

    // Callbacks invoked from native code

    private void handleOnInactive() {
        // Blocks until the playback thread exits, so onInactive() reaches the listener only after
        // the writer has been finalized or has failed to open.
        if (mSpeechWriterManager != null) {
            mSpeechWriterManager.join();
        }

        if (mListener != null) {
            mListener.onInactive();
        }
    }

    private void handleOnReady() {
        // The manager ignores this while an earlier thread is still referenced.
        mSpeechWriterManager.start();

        if (mListener != null) {
        }
    }

    private void handleOnSpeech(short[] data, int intDataSize) {
        // The chunk is queued whole; intDataSize is not used here, and the array length decides
        // how much is played.
        if (mSpeechWriterManager != null) {
            mSpeechWriterManager.addSpeech(data);
        }
        if (mListener != null) {
        }
    }

    private void handleOnSpeechEnd() {
        // Only marks the end; playback continues until the queue is empty.
        if (mSpeechWriterManager != null) {
            mSpeechWriterManager.setIsSpeechEnd(true);
        }

        if (mListener != null) {
        }
    }

    private void handleOnTTSFileLocation(String datalocation) {
        if (mListener != null) {
        }
    }

    private void handleOnError(int code, String message) {
        // Stopping drops queued audio and waits for the thread, so onError() arrives after
        // playback has ended.
        if (mSpeechWriterManager != null) {
            mSpeechWriterManager.stop();
            mSpeechWriterManager.join();
        }

        if (mListener != null) {
            mListener.onError(code, message);
        }
    }

    /**
     * The two notifications that the handlers forward to the caller.
     */
    public interface Listener {
        public void onInactive();

        public void onError(int code, String message);
    }

    /**
     * Receives the calling app's package info; playTTS() returns its result.
     */
    private native boolean makeTTSDataJNI(PackageInfo packageInfo);

    private native boolean cancelJNI();

    private native void joinJNI();

    private native boolean isRunningJNI();

    private native int getSentDataSizeSessionJNI();

    private native int getRecvDataSizeSessionJNI();
}
