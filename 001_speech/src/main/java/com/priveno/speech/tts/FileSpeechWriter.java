/*
 * Saves the samples to a file as raw little-endian 16-bit PCM with no header. doInitialize() opens
 * the file, replacing any old content, each doWrite() appends one chunk, and doFinalize() closes
 * the file.
 */
package com.priveno.speech.tts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileSpeechWriter implements SpeechWriter {
	private File mFile;
	private FileOutputStream mFileOutputStream;
	
	public FileSpeechWriter(File file) {
		mFile = file;
	}

	@Override
	public boolean doInitialize() {
		try {
			mFileOutputStream = new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int doWrite(short[] speeches) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(speeches.length * 2);
		// The order must be set before asShortBuffer(), because the view keeps the byte order it
		// was created with. Two bytes are used per sample, so 160 shorts become a 320-byte array
		// and doWrite() returns 320.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.asShortBuffer().put(speeches);
		try {
			mFileOutputStream.write(byteBuffer.array());
		} catch (IOException e) {
			return -1;
		}
		
		return speeches.length*2;
	}

	@Override
	public boolean doFinalize() {
		try {
			mFileOutputStream.close();
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
}
