/*
 * Keeps audio production apart from playback. Callers queue sample chunks with addSpeech(), and a
 * worker thread created by start() writes them in order to a SpeechWriter. The queue is guarded by
 * a lock, while the run and end-of-speech flags are volatile so that both threads see changes. The
 * loop ends when setIsSpeechEnd(true) has been called and the queue is empty, when stop() clears
 * the run flag, or when a write fails. After that the thread writes trailing silence, finalizes
 * the writer and empties the queue. stop() and join() wait for the thread and reset it, so that
 * start() can run again.
 */
package com.priveno.speech.tts;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpeechWriterManager {
    private static final String TAG = "SpeechWriterManager";
    private SpeechWriter mSpeechWriter = null;
    /**
     * FIFO of chunks: addSpeech() adds at the tail and the worker thread takes from the head.
     */
    private LinkedList<short[]> mAudioBuffer = new LinkedList<short[]>();
    private Thread mThread = null;
    /**
     * True from start() until stop(), a failed initialize or the end of the worker thread;
     * isRunning() returns it.
     */
    private volatile boolean mRunFlag = false;
    private volatile boolean mIsSpeechEnd = false;
    private Lock mLock = new ReentrantLock();
    /**
     * 160 samples at the 16 kHz rate that AndroidSpeechWriter uses is 10 ms of audio.
     */
    private static final int TEN_MILLI_SEC_SIZE = 160;

    public SpeechWriterManager() {
    }

    public void setAudioWriter(SpeechWriter speechWriter) {
        mSpeechWriter = speechWriter;
    }

    public void start() {
        Log.d(TAG, TAG + " - start");
        // start() is ignored while a thread is still referenced, so join() or stop() must reset
        // mThread first.
        if (mThread != null) return;
        
        mRunFlag = true;
        mIsSpeechEnd = false;
        // Audio left from a session that ended early is not played in this one.
        mLock.lock();
        mAudioBuffer.clear();
        mLock.unlock();
        // The thread keeps the writer it started with; setAudioWriter() applies to the next start().
        final SpeechWriter speechWriter = mSpeechWriter;
        
        mThread = new Thread() {
            public void run() {
                // A writer that cannot be opened ends the session at once.
                if (speechWriter != null && !speechWriter.doInitialize()) {
                    mRunFlag = false;
                    return;
                }

                short[]emptySpeech;
                while (true) {   
                    Log.d(TAG, "Play TTS - " + getId() +
                                ", runFlag: " + mRunFlag + ", isSpeechEnd: " + mIsSpeechEnd +
                                ", queue size: " + mAudioBuffer.size());
                    if (!mRunFlag) break;
                    
                    // An empty queue ends the loop only after setIsSpeechEnd(true). Otherwise the
                    // thread polls every 20 ms. The queue is checked again after the flag, because
                    // the last chunk may have been added in between.
                    if (mAudioBuffer.isEmpty()) {
                        if (mIsSpeechEnd && mAudioBuffer.isEmpty()) break;
                        else {
                            try {
                                sleep(20, 0);
                                continue;
                            } catch (InterruptedException e) {
                                continue;
                            }
                        }
                    }
                    mLock.lock();
                    // Taking the head keeps chunks in the order they were added.
                    short[] speeches = mAudioBuffer.getFirst();
                    mAudioBuffer.remove(0);
                    mLock.unlock();
                    
                    // Null or empty chunks are dropped without calling the writer.
                    if (speeches != null && speeches.length > 0) {
                        try {
                            // A negative count or any exception from the writer ends the loop
                            // early, and the chunks still queued are cleared below.
                            if (speechWriter != null && speechWriter.doWrite(speeches) < 0) break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }

                // trailing silence: 30 blocks of 10 ms
                emptySpeech = new short[TEN_MILLI_SEC_SIZE];
                // At 16 kHz this is 4800 zero samples, or 300 ms, and it is written even after a
                // stop or a write error; the results are ignored.
                for(int i=0; i<30; i++) {
                    if (speechWriter != null) speechWriter.doWrite(emptySpeech);
                }
                
                if (speechWriter != null) speechWriter.doFinalize();

                // Clearing happens before the flag drops, so isRunning() turns false only once no
                // stale chunks remain.
                mLock.lock();
                mAudioBuffer.clear();
                mLock.unlock();
                mRunFlag = false;
            }
        };
        mThread.start();
    }

    /**
     * Lowers the flag and blocks until the worker exits. The loop checks the flag on every pass,
     * so only the chunk already being written still plays before the trailing silence.
     */
    public void stop() {
        mRunFlag = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }
    
    /**
     * Waits without stopping, so it returns only once the queue has drained after
     * setIsSpeechEnd(true), or after a stop or a failure.
     */
    public void join() {
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }

    public boolean isRunning() {
        return mRunFlag;
    }

    public void addSpeech(short[] speeches) {
        Log.d(TAG, "addSpeech() - size: " + speeches.length);
        // The lock keeps this append from interleaving with the worker's removal; the caller's
        // array is queued as is.
        mLock.lock();
        try { 
            mAudioBuffer.add(speeches); 
        } finally {
            mLock.unlock();
        }
    }
    
    public void setIsSpeechEnd(boolean isSpeechEnd) {
        // Marks that no more chunks will come; the worker then exits once the queue is empty.
        mIsSpeechEnd = isSpeechEnd;
    }
}
