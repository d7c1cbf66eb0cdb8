/*
 * Checks how checkBluetoothAndInit on the recognizer, long recognizer and text-to-speech
 * singletons sets the audio route through AudioManager, using Robolectric's shadow Bluetooth
 * adapter. setUp initializes all three libraries against the test application before any
 * getInstance call. It also keeps the AudioManager whose mode, SCO and speakerphone flags each
 * test presets and then reads back. Each test picks a branch by making the shadow adapter enabled,
 * disabled or unsupported. tearDown restores support because setIsBluetoothSupported is a static
 * switch that would otherwise carry into later tests in the same process.
 */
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

    /**
     * The three calls run in a fixed order, so an index in these tests names the component; index
     * 1 is SpeechRecognizerLong, the one expected to leave the speakerphone alone.
     */
    private final Runnable[] checks = {
        () -> SpeechRecognizer.getInstance().checkBluetoothAndInit(),
        () -> SpeechRecognizerLong.getInstance().checkBluetoothAndInit(),
        () -> TextToSpeech.getInstance().checkBluetoothAndInit(),
    };

    @Test
    public void enabledAdapterRoutesAudioToSco() {
        setEnabled(true);
        for (int i = 0; i < checks.length; i++) {
            // Mode and speakerphone are reset before every call so that each component's effect is
            // measured on its own, not inherited from the call before it.
            audio.setMode(AudioManager.MODE_NORMAL);
            audio.setSpeakerphoneOn(true);
            checks[i].run();
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertTrue(audio.isBluetoothScoOn());
            // SpeechRecognizerLong leaves the speakerphone as it is.
            assertEquals(i == 1, audio.isSpeakerphoneOn());
        }
    }

    @Test
    public void disabledAdapterRestoresNormalMode() {
        setEnabled(false);
        for (Runnable check : checks) {
            // MODE_IN_CALL and SCO on are preset so that passing proves the disabled branch
            // actively resets both rather than merely leaving defaults in place.
            audio.setMode(AudioManager.MODE_IN_CALL);
            audio.setBluetoothScoOn(true);
            check.run();
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertFalse(audio.isBluetoothScoOn());
        }
    }

    @Test
    public void noAdapterChangesNothing() {
        // With no adapter, a preset MODE_RINGTONE must survive all three calls and SCO must stay
        // off, so this branch is shown to change neither.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        audio.setMode(AudioManager.MODE_RINGTONE);
        SpeechRecognizer.getInstance().checkBluetoothAndInit();
        SpeechRecognizerLong.getInstance().checkBluetoothAndInit();
        TextToSpeech.getInstance().checkBluetoothAndInit();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
    }
}
