/*
 * Wraps a native speech-recognition engine behind a lazily created singleton. Setters store
 * session settings in fields, and startListening opens a native session with the app's PackageInfo
 * before starting audio capture. Each captured PCM buffer goes from the AudioCapture listener into
 * native addSpeech, and the energy it returns is posted to listeners. Energy, partial and
 * confidence-bearing final results go through a Handler to the thread that built the recognizer;
 * inactive, begin/end-point, plain final-result and error callbacks reach the listener directly on
 * the calling thread. initializeLibrary must have run with a non-null Context before
 * startListening, which reads the package name from that stored context.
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

public class SpeechRecognizerLong {
    private static final String TAG = "SpeechRecognizerLong";

    // 언어 설정에 사용되는 상수를 정의한다.
    public class Language {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
    }
    
    // 녹음된 파일의 Encoding 설정시에 사용되는 상수를 정의한다.
    public class Encoding {
        public static final String SPEECH_ADPCM = "ADPCM";
        public static final String SPEECH_SPEEX = "SPEEX";
    }

    // ErrorCode 정의
    public class ErrorCode {
        public static final int ERROR_NONE                            = 0;     // 오류 없음
        public static final int ERROR_AUDIO                           = 1;     // 녹음 오류
        public static final int ERROR_NETWORK                         = 2;     // 네트웍 전송 오류
        public static final int ERROR_NETWORK_TIMEOUT                 = 3;     // 네트웍 타임 아웃
        /**
         * Passed to onError as the code; handleOnError drops this value (4) without telling the
         * listener.
         */
        public static final int ERROR_NO_RESULT                       = 4;     // 음성 없을 경우
        public static final int ERROR_CLIENT_INETRNAL                 = 5;     // 클라이언트 내부 오류
        public static final int ERROR_SERVER_INTERNAL                 = 6;     // 서버 내부 오류
        public static final int ERROR_SERVER_TIMEOUT                  = 7;     // 서버 처리시간 초과
        public static final int ERROR_SERVER_AUTHENTICATION           = 8;     // 인증 에러 - 인증 실패
        public static final int ERROR_SERVER_SPEECH_TEXT_BAD          = 9;     // 잘못된 음성 처리 요청
        public static final int ERROR_SERVER_SPEECH_TEXT_EXCESS       = 10;    // 전송된 data 의 크기가 너무 큰 경우
        public static final int ERROR_SERVER_UNSUPPORT_SERVICE        = 11;    // 지원되지 않는 서비스 Type 
        public static final int ERROR_SERVER_USERDICT_EMPTY           = 12;    // UserDict가 NULL 일 경우 
        public static final int ERROR_SERVER_ALLOWED_REQUESTS_EXCESS  = 13;    // 허용된 요청 수 초과
        public static final int ERROR_SERVER_SPEECH_TEXT_FORBIDDEN    = 14;    // 서버 오류
    }


    private String   mHost               = "";
    private int      mPort               = 0;
    /**
     * 5 * 1000 = 5000 milliseconds until setTimeout replaces it.
     */
    private int      mTimeout            = 5 * 1000;
    private int      mRecordSpeechInterval = 20;
    private int      mSendSpeechInterval   = 100;
    private int      mRecognitionInterval  = 200;
    private String   mApiKey             = "unknown";
    private String   mAppID              = "unknown";
    private String   mLanguage           = Language.LANGUAGE_KO;
    private String   mEncoding           = Encoding.SPEECH_ADPCM;
    private String   mService            = "DICTATION";    // 회원님이 가지고 계신 service type을 기입 (TEST/DICTATION/SEARCH)
    private String   mUUID               = "unknown";
    /**
     * Taken from Build.HARDWARE, the device's hardware name, not Build.MODEL.
     */
    private String   mModel              = Build.HARDWARE; // 단말 모델명. ex) SHW-M180S(갤럭시S), IM-A810S(베가레이서)
    /**
     * Built from the OS release string, so a release of "11" yields "Android-11".
     */
    private String   mOS                 = "Android-" + Build.VERSION.RELEASE;
    private String   mUserDict           = "";
    private String   mPingpongDictPath   = "";
    private String   mPingpongConfPath   = "";
    private int      mPingpongConfFlag   = 0;
    private String   mReserve1           = "";
    private String   mReserve2           = "";
    private String   mReserve3           = "";
    private String   mReserve4           = "";
    private String   mReserve5           = "";
    private String   mReserve6           = "";
    private String   mReserve7           = "";
    private String   mReserve8           = "";
    private String   mReserve9           = "";
    private String   mReserve10          = "";
    private int      mRecordingFlag      = 0;
    private String   mRecordingPath      = "";
    private int      mEncryptTextFlag    = 0;
    private String   mNBest              = "nbest";
    private int      mSampleRate         = 16000;
    
    /**
     * Static and set only after LibraryLoader succeeds, so a failed load is retried on the next
     * initializeLibrary call.
     */
    private static boolean isLibraryLoaded = false;
    private Listener mListener = null;
    private SpeechEventHandler mSpeechEventHandler;

    /**
     * Shared by all instances and replaced on every call with a non-null context, even when the
     * library is already loaded; startListening dereferences it.
     */
    private static Context mContextGet;
    private static SpeechRecognizerLong mSavedSpeechRecognizerLong = null;

    private AudioCapture mAudioCapture = null;

    /**
     * Returns true at once on repeat calls, but a non-null context still replaces the stored one
     * first.
     */
    public static boolean initializeLibrary(Context context) {
        if(context != null){
            mContextGet = context;
        }

        if (isLibraryLoaded) {
            // Already initialized
            return true;
        }

        if (LibraryLoader.initializeLibrary(context)) {
            isLibraryLoaded = true;
            return true;
        } else {
            return false;
        }
    }

    public static void finalizeLibrary() {
        // Do nothing
    }

    public static native String getVersion();
    public static native String getSessionID();

    // singleton
    public static SpeechRecognizerLong getInstance() {
        // The first getInstance call decides which constructor runs; later calls return that same
        // object.
        if (mSavedSpeechRecognizerLong == null)  {
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong();  // default constructor
        }
        return mSavedSpeechRecognizerLong;
    }

    // singleton
    public static SpeechRecognizerLong getInstance(AudioCapture audioCapture) {
        // The audioCapture argument is used only when no instance exists yet; if the no-argument
        // getInstance ran first, the returned instance keeps its AudioCaptureFromAndroid and this
        // capture is ignored.
        if (mSavedSpeechRecognizerLong == null)  {
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong(audioCapture);  // constructor
        }
        return mSavedSpeechRecognizerLong;
    }



    /**
     * Uses AudioCaptureFromAndroid as the capture source and wires its callbacks into this
     * recognizer.
     */
    public SpeechRecognizerLong() {

        // default audio capture
        mAudioCapture = new AudioCaptureFromAndroid();
        mAudioCapture.setListener(new AudioCapture.Listener() {
            public void onStart() {
                if (mListener != null) mListener.onReady();
            }
            public void onStop() { // 쓰지 않음
            }
            // Each recorded buffer feeds the native engine, and the energy value addSpeech returns
            // is queued for the listener's onEnergyChanged.
            public void onRecord(short[] speech) { // 녹음된 speech 값을 addSpeech() 에 넣어줌.
            	int energy = addSpeech(speech);
                handleOnEnergyChanged(energy);
            }
            // handleOnError stops capture and informs the listener unless the code is
            // ERROR_NO_RESULT; cancel then runs in every case, so a capture failure always also
            // cancels the native session.
            public void onError(int code) {
                handleOnError(code, "failed AudioRecorder");
                cancel();
            }
        });

        // The default Handler constructor binds to the Looper of the constructing thread, so the
        // recognizer must be built on a thread that has one, and queued events are delivered
        // there.
        mSpeechEventHandler = new SpeechEventHandler();
    }

    /**
     * Same wiring as the default constructor; audioCapture must be non-null because setListener is
     * called on it immediately.
     */
    public SpeechRecognizerLong(AudioCapture audioCapture) {

        // Use the given audioCapture as an audio capture.
        mAudioCapture = audioCapture;
        mAudioCapture.setListener(new AudioCapture.Listener() {
            public void onStart() {
                if (mListener != null) mListener.onReady();
            }
            public void onStop() { // 쓰지 않음
            }
            public void onRecord(short[] speech) { // 녹음된 speech 값을 addSpeech() 에 넣어줌.
                int energy = addSpeech(speech);
                handleOnEnergyChanged(energy);
            }
            public void onError(int code) {
                handleOnError(code, "failed AudioRecorder");
                cancel();
            }
        });

        mSpeechEventHandler = new SpeechEventHandler();
    }


    public void setServer(String host, int port) {
        mHost = host;
        mPort = port;
    }
    
	public void setListener(Listener listener) {
		mListener = listener;
    }

	/**
	 * Normalizes aliases to one service name, e.g. "SEARCH" or "SERVICE_WEB" becomes "WEB" and
	 * "EIWR" becomes "EWORD"; an unmatched string leaves mService unchanged, and a null argument
	 * throws NullPointerException.
	 */
	public void setService(String service){
		if(service.equals("SERVICE_WAKEUP") || service.equals("WAKEUP")){
			mService = "WAKEUP";
		} else if(service.equals("SERVICE_EIWR") || service.equals("EIWR") || service.equals("EWORD")){
			mService = "EWORD";
		}else if(service.equals("SERVICE_IWR") || service.equals("WORD")){
			mService = "WORD";
		}else if(service.equals("SERVICE_DICTATION") || service.equals("DICTATION")){
			mService = "DICTATION";	        
		} else if(service.equals("SERVICE_WEB") || service.equals("WEB") || service.equals("SEARCH")){
			mService = "WEB";
		} else if(service.equals("SERVICE_LOCAL") || service.equals("LOCAL")){
			mService = "LOCAL";
		} else if(service.equals("SERVICE_KIDSAPP") || service.equals("KIDSAPP")){
			mService = "KIDSAPP";
		} else if(service.equals("SERVICE_TEST") || service.equals("TEST")){
			mService = "TEST";
		} else if(service.equals("KAKAO")){
			mService = "KAKAO";
		} else if(service.equals("LGUP_DICTATION")) {
			mService = "LGUP_DICTATION";
		} else if(service.equals("LGUP_WORD")) {
			mService = "LGUP_WORD";
		} else if(service.equals("LGUP_PHNNUM")) {
			mService = "LGUP_PHNNUM";
		}
	}
	
	public void setLanguage(String language){
		mLanguage = language;
	}
	
	public void setUserDict(String userDict){
		mUserDict = userDict;
	}
	
	public void setUUID(String userUUID){
		mUUID = userUUID;
	}
	
	public void setAPIKey(String apiKey){
		mApiKey =apiKey;
	}
	
	public void setTimeout(int timeout){ // in 'msec'
		mTimeout = timeout;
	}
	
	public void setPingpongDictPath(String pingpongDictPath){
		mPingpongDictPath = pingpongDictPath;
	}
	
	public void setReserve1(String reserve){
		mReserve1 = reserve;
	}

	public void setReserve2(String reserve){
		mReserve2 = reserve;
	}
	
	public void setReserve3(String reserve){
		mReserve3 = reserve;
	}
	
	public void setReserve4(String reserve){
		mReserve4 = reserve;
	}
	
	public void setReserve5(String reserve){
		mReserve5 = reserve;
	}
	
	public void setReserve6(String reserve){
		mReserve6 = reserve;
	}

	public void setReserve7(String reserve){
		mReserve7 = reserve;
	}
	
	public void setReserve8(String reserve){
		mReserve8 = reserve;
	}
	
	public void setReserve9(String reserve){
		mReserve9 = reserve;
	}
	
	public void setReserve10(String reserve){
		mReserve10 = reserve;
	}

	public void setPingpongConfPath(String pingpongConfPath){
		mPingpongConfPath = pingpongConfPath;
	}

	public void setPingpongConfFlag(int pingpongConfFlag){
		mPingpongConfFlag = pingpongConfFlag;
	}

	/**
	 * Creates the directory tree if it is absent; a failed mkdirs is only logged, and the path is
	 * stored regardless.
	 */
	public void setRecordingPath(String recordingPath){
	    Log.d(TAG,"setRecordingPath() - recordingPath : "+recordingPath);

	    File file = new File(recordingPath);
	    if (!file.exists()) {
	    	if(!file.mkdirs()) {
	    		Log.d(TAG,"setRecordingPath() - create directory failed");
	    	}
	    }
		
	    mRecordingPath = recordingPath;
	}

	public void setRecordingFlag(int recordingFlag){
		mRecordingFlag = recordingFlag;
	}

	public void setEncryptTextFlag(int encryptTextFlag){
		mEncryptTextFlag = encryptTextFlag;
	}

	public void setNBest(String nBest){
		mNBest = nBest;
	}

	/**
	 * Besides storing the rate, passes it to the capture object through initConstants, so capture
	 * picks up the new rate.
	 */
	public void setSampleRate(int sampleRate){
		mSampleRate = sampleRate;
		mAudioCapture.initConstants(mSampleRate);
	}

	/**
	 * Returns true only when the native session starts; audio capture starts after that, so no
	 * buffer reaches addSpeech before the session exists. A NameNotFoundException or a rejected
	 * session returns false without starting capture.
	 */
	public boolean startListening() {
	    Log.d(TAG,"startListening()");
	    
	    try {
	        Log.d(TAG,"startListening()"+mContextGet.getPackageName());
	        
			// This lookup only logs; the PackageInfo used for the session is fetched again below.
			if( mContextGet.getPackageManager().getPackageInfo( mContextGet.getPackageName(), 0) != null) {
				Log.d(TAG,"startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");	
			}
			
			PackageInfo packageInfo = mContextGet.getPackageManager().getPackageInfo( mContextGet.getPackageName(), 0);
			
			if (startListeningJNI(packageInfo)) {
				mAudioCapture.start();
				return true;
			}
			
			Log.d(TAG,"startListening() - startListeningJNI: false");	
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG,"startListening() - NameNotFoundException");
		}

		return false;
	}

    /**
     * Only asks the native side to stop and leaves mAudioCapture alone; in this class, capture is
     * stopped by cancel, handleOnInactive and handleOnError.
     */
    public boolean stopListening() {
        return stopListeningJNI();
    }

    public boolean cancel() {
        //before doing JNI cancel, we should stop audio thread.
        mAudioCapture.stop();
        // Waiting for the capture thread before cancelJNI lets recording finish before the native
        // session is cancelled.
        mAudioCapture.join();

        return cancelJNI();
    }

    /**
     * Waits for capture first and then for the native side, the same order cancel uses.
     */
    public void join() {
        mAudioCapture.join();
        joinJNI();
    }


	public boolean isRunning(){
		return isRunningJNI();
	}
	
	public int getSentDataSizeSession(){
		return getSentDataSizeSessionJNI();
	}
	
	public int getRecvDataSizeSession(){
		return getRecvDataSizeSessionJNI();
	}

	/**
	 * Stops and joins capture before notifying the listener, so onInactive sees recording already
	 * ended; the listener runs on the calling thread.
	 */
	private void handleOnInactive() {
		mAudioCapture.stop();
		mAudioCapture.join();
		if (mListener != null) {
			mListener.onInactive();
		}
	}
	
	private void handleOnReady() {
		// do nothing
	}

	/**
	 * Calls the listener directly on the current thread rather than through mSpeechEventHandler.
	 */
	private void handleOnBeginPointDetect() {
		if (mListener != null) {
			mListener.onBeginPointDetect();
		}
	}

	/**
	 * Posted instead of called directly, so onEnergyChanged runs on the handler's thread; the
	 * listener is checked here and again at delivery in handleEventEnergy.
	 */
	private void handleOnEnergyChanged(int energy) {
        if (mListener != null) {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, energy));
        }
	}

	/**
	 * Like energy, partial text goes through the handler; the null check here means nothing is
	 * queued while no listener is set.
	 */
	private void handleOnPartialResult(String text) {
        if (mListener != null) {
           mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, text));
        }
	}

	private void handleOnEndPointDetect() {
		if (mListener != null) {
			mListener.onEndPointDetect();
		}
	}

	/**
	 * Calls onFinalResult synchronously, while handleOnFinalResultConf queues onFinalResultConf,
	 * so a listener can receive these two on different threads.
	 */
	private void handleOnFinalResult(String[] texts) {
	    
		if (mListener != null) {
			mListener.onFinalResult(texts);
		}
    }
    
    private void handleOnFinalResultConf(String[] texts, int[] intAryConf){

		// Bundles texts and confidences into one object because a Message carries a single obj.
		FinalResultConf resultconf = new FinalResultConf();
 
		resultconf.texts = texts;
        resultconf.intAryConf = intAryConf;
		
		Log.d(TAG,"mSpeechEventHandler - " + mSpeechEventHandler);

        if (mListener != null) {
			Log.d(TAG,"Final Result - texts: " + Arrays.toString(texts) + ", confidences: " + Arrays.toString(intAryConf));
			mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, resultconf));
        }
	}

    // ERROR_NO_RESULT is ignored
    private void handleOnError(int code, String message) {
        // For any other code, capture is stopped and joined before onError, so the listener sees
        // recording already ended.
        if (ErrorCode.ERROR_NO_RESULT != code) {
            mAudioCapture.stop();
            mAudioCapture.join();
            if (mListener != null) {
                mListener.onError(code, message);
            }
        }
    }


    /**
     * onReady comes from capture's onStart; onEnergyChanged, onPartialResult and onFinalResultConf
     * arrive on the Handler's Looper thread, and the remaining callbacks arrive on whichever
     * thread raised them.
     */
    public interface Listener {
		void onInactive();
		void onReady();
	    void onBeginPointDetect();
	    void onPartialResult(String text);
	    void onEndPointDetect();
		void onFinalResult(String[] texts);
		void onError(int code, String msg);
        void onEnergyChanged(int energy);
        void onFinalResultConf(String[] texts, int[] confidences);
    }

    
    /**
     * Message.what values understood by SpeechEventHandler; each selects the obj type cast in
     * handleMessage.
     */
    private static final int EVENT_ENERGY = 0;
    private static final int EVENT_PARTIAL = 1;
    private static final int EVENT_FINAL = 2;

    // The Handler that delivers speech events to the listener
    final class SpeechEventHandler extends Handler {
        /**
         * The energy int was autoboxed by obtainMessage, so it is unboxed here from Integer; a
         * what value outside the three constants is dropped.
         */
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
            }
    	}
    }


	/**
	 * Holds references to the arrays as passed; nothing copies them before the listener receives
	 * them.
	 */
	final class FinalResultConf {
        String[] texts;
		int[] intAryConf;
    }


    private void handleEventEnergy(int energy) {
        if (mListener != null) mListener.onEnergyChanged(energy);
    }

    private void handleEventPartial(String text) {
        if (mListener != null) mListener.onPartialResult(text);
    }

    /**
     * Delivers texts and confidences from the queued holder, with the listener checked again at
     * delivery time.
     */
    private void handleEventFinal(FinalResultConf resultconf) {
        if (mListener != null) mListener.onFinalResultConf(resultconf.texts, resultconf.intAryConf);
    }

    /**
     * Receives the PackageInfo that startListening looked up from the stored context.
     */
    private native boolean startListeningJNI(PackageInfo packInfo);
    private native boolean stopListeningJNI();
    private native boolean cancelJNI();
    private native void joinJNI();
	private native boolean isRunningJNI();
	/**
	 * Its int return is treated as the buffer's energy and forwarded to onEnergyChanged.
	 */
	private native int addSpeech(short[] buffer);
	private native int getSentDataSizeSessionJNI();
	private native int getRecvDataSizeSessionJNI();
}
