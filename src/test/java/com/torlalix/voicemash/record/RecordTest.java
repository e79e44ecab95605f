/*
 * Robolectric tests for the recording screen running on the native audio engine. Each test opens
 * RecordActivity on the seeded clip with a synthetic microphone, records takes, and checks the
 * engine's reported positions, the screen's widgets and the exported MP3s. Exported files are
 * decoded with JLayer into one channel of samples, so durations and a zero-crossing rate can be
 * measured; the rate serves as a pitch measure for comparing the exported master with the backing.
 * The @Before method installs the audio source, opens the recorder and answers its permission
 * request, and @After clears the source and destroys the activity.
 */
package com.torlalix.voicemash.record;

import static com.torlalix.voicemash.TestSupport.clip;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.shows;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.torlalix.voicemash.NativeInterface;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.record.RecordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Replaced by open(), so a test that reopens the recorder has close() destroy the newest
     * activity.
     */
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;
    private RecordFragment fragment;

    @Before
    public void openRecorder() throws Exception {
        signUp("rec");
        // Feeds the recorder a 220 Hz sine at amplitude 8000 sampled at 44100 Hz; t keeps counting
        // across reads, so consecutive buffers join without a phase jump, and every read fills and
        // reports all requested samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * t++ / 44100.0));
                return size;
            }
        });
        open();
        // The recorder must have asked for RECORD_AUDIO alone; the grant is then passed back the
        // way the system would deliver it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Opens the recorder on the seeded clip and waits for both files. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(RecordActivity.class, RecordActivity.newIntent(RuntimeEnvironment.getApplication(), clip("seedclip03"))).setup();
        activity = controller.get();
        fragment = (RecordFragment) navHost().getChildFragmentManager().getPrimaryNavigationFragment();
        // Both paths are set only once the clip's files are ready, so every test starts with
        // loaded audio.
        waitFor(() -> activity.bzPath != null && activity.prePath != null);
    }

    @After
    public void close() {
        ShadowAudioRecord.clearSource();
        // Destroys the activity so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    private NavHostFragment navHost() {
        return (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.record_nav_host_fragment);
    }

    private void recordFor(long millis) throws Exception {
        fragment.recordButton.performClick();
        // getBzCurrent is in seconds, so for 1200 ms the second click comes once it reaches 1.2.
        waitFor(() -> NativeInterface.INSTANCE.getBzCurrent() * 1000 >= millis);
        fragment.recordButton.performClick();
    }

    /** An MP3 decoded to the samples of its first channel. */
    private static final class Pcm {
        /**
         * Starts with room for 65536 samples; decode doubles the array whenever it is full.
         */
        short[] samples = new short[1 << 16];
        int length;
        int rate;
    }

    /**
     * Reads frames until readFrame returns null, closing each one after decoding; the sample rate
     * kept is that of the last frame.
     */
    private static Pcm decode(File mp3) throws Exception {
        Pcm pcm = new Pcm();
        Bitstream stream = new Bitstream(new FileInputStream(mp3));
        Decoder decoder = new Decoder();
        for (Header h; (h = stream.readFrame()) != null; stream.closeFrame()) {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, stream);
            pcm.rate = out.getSampleFrequency();
            // Stepping by the channel count keeps only the first channel of interleaved audio, so
            // a stereo buffer of 2304 shorts adds 1152 samples.
            for (int i = 0; i < out.getBufferLength(); i += out.getChannelCount()) {
                if (pcm.length == pcm.samples.length) pcm.samples = Arrays.copyOf(pcm.samples, 2 * pcm.length);
                pcm.samples[pcm.length++] = out.getBuffer()[i];
            }
        }
        stream.close();
        return pcm;
    }

    private static float seconds(File mp3) throws Exception {
        Pcm pcm = decode(mp3);
        // Sample count over rate, so 352800 samples at 44100 Hz give 8 s.
        return (float) pcm.length / pcm.rate;
    }

    /** Zero crossings a second of an MP3 from the given second on: it scales with the pitch. */
    private static float crossingRate(File mp3, float fromSecond) throws Exception {
        Pcm pcm = decode(mp3);
        // fromSecond must fall before the last sample, or the divisor below is zero or negative.
        int from = (int) (fromSecond * pcm.rate);
        int crossings = 0;
        for (int i = from + 1; i < pcm.length; i++) {
            if ((pcm.samples[i] < 0) != (pcm.samples[i - 1] < 0)) crossings++;
        }
        // Sign changes per second over the examined pairs; a 220 Hz sine crosses zero twice a
        // cycle, giving about 440.
        return (float) crossings * pcm.rate / (pcm.length - from - 1);
    }

    @Test
    public void opensForTheClipAndLoadsBothFiles() throws Exception {
        assertEquals("晚安月亮[片段]", fragment.songTitleTextView.getText().toString());
        assertEquals(View.GONE, fragment.loadingProgressBar.getVisibility());
        assertTrue(fragment.recordButton.isEnabled());
        // Both the backing and the second loaded file must decode to about 8 s.
        assertEquals(8f, seconds(new File(activity.bzPath)), 0.1f);
        assertEquals(8f, seconds(new File(activity.prePath)), 0.1f);
    }

    @Test
    public void recordsATakeThenReplaysIt() throws Exception {
        recordFor(1200);
        assertTrue(NativeInterface.INSTANCE.hasRecordedCanPlay());
        float duration = NativeInterface.INSTANCE.getReplayDuration();
        assertEquals(1.2f, duration, 0.2f);
        fragment.playButton.performClick();
        // Replay must pass half a second while the mic volume reads above 0.05, and at that point
        // the elapsed time shows 00:01.
        waitFor(() -> NativeInterface.INSTANCE.getReplayCurrent() > 0.5f && NativeInterface.INSTANCE.getMicCurrentVolume() > 0.05f);
        assertEquals("00:01", fragment.audioDurationTextView.getText().toString());
        // The record button enables again when replay ends, at which point the replay position
        // equals the take's duration.
        waitFor(() -> fragment.recordButton.isEnabled());
        assertEquals(duration, NativeInterface.INSTANCE.getReplayCurrent(), 0.01f);
    }

    @Test
    public void pitchUpShiftsTheBacking() {
        fragment.recordEffectPanelView.pitchUpBtn.performClick();
        assertEquals("升1", fragment.recordEffectPanelView.pitchTextView.getText().toString());
        // One tap raises the shift by one step in both the engine and the activity.
        assertEquals(1f, NativeInterface.INSTANCE.getCurrentPitchShift(), 0f);
        assertEquals(1f, activity.getCurrentPitch(), 0f);
    }

    @Test
    public void exportWritesBothFilesAndOpensPublish() throws Exception {
        fragment.recordEffectPanelView.autotuneModeButton.performClick();
        recordFor(1200);
        // Both exported files must last as long as the engine's backing duration at the moment of
        // export.
        float length = NativeInterface.INSTANCE.getBzDuration();
        fragment.publishButton.performClick();
        waitFor(() -> navHost().getNavController().getCurrentDestination().getId() == R.id.publishFragment);
        File dir = new File(fragment.outputDirPath);
        assertEquals(length, seconds(new File(dir, "master.mp3")), 0.1f);
        assertEquals(length, seconds(new File(dir, "vocal.mp3")), 0.1f);
    }

    @Test
    public void aSecondRecorderExportsTheBackingAtItsOwnPitch() throws Exception {
        fragment.recordEffectPanelView.pitchUpBtn.performClick();
        recordFor(1200);
        controller.pause().stop().destroy();

        open();
        // The second recorder opens on the same clip after the first one had raised its pitch, and
        // its label shows "变调" rather than a step.
        assertEquals("变调", fragment.recordEffectPanelView.pitchTextView.getText().toString());
        recordFor(1200);
        fragment.publishButton.performClick();
        waitFor(() -> navHost().getNavController().getCurrentDestination().getId() == R.id.publishFragment);
        float backing = crossingRate(new File(activity.bzPath), 2f);
        float master = crossingRate(new File(fragment.outputDirPath, "master.mp3"), 2f);
        // The exported master's crossing rate from second 2 on must match the second recorder's
        // own backing file within 2%.
        assertEquals(1f, master / backing, 0.02f);
    }

    /**
     * Reads a private field by reflection; pass null as the owner for a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aPausedRecorderLeavesNoNoteMaskTimerAfterTwoModeTaps() throws Exception {
        fragment.recordEffectPanelView.autotuneModeButton.performClick();
        // Each autotune tap stores a new timer object in this field, so the test waits until the
        // second tap has replaced the first.
        waitFor(() -> field(RecordFragment.class, fragment, "timerHelperForSetMaskForAutotune") != null);
        Object first = field(RecordFragment.class, fragment, "timerHelperForSetMaskForAutotune");
        fragment.recordEffectPanelView.autotuneModeButton.performClick();
        waitFor(() -> field(RecordFragment.class, fragment, "timerHelperForSetMaskForAutotune") != first);
        controller.pause();
        // a tick posted just before the pause may still run; what comes after it is a live timer
        settle(100);
        // The static masks map receives the notes a timer sends to the engine; it is cleared under
        // its own lock, as the engine side presumably holds it, and must stay empty for 300 ms
        // while the activity is paused.
        Map<?, ?> masks = (Map<?, ?>) field(NativeInterface.class, null, "masks");
        synchronized (masks) {
            masks.clear();
        }
        settle(300);
        // the engine is gone: no timer may still send it the melody's notes
        assertTrue(masks.isEmpty());
        // Resumed again so that close() pauses a resumed activity.
        controller.resume();
    }

    @Test
    public void publishingWithNothingRecordedIsRefused() throws Exception {
        fragment.publishButton.performClick();
        waitFor(() -> shows(activity.getWindow().getDecorView(), "录制太短，请录长一点"));
        // With nothing recorded, the too-short message appears and navigation stays on the record
        // destination.
        assertEquals(R.id.recordFragment, navHost().getNavController().getCurrentDestination().getId());
    }

    @Test
    public void backWhileRecordingAsksFirst() throws Exception {
        fragment.recordButton.performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> shows(activity.getWindow().getDecorView(), "录制中，要退出吗？"));
        // Back pressed during a recording shows a confirmation instead of finishing.
        assertFalse(activity.isFinishing());
    }
}
