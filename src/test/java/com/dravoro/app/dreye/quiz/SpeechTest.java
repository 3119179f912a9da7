/*
 * Tests the speaking test from the home screen through recording, scoring and the per-word details
 * screen, and separately checks how the details screen parses a word-score JSON. record feeds a
 * generated 16 kHz, 16-bit tone into Robolectric's AudioRecord, taps record, waits, taps stop,
 * then waits for the loading dialog to close and parses the score text. Playback of the model
 * sentence is detected through an AudioTrack listener.
 */
package com.dravoro.app.dreye.quiz;

import static com.dravoro.app.dreye.quiz.TestChoiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Job 17: the speaking test to its per-word details; the scoring of silence; the details' parsing. */
public class SpeechTest extends AppTestBase {

    /** Home → test choice → speaking → its intro's start. */
    private static TestSpeech openSpeech() {
        TestHint hint = open(TestChoiceTest.choose(TestChoiceTest.openChoice("amy", "amy123"), 2));
        hint.findViewById(R.id.go_test).performClick();
        TestSpeech speech = open(nextStarted(hint));
        // The microphone permission is granted before any record tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return speech;
    }

    /** Records a moment of a 220 Hz tone of this amplitude (0: silence), as the microphone gives it, and returns the score. */
    private static double record(TestSpeech speech, double amplitude) throws InterruptedException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // t counts samples across reads, so the sine wave carries on without a jump between
            // buffers.
            int t;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes little-endian 16-bit PCM, low byte first. The bound i + 1 < size leaves
                // any odd trailing byte unwritten.
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    // Sample t has the phase 2π·220·t/16000; with an amplitude of 8000 the samples
                    // stay between -8000 and 8000, inside the range of a short.
                    short v = (short) (amplitude * Math.sin(2 * Math.PI * 220 * t / 16000));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // Sleeps size/32 ms: 3200 bytes are 1600 samples, which is 0.1 s at 16 kHz, so
                    // the sleep is 100 ms.
                    Thread.sleep(size / 32); // 16 kHz, 2 bytes a sample: in real time
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return size;
            }
        });
        speech.findViewById(R.id.bt_record).performClick();
        // The button's label changes to stop while recording is on.
        assertEquals(speech.getString(R.string.speech_stop), text(speech, R.id.bt_record));
        // About 400 ms of the tone is captured before stopping.
        Thread.sleep(400);
        speech.findViewById(R.id.bt_record).performClick();
        idleUntil(() -> !dialog().isShowing()); // the loading dialog, until the score has come
        // Every character except digits and dots is stripped, so the formatted label reduces to
        // its number.
        return Double.parseDouble(text(speech, R.id.text_score).replaceAll("[^0-9.]", ""));
    }

    private static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        // Joins the word and its score with one space, giving for example "could 100.0".
        return ((TextView) row.findViewById(R.id.item_word)).getText() + " " + ((TextView) row.findViewById(R.id.item_word_score)).getText();
    }

    @Test
    public void speakingTestScoresARecordingWithWordDetails() throws Exception {
        TestSpeech speech = openSpeech();
        assertEquals("Could you tell me the way to the station?", text(speech, R.id.text_sentence));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        speech.findViewById(R.id.bt_listen).performClick();
        // Waits until sound has played and the engine has stopped, so recording does not start
        // during playback.
        idleUntil(() -> played.get() > 0 && !ConstValue.getVTPelviVan().isPlay());

        assertEquals(100.0, record(speech, 8000), 0);
        assertEquals(speech.getString(R.string.speech_score, "100.0"), text(speech, R.id.text_score));
        speech.findViewById(R.id.bt_details).performClick();
        SpeechScoreDetails details = open(nextStarted(speech));
        assertEquals("100.0", text(details, R.id.text_score));
        ListView list = details.findViewById(R.id.list_word_score);
        String[] words = {"could", "you", "tell", "me", "the", "way", "to", "the", "station"};
        assertEquals(words.length, list.getAdapter().getCount());
        // The sentence's words come back lowercased and without punctuation, each scored 100.0.
        for (int i = 0; i < words.length; i++) assertEquals(words[i] + " 100.0", row(list, i));
    }

    @Test
    public void silenceScoresLowerThanALoudVoice() throws Exception {
        TestSpeech speech = openSpeech();
        double silence = record(speech, 0);
        // Both recordings run on one screen; only the order of the two scores is checked, not
        // their values.
        assertTrue(silence < record(speech, 8000));
    }

    @Test
    public void detailsShowEachWordsLastPartScoreRounded() {
        // Each word has a list of parts with scores, and only the last part's score is shown:
        // Hello's parts score 20 and 87.25, so it shows 87.3; World's one part scores 0.75, so it
        // shows .8.
        SpeechScoreDetails details = open(new Intent(context(), SpeechScoreDetails.class)
                .putExtra("TOTAL_SCORE", "43.9")
                .putExtra("WORDS_SCORE", "[[\"Hello\",[[\"he\",20],[\"llo\",87.25]]],[\"World\",[[\"world\",0.75]]]]"));
        assertEquals("43.9", text(details, R.id.text_score));
        ListView list = details.findViewById(R.id.list_word_score);
        assertEquals(2, list.getAdapter().getCount());
        // Words are lowercased and scores are rounded to one decimal without a leading zero, so
        // 87.25 gives 87.3 and 0.75 gives .8.
        assertEquals("hello 87.3", row(list, 0));
        assertEquals("world .8", row(list, 1));
    }
}
