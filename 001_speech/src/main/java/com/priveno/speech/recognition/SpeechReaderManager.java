package com.priveno.speech.recognition;

import android.util.Log;

/**
 * Runs one background thread per session that pulls fixed-size frames from a SpeechReader and
 * passes each to the Listener.
 */
public class SpeechReaderManager {

	private static final String TAG = "SpeechReaderManager";

	// Constants
	private static final int SAMPLING_RATE_8K = 8000;
	private static final int SAMPLING_RATE = 16000;
	/**
	 * One frame is 20 ms at either rate: 160 samples at 8000 Hz, 320 samples at 16000 Hz.
	 */
	private static final int FRAME_SIZE_8K = 160;
	private static final int FRAME_SIZE = 320;
	
	private static final int STATUS_STOP = 0;
	private static final int STATUS_READY = 1;
	private static final int STATUS_RUN = 2;
	
	// Member variables
	private int mSamplingRate = SAMPLING_RATE;
	private int mFrameSize = FRAME_SIZE;
	private short[] mSpeechBuffer = null;

	/**
	 * Listener
	 *
	 */
	public interface Listener {
		public void onStart();
		public void onStop();
		public void onRecord(short[] speech);
        public void onError(int code);
	}

	private SpeechReader mSpeechReader = null;
	private Listener mListener = null;
	private volatile Thread mThread = null;
	private volatile int mStatus = STATUS_STOP;
	
	public SpeechReaderManager() {
		mSpeechBuffer = new short[FRAME_SIZE];
	}
	
	/**
	 * Set sampling rate
	 * @param samplingRate
	 */
	public void setSamplingRate(int samplingRate) {
		mSamplingRate = samplingRate;
		
		// Only 8000 Hz changes the frame size and buffer; any other rate keeps the current frame
		// size and buffer.
		if (samplingRate == SAMPLING_RATE_8K) {
			mFrameSize = FRAME_SIZE_8K;
			mSpeechBuffer = new short[FRAME_SIZE_8K];
		}
	}
	
	/**
	 * Set AudioReader
	 * @param SpeechReader speechReader
	 */
	public void setAudioReader(SpeechReader speechReader) {
		mSpeechReader = speechReader;
	}
	
	/**
	 * Set SpeechReaderManager.Listener
	 * @param SpeechReaderManager.Listener listener
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Start SpeechReaderManager
	 */
	public void start() {
        Log.d(TAG, "SpeechReaderManager - start");
		// Only one session thread at a time; a second start() reports error code 1 and leaves the
		// running thread alone.
		if (mThread != null) {
			if (mListener != null) mListener.onError(1);  
			return;
		}
		
		mStatus = STATUS_READY;
		mThread = new Thread() {
			@Override
			public void run() {
                // If stop() or cancel() ran before this thread was scheduled, it exits without
                // initializing the reader or calling any callback, and a later start() may run.
                synchronized (SpeechReaderManager.this) {
                    if (mStatus == STATUS_STOP) { mThread = null; return; }
                    mStatus = STATUS_RUN;
                }
				
				// Start callback
				if (mListener != null) mListener.onStart();
				
				// Initialize audio reader
				if (mSpeechReader != null) {
					if (!mSpeechReader.doInitialize(mSamplingRate)) {
						// The session ends before the failure is reported, so a listener may call
						// stop() here and a later start() records again.
						mStatus = STATUS_STOP;
						mThread = null;
						if (mListener != null) mListener.onError(1);
						return;
					}
					
					// Read audio frames
					while (mStatus == STATUS_RUN) {
						// Read
						int n = mSpeechReader.doRead(mSpeechBuffer, mFrameSize);
						// A read of zero or fewer samples is retried without a callback. onRecord
						// always receives the same shared array, so a listener must use or copy it
						// before the next read overwrites it.
						if (n <= 0) continue;
						
						// Record callback
						if (mListener != null) mListener.onRecord(mSpeechBuffer);
					}
					
					// Finalize audio reader
					mSpeechReader.doFinalize();
				}
				
				// Stop callback
				if (mListener != null) mListener.onStop();

                // Cleared only after onStop, so a new start() is refused until this session has
                // fully finished.
                mStatus = STATUS_STOP;
                mThread = null;

                Log.d(TAG, "SpeechReaderManager - end");
            }
		};
		mThread.start();
	}

	/**
	 * Stop SpeechReaderManager
	 */
	public void stop() {
        Log.d(TAG, "SpeechReaderManager - stop");
		// The loop notices STATUS_STOP only after the current read returns. join() then waits for
		// doFinalize and onStop. Calling this on the session thread itself would wait forever,
		// except from onError after a failed initialization, when no session thread is left.
		synchronized (this) { mStatus = STATUS_STOP; }
		Thread thread = mThread;
		if (thread != null) {
            Log.d("trace", "stop : mThread != null");
            try {
                Log.d("trace", "try join in stop");
                thread.join();
                Log.d("trace", "done join in stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            Log.d("trace", "stop : mThread == null");
        }
	}

    public void join() {
        Log.d(TAG, "SpeechReaderManager - join");
        // Returns at once when no session is active.
        Thread thread = mThread;
        if (mStatus == STATUS_STOP || thread == null) {
            Log.d("trace", "join : mTread == null && STATUS_STOP");
            return;
        }
        try {
            Log.d("trace", "try join in join");
            thread.join();
            Log.d("trace", "try join in join");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

	/**
	 * Cancel SpeechReaderManager
	 */
	public void cancel() {
        Log.d(TAG, "SpeechReaderManager - cancel");
		// Unlike stop(), this does not wait. The interrupt only matters to a blocking read that
		// responds to interruption.
		synchronized (this) { mStatus = STATUS_STOP; }
		Thread thread = mThread;
		if (thread != null) {
			thread.interrupt();
		}
	}
	
}
