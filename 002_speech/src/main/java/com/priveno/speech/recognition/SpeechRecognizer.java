/*
 * Wraps a native speech recognition engine. Setters store session settings in fields, and
 * startListening starts a native session before starting an AudioCapture source. Each recorded PCM
 * frame from that source goes to the native addSpeech. The private handleOn... callbacks, which
 * have no Java caller in this class, pass engine events to a single Listener. Energy, partial and
 * confidence-bearing final results are posted through a Handler, while the other events reach the
 * listener on whichever thread calls them. initializeLibrary must run with a non-null Context
 * before startListening, and getInstance hands out one shared instance.
 */
package com.priveno.speech.recognition;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

import java.io.File;
import java.util.Arrays;

public class SpeechRecognizer {
	private static final String TAG = "SpeechRecognizer";
	/**
	 * Message.what codes used between the handleOn... posters and SpeechEventHandler; each code
	 * fixes the type expected in Message.obj.
	 */
	private static final int EVENT_ENERGY  = 0;
	private static final int EVENT_PARTIAL = 1;
	private static final int EVENT_FINAL   = 2;
	private SpeechEventHandler mSpeechEventHandler;
	
    /**
     * String values for setLanguage; the recognizer starts with LANGUAGE_KO.
     */
    public class Language {	
    	public static final String LANGUAGE_KO = "ko_KR";	
    	public static final String LANGUAGE_EN = "en_US";
    	public static final String LANGUAGE_JA = "ja_JP";    	
    } 
        
    public class Encoding {	
    	public static final String SPEECH_ADPCM = "ADPCM";
    	public static final String SPEECH_SPEEX = "SPEEX";
    } 
        
    /**
     * Numeric error codes for Listener.onError; audio capture failures pass the capture's own
     * error number instead of one of these.
     */
    public class ErrorCode {
    	public static final int ERROR_NONE                              = 0;
    	public static final int ERROR_AUDIO                             = 1;
    	public static final int ERROR_NETWORK                           = 2;
    	public static final int ERROR_NETWORK_TIMEOUT                   = 3;
    	public static final int ERROR_NO_RESULT                         = 4;
    	public static final int ERROR_CLIENT_INETRNAL                   = 5;
    	public static final int ERROR_SERVER_INTERNAL                   = 6;
    	public static final int ERROR_SERVER_TIMEOUT                    = 7;
    	public static final int ERROR_SERVER_AUTHENTICATION             = 8;
    	public static final int ERROR_SERVER_SPEECH_TEXT_BAD            = 9;
    	public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS         = 10;
    	public static final int ERROR_SERVER_UNSUPPORT_SERVICE          = 11;
    	public static final int ERROR_SERVER_USERDICT_EMPTY             = 12;
    	public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS    = 13;
    	public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN      = 14;
    } 
    
    /**
     * Session settings that the setters below only store; no Java method in this class reads them
     * back.
     */
    private String  mHost              = "";
    private int     mPort              = 0;
    private int     mTimeout           = 5000;
    private int     mRecordSpeechInterval  = 20;
    private int     mSendSpeechInterval    = 100;
    private int     mRecognitionInterval   = 200;
    private String  mApiKey          = "unknown";
    private String  mAppID          = "unknown";    
    private String  mAppKey          = "unknown";
    private String  mLanguage 		  = Language.LANGUAGE_KO;
    private String  mEncoding         = Encoding.SPEECH_ADPCM;
    private String  mService		  = "DICTATION"; //Default         
    private String  mUUID = "unknown";
    /**
     * Filled once per instance from Build, so mOS becomes "Android-" followed by the release
     * string, for example "Android-13".
     */
    private String  mModel = android.os.Build.HARDWARE;
    private String  mOS = "Android-" + android.os.Build.VERSION.RELEASE;
    private String  mUserDict          = "";
    private String  mPingpongDictPath		= ""; // pingpong dictionary path
    private String  mPingpongConfPath 	= ""; // pingpong confidence path
    private int 	mPingpongConfFlag 	= 0;
    private String  mReserve1 = "";
    private String  mReserve2 = "";
    private String  mReserve3 = "";
    private String  mReserve4 = "";
    private String  mReserve5 = "";
    private String  mReserve6 = "";
    private String  mReserve7 = "";
    private String  mReserve8 = "";
    private String  mReserve9 = "";
    private String  mReserve10 = "";
    private int     mRecordingFlag  = 0;      
    private String  mRecordingPath		  = "";
    private int     mEncryptTextFlag  = 0;  
    private String  mNBest = "nbest";
    private int 	mSampleRate = 16000;
    
