/*
 * Tests the listening questions and the word look-up through the pages of a TestActivity, and also
 * drives the VTPelviVan speech engine directly. A Robolectric audio-data listener is registered
 * before each test and sees every AudioTrack write. For each write it counts the write and its
 * bytes, reads the engine's current language from its field langType, and appends that language to
 * voices only when it changes. Because the listener waits on the latch hold, a test can freeze
 * playback in the middle of a sound, check isPlay, and then release it with countDown. tts must
 * point at the engine being observed before any sound plays.
 */
package com.dravoro.app.dreye.quiz;

import static com.dravoro.app.dreye.quiz.PracticeTest.click;
import static com.dravoro.app.dreye.quiz.PracticeTest.html;
import static com.dravoro.app.dreye.quiz.PracticeTest.page;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelvivan.vtapi.VTPelviVan.TTS_CN;
import static pelvivan.vtapi.VTPelviVan.TTS_EN;
import static pelvivan.vtapi.VTPelviVan.TTS_JP;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import kr.co.voiceware.java.vtapi.EngineInfo;
import kr.co.voiceware.java.vtapi.Options;
import kr.co.voiceware.java.vtapi.VoiceText;
import kr.co.voiceware.java.vtapi.VoiceTextListener;
import pelvivan.vtapi.VTPelviVan;

/** Job 15: listening questions read by the TTS engine per speaker; job 16: the word look-up. */
public class ListeningTest extends AppTestBase {
    /**
     * It is volatile because the audio listener reads it on whichever thread writes the sound,
     * while the tests assign it on their own thread.
     */
    private volatile VTPelviVan tts;
    /**
     * The latch starts open with a count of 0, so writes pass straight through. A test swaps in a
     * count of 1 to hold the next write until it calls countDown.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /** The engine's voice (TTS_CN kate, TTS_EN james ...) of each run of sound it plays. */
    private final List<Integer> voices = new CopyOnWriteArrayList<>();
    /**
     * Counts the AudioTrack writes since the last reset and is used to tell that sound has
     * started.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /**
     * Holds the total number of bytes that reached the track, used to check how much of a partly
     * filled buffer was played.
     */
    private final AtomicInteger bytes = new AtomicInteger();

    @Before
    public void hearTheEngine() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writes.incrementAndGet();
            bytes.addAndGet(data.length);
            // The language is read at the moment of the write, so it belongs to the read that is
            // sounding.
            int voice = ReflectionHelpers.getField(tts, "langType");
            // Consecutive writes in the same voice collapse into one entry, so writes in CN, CN,
            // EN, CN give [CN, EN, CN].
            if (voices.isEmpty() || voices.get(voices.size() - 1) != voice) voices.add(voice);
            try {
                // Blocks the writing thread while hold is closed. The result of await is ignored,
                // so after 10 seconds the write goes on anyway.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown as an error, so it fails the test instead of
                // being swallowed.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void listenReadsEachSpeakerInTurnAndStopsOnPageChange() throws Exception {
        TestActivity test = BrowseTest.browseOwnBank(1, 2);
        // Takes the app's shared engine, so the listener reads the language of the same instance
        // the page drives.
        tts = ConstValue.getVTPelviVan();
        // question 1: W, M, then the sub-question's W
        click(test, 0, "runjs:runClickListen()");
        // The test treats the page's last evaluated script becoming playListen() as the end of the
        // reading.
        idleUntil(() -> "playListen()".equals(shadowOf(page(test, 0)).getLastEvaluatedJavascript()));
        assertEquals(asList(TTS_CN, TTS_EN, TTS_CN), voices);
        assertFalse(tts.isPlay());

        voices.clear();
        writes.set(0);
        // Closing the latch makes the first write block, which keeps the engine playing while the
        // page is changed.
        hold = new CountDownLatch(1);
        click(test, 0, "runjs:runClickListen()");
        idleUntil(() -> writes.get() > 0); // sounding
        assertTrue(tts.isPlay());
        ((ViewPager) test.findViewById(R.id.test_viewpager)).setCurrentItem(1, false);
        // The latch is released only after the page has changed, so the stop is already pending
        // when the blocked write returns.
        hold.countDown();
        idleUntil(() -> !tts.isPlay());
        // The pause gives any further read time to start, so the checks below would see it if one
        // did.
        Thread.sleep(200);
        assertFalse(tts.isPlay());
        assertEquals(asList(TTS_CN), voices);
        assertEquals(1, writes.get()); // the read was cut after the sound it was playing
    }

