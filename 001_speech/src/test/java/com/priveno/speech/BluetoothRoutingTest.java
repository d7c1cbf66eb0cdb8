package com.priveno.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;

import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.recognition.SpeechRecognizerLong;
import com.priveno.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** checkBluetoothAndInit in SpeechRecognizer, SpeechRecognizerLong and TextToSpeech. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRoutingTest {
    private AudioManager audio;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        SpeechRecognizer.initializeLibrary(context);
        SpeechRecognizerLong.initializeLibrary(context);
        TextToSpeech.initializeLibrary(context);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    private void setEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    private void assertSco(int mode) {
        assertEquals(mode, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void enabledAdapterRoutesAudioToSco() {
        setEnabled(true);
        audio.setSpeakerphoneOn(true);
        SpeechRecognizer.getInstance().checkBluetoothAndInit();
        assertSco(AudioManager.MODE_IN_CALL);
        assertFalse(audio.isSpeakerphoneOn());

        audio.setSpeakerphoneOn(true);
        TextToSpeech.getInstance().checkBluetoothAndInit();
        assertSco(AudioManager.MODE_IN_CALL);
        assertFalse(audio.isSpeakerphoneOn());

        audio.setMode(AudioManager.MODE_NORMAL);
        SpeechRecognizerLong.getInstance().checkBluetoothAndInit();
        assertSco(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Test
    public void disabledAdapterRestoresNormalMode() {
        setEnabled(false);
        Runnable[] checks = {
            () -> SpeechRecognizer.getInstance().checkBluetoothAndInit(),
            () -> SpeechRecognizerLong.getInstance().checkBluetoothAndInit(),
            () -> TextToSpeech.getInstance().checkBluetoothAndInit(),
        };
        for (Runnable check : checks) {
            audio.setMode(AudioManager.MODE_IN_CALL);
            audio.setBluetoothScoOn(true);
            check.run();
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertFalse(audio.isBluetoothScoOn());
        }
    }

    @Test
    public void noAdapterChangesNothing() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        audio.setMode(AudioManager.MODE_RINGTONE);
        SpeechRecognizer.getInstance().checkBluetoothAndInit();
        SpeechRecognizerLong.getInstance().checkBluetoothAndInit();
        TextToSpeech.getInstance().checkBluetoothAndInit();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
    }
}