    /**
     * Static, so one successful load covers every instance and later initializeLibrary calls
     * return at once.
     */
    private static boolean isLibraryLoaded = false;
    
    private Listener mListener = null;
    private AudioCapture mAudioCapture = null;
    
    /**
     * Static context that startListening dereferences; it stays null until initializeLibrary
     * receives a non-null Context.
     */
    private static Context mContextGet;
    
    /**
     * Shared instance built lazily by the first getInstance call.
     */
    private static SpeechRecognizer mSavedSpeechRecognizer = null;

    /**
     * A null context never overwrites a stored one, so a later call with null keeps the earlier
     * Context. The loaded flag is set only when LibraryLoader succeeds, so a failed load is tried
     * again on the next call.
     */
    public static boolean initializeLibrary(Context context) {
    	if(context != null)
    		mContextGet = context;
    	
        if(isLibraryLoaded)
            return true;
        
        if(LibraryLoader.initializeLibrary(context)) {
        	isLibraryLoaded = true;
            return true;
        }
        
        return false;
    }
  
    /**
     * Has no body, so the loaded flag and the stored context stay set after it returns.
     */
    public static void finalizeLibrary() {
    	
    }

    public static native String getVersion();
    public static native String getSessionID();  
    
    /**
     * Whichever getInstance overload runs first chooses the constructor; after that
     * getInstance(AudioCapture) returns the existing instance and ignores its argument.
     */
    public static SpeechRecognizer getInstance() {
    	if (mSavedSpeechRecognizer == null)
    		mSavedSpeechRecognizer = new SpeechRecognizer();
    		
    	return mSavedSpeechRecognizer;
    }
    
    public static SpeechRecognizer getInstance(AudioCapture audioCapture) {
    	if (mSavedSpeechRecognizer == null)
    		mSavedSpeechRecognizer = new SpeechRecognizer(audioCapture);
    		
    	return mSavedSpeechRecognizer;
    }
    