    @Test
    public void engineSwitchesLanguageAndRefusesOverlappingReads() {
        // Uses a fresh engine rather than the app's shared one, with a listener for the end of
        // each read that does nothing.
        tts = new VTPelviVan(context());
        tts.setVoiceEndListener(() -> { });
        // The held first write keeps the JP read in progress, so the overlapping CN call is
        // refused.
        hold = new CountDownLatch(1);
        assertTrue(tts.readText("Good morning.", TTS_JP));
        assertFalse(tts.readText("Hello.", TTS_CN)); // still reading
        hold.countDown();
        idleUntil(() -> !tts.isPlay());
        assertFalse(tts.readText("Hello.", 4)); // past the table
        assertTrue(tts.readText("Hello.", TTS_CN));
        idleUntil(() -> !tts.isPlay());
        // Only the two accepted reads made sound; the refused overlapping call and the
        // out-of-range call add no entry.
        assertEquals(asList(TTS_JP, TTS_CN), voices);
    }

    @Test
    public void engineWithoutAVoiceWithPartBuffersAndAnErrorStillReadsRight() {
        tts = new VTPelviVan(context());
        tts.setVoiceEndListener(() -> { });
        // A one-element array lets the anonymous engine below read a flag that the test flips
        // later, because a captured local must be effectively final.
        boolean[] failing = {true};
        // a device without the akira voice, whose engine fills 100 bytes of a 4096-byte buffer
        ReflectionHelpers.setField(tts, "voicetext", new VoiceText() {
            @Override
            public Map<String, EngineInfo> vtapiGetEngineInfo() {
                // Starts from the real engine's info map and removes one entry, so only that voice
                // looks absent.
                Map<String, EngineInfo> infos = super.vtapiGetEngineInfo();
                infos.remove("akira_d16");
                return infos;
            }

            @Override
            public void vtapiTextToBuffer(String text, boolean a, boolean b, int c, String speaker, int sampling,
                                          String type, Options options, int d, VoiceTextListener listener) {
                // While the flag is set, every conversion throws before any buffer is handed over.
                if (failing[0]) throw new IllegalStateException("engine error");
                // Hands over a 4096-byte buffer of which only 100 bytes are filled. The later
                // check that exactly 100 bytes reached the track shows that only the filled length
                // is played.
                listener.onReadBuffer(new byte[4096], 100);
            }
        });
        // With akira_d16 removed, the JP read is refused at once, while the EN read still starts.
        assertFalse(tts.readText("Hello.", TTS_JP));
        assertTrue(tts.readText("Hello.", TTS_EN));
        idleUntil(() -> !tts.isPlay()); // after the engine's error
        failing[0] = false;
        assertTrue(tts.readText("Hello.", TTS_EN));
        idleUntil(() -> !tts.isPlay());
        // The failed read wrote nothing, so the total is just the single 100-byte write of the
        // successful read.
        assertEquals(100, bytes.get());
        assertEquals(asList(TTS_EN), voices);
    }

    @Test
    public void wordLinkOpensTheDictionary() throws Exception {
        TestActivity test = BrowseTest.browseOwnBank(11);
        assertTrue(html(test, 0).contains("searchurl:"));
        // Follows the link as a tap would; the part after the scheme is the word that is looked
        // up.
        click(test, 0, "searchurl:apple");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomDialog && dialog.isShowing());
        // The dictionary WebView is taken to be the first child of the dialog's content frame.
        WebView dict = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://dict.example/dict_new/dict_mobile_quiz.php?w=apple&user=1001&prac=no", shadowOf(dict).getLastLoadedUrl());
    }
}