    /**
     * Uses AudioCaptureFromAndroid as the capture source and links its callbacks to the native
     * session and the listener.
     */
    public SpeechRecognizer() {
        mAudioCapture = new AudioCaptureFromAndroid();
        mAudioCapture.setListener(new AudioCapture.Listener() {
            @Override
            public void onStart() {
            	if(mListener != null)
            		mListener.onReady();
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onRecord(short[] data) {
            	// addSpeech's return value is treated as the frame's energy and posted to the
            	// listener through the handler.
            	int energy =  addSpeech(data);
            	handleOnEnergyChanged(energy);
            }

            @Override
            public void onError(int nErrorNo) {
                // handleOnError already stops and joins the capture before notifying the listener;
                // cancel then stops it again and cancels the native session.
                handleOnError(nErrorNo, "failed AudioRecorder");
                cancel();
            }
        });
        
        // new Handler() binds to the Looper of the constructing thread, so the instance must be
        // built on a thread that has one, and queued events are delivered on that thread.
        mSpeechEventHandler =  new SpeechEventHandler();
    }    
    
    /**
     * Same wiring as the default constructor, but with a capture source supplied by the caller; a
     * null source throws when setListener is called on it.
     */
    public SpeechRecognizer(AudioCapture audioCapture) {
        mAudioCapture = audioCapture;
        mAudioCapture.setListener(new AudioCapture.Listener() {
            @Override
            public void onStart() {

            	if(mListener != null)
            		mListener.onReady();
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onRecord(short[] data) {
            	int energy =  addSpeech(data);
            	handleOnEnergyChanged(energy);
            }

            @Override
            public void onError(int nErrorNo) {
                handleOnError(nErrorNo, "failed AudioRecorder");
                cancel();
            }
        });
        
        mSpeechEventHandler =  new SpeechEventHandler();
    }  
    
    public void setServer(String host, int port) {
        mHost = host;
        mPort = port;
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Maps aliases to one canonical name; "SERVICE_IWR" and "WORD" both give "WORD", and "SEARCH"
     * gives "WEB". An unrecognized string leaves the current service, "DICTATION" by default,
     * unchanged. A null argument throws because equals is called on it.
     */
    public void setService(String service) {
    	if(service.equals("SERVICE_WAKEUP") || service.equals("WAKEUP")) {
    		mService = "WAKEUP";
    	} else if(service.equals("SERVICE_EIWR") || service.equals("EIWR") || service.equals("EWORD")) {
    		mService = "EWORD";
    	} else if(service.equals("SERVICE_IWR") || service.equals("WORD")) {
    		mService = "WORD";
    	} else if(service.equals("SERVICE_DICTATION") || service.equals("DICTATION")) {
    		mService = "DICTATION";
    	} else if(service.equals("SERVICE_WEB") || service.equals("WEB") || service.equals("SEARCH")) {
    		mService = "WEB";
    	} else if(service.equals("SERVICE_LOCAL") || service.equals("LOCAL")) {
    		mService = "LOCAL";
    	} else if(service.equals("SERVICE_KIDSAPP") || service.equals("KIDSAPP")) {
    		mService = "KIDSAPP";
    	} else if(service.equals("SERVICE_TEST") || service.equals("TEST")) {
    		mService = "TEST";
    	} else if(service.equals("KAKAO")) {
    		mService = "KAKAO";
    	} else if(service.equals("LGUP_DICTATION")) {
    		mService = "LGUP_DICTATION";
    	} else if(service.equals("LGUP_WORD")) {
    		mService = "LGUP_WORD";
    	} else if(service.equals("LGUP_PHNNUM")) {
    		mService = "LGUP_PHNNUM";
    	}
    }
    
    public void setLanguage(String language) {
        mLanguage = language;
    }
    
    public void setUserDict(String userDict) {
        mUserDict = userDict;
    }    
    
    public void setUUID(String uuid) {
        mUUID = uuid;
    } 
    
    public void setAPIKey(String apikey) {
    	mApiKey = apikey;
    }
    
    public void setAPPKey(String appkey) {
        mAppKey = appkey;
    }
    
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }   
    
    public void setPingpongDictPath(String pingpongdict) {
        mPingpongDictPath = pingpongdict;
    }
    
    public void setReserve1(String reserve) {
        mReserve1 = reserve;
    }

    public void setReserve2(String reserve) {
        mReserve2 = reserve;
    }

    public void setReserve3(String reserve) {
        mReserve3 = reserve;
    }

    public void setReserve4(String reserve){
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
    
    public void setPingpongConfPath(String pingpongconf) {
        mPingpongConfPath = pingpongconf;
    }
    
    public void setPingpongConfFlag(int onoff) {
        mPingpongConfFlag = onoff;
    }
    
    /**
     * Creates the directory tree if it is missing. A failed mkdirs is only logged, and the path is
     * stored anyway.
     */
    public void setRecordingPath(String recordingpath) {
    	Log.d(TAG, "setRecordingPath() - recordingPath : " + recordingpath );
    	File saveFile = new File(recordingpath);
        
    	if(!saveFile.exists()) { 
    		if(!saveFile.mkdirs())
    			Log.d(TAG, "setRecordingPath() - create directory failed");	
    	}
    	
        mRecordingPath = recordingpath;
    }
    
    public void setRecordingFlag(int onoff) {
        mRecordingFlag = onoff;
    }
    
    public void setEncryptTextFlag(int onoff) {
    	mEncryptTextFlag = onoff;
    }
    
    public void setNBest(String nbest) {
    	mNBest = nbest;
    }
    
    /**
     * Also reinitializes the capture source with the new rate; the default is 16000.
     */
    public void setSampleRate(int samplerate) {
    	mSampleRate = samplerate;
    	mAudioCapture.initConstants(mSampleRate);
    }
    
    /**
     * The package info is fetched twice, and the first fetch only serves the log line. The native
     * session receives the PackageInfo, and the capture starts only after startListeningJNI
     * returns true, so no frame reaches addSpeech before a session exists. Returns false when the
     * native start fails or the package is not found; a null mContextGet throws instead.
     */
    public boolean startListening() {
    	Log.d(TAG, "startListening()" );
    	
    	try{
    		Log.d(TAG, "startListening()" + mContextGet.getPackageName());
	        if(mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null) {
	        	Log.d(TAG, "startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) " );
	        }
	    	
	        PackageInfo packInfo = mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0);
	        
	        if (startListeningJNI(packInfo)) {
	            mAudioCapture.start();
	            return true;
	        } else {
	            Log.d(TAG, "startListening() - startListeningJNI: false");	            
	        }        	
    	} catch (PackageManager.NameNotFoundException e){
    		Log.d(TAG, "startListening() - NameNotFoundException");
    	}

        return false;
    }  

    /**
     * Ends the native session only; the audio capture keeps running until cancel, an error,
     * end-point detection or the inactive callback stops it.
     */
    public boolean stopListening() {
    	return stopListeningJNI();
    }
    
    /**
     * Stops the capture first so that no further frames reach addSpeech, then cancels the native
     * session.
     */
    public boolean cancel() {
        mAudioCapture.stop();
        return cancelJNI();
    }

    /**
     * Blocks until the capture thread finishes, then until the native side finishes.
     */
    public void join() {
        mAudioCapture.join();
    	joinJNI();
    }
    
    public boolean isRunning() {
    	return isRunningJNI();
    }
    
    public int getSentDataSizeSession() {
    	return getSentDataSizeSessionJNI();
    }   
    
    public int getRecvDataSizeSession() {
    	return getRecvDataSizeSessionJNI();
    }
    
    private native boolean startListeningJNI(PackageInfo packInfo);    
    private native boolean stopListeningJNI();   
    private native boolean cancelJNI();
    private native void joinJNI();
    private native boolean isRunningJNI();    
    private native int addSpeech(short[] data);
    private native int getSentDataSizeSessionJNI();
    private native int getRecvDataSizeSessionJNI();
       
    /**
     * Runs on the Looper thread bound at construction; it casts msg.obj according to what and
     * ignores unknown codes.
     */
    final class SpeechEventHandler extends Handler {  
        public void handleMessage(Message msg) {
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
    };    
    
    /**
     * Carries the final texts and their confidences as parallel arrays in one Message; their
     * lengths are not checked here.
     */
    final class FinalResultConf{
    	String[] texts;
    	int[] intAryConf;
    	
    }
    
    private void handleEventEnergy(int energy) {
    	if (mListener != null) mListener.onEnergyChanged(energy);
    }
    
    private void handleEventPartial(String text) {
    	if (mListener != null) mListener.onPartialResult(text);
    }
    
    private void handleEventFinal(FinalResultConf resultconf) {   
    	if (mListener != null) mListener.onFinalResultConf(resultconf.texts, resultconf.intAryConf);
    }
        
    /**
     * Stops and joins the capture, then notifies the listener directly on the calling thread
     * rather than through the handler.
     */
    private void handleOnInactive() {
        mAudioCapture.stop();
        mAudioCapture.join();
        if (mListener != null)
        	mListener.onInactive();
    }
    
    private void handleOnReady() {
    	
    }    
    
    private void handleOnBeginPointDetect() {
    	if (mListener != null)
    		mListener.onBeginPointDetect();
    }
    
    /**
     * The listener is checked when the event is posted and again in handleEventEnergy when it is
     * delivered, so clearing the listener in between drops the event; the energy int is boxed into
     * Message.obj.
     */
    private void handleOnEnergyChanged(int energy) {
    	if (mListener != null)
    		mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, energy));
    }
    
    private void handleOnPartialResult(String text) {
    	if(mListener != null)
    		mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, text));
    }
    
    /**
     * Stops the capture but does not join it, unlike handleOnInactive and handleOnError.
     */
    private void handleOnEndPointDetect() {
    	mAudioCapture.stop();
        if (mListener != null)
    		mListener.onEndPointDetect();
        
    }
    
    /**
     * Calls the listener directly, unlike onFinalResultConf, which goes through the handler.
     */
    private void handleOnFinalResult(String[] texts) {
    	if(mListener != null)
    		mListener.onFinalResult(texts);
        
    }
    
    /**
     * Packs both arrays into one FinalResultConf, logs them, and posts the holder only when a
     * listener is set; otherwise the result is discarded.
     */
    private void handleOnFinalResultConf(String[] texts, int[] intAryConf) {
    	FinalResultConf resultconf = new FinalResultConf();
    	resultconf.texts = texts;
    	resultconf.intAryConf = intAryConf;
    	Log.d(TAG, "mSpeechEventHandler - " + mSpeechEventHandler);
    	if(mListener != null){
        	Log.d(TAG, "Final Result - texts: " + Arrays.toString(texts) + ", confidences: " + Arrays.toString(intAryConf));
			mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, resultconf));
    	}
    }
    
    private void handleOnError(int error, String message) {
        mAudioCapture.stop();
        mAudioCapture.join();
        if (mListener != null)
        	mListener.onError(error, message);
    }    
    
    /**
     * onEnergyChanged, onPartialResult and onFinalResultConf arrive on the handler's thread.
     * onReady comes from the capture's onStart, and the remaining callbacks arrive on whichever
     * thread triggers them.
     */
    public interface Listener {
        void onInactive();
        void onReady();       
        void onError(int error, String message);        
        void onBeginPointDetect();
        void onEnergyChanged(int energy);
        void onPartialResult(String text);
        void onEndPointDetect();
        void onFinalResult(String[] texts);
        void onFinalResultConf(String[] texts, int[] intAryConf);
    }
}
