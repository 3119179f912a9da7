/*
 * Wraps a VoiceText text-to-speech engine and plays its output through an Android AudioTrack. The
 * constructor opens a streaming 16 kHz mono 16-bit track, initializes the engine from app-specific
 * external storage and loads the English speaker. readText reloads the engine only when the
 * language index changes, then readTextAfterInitializing converts the text on a background thread
 * whose callback writes each PCM chunk into the track. The volatile isPlaying flag, shared with
 * that thread, makes readText refuse new text until conversion returns, after which the
 * VoiceEndListener is called. stop aborts conversion and discards queued audio; after release,
 * readText returns false.
 */
package pelvivan.vtapi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.voiceware.java.vtapi.EngineInfo;
import kr.co.voiceware.java.vtapi.Options;
import kr.co.voiceware.java.vtapi.SyncMarkInfo;
import kr.co.voiceware.java.vtapi.SyncWordInfo;
import kr.co.voiceware.java.vtapi.VoiceText;
import kr.co.voiceware.java.vtapi.VoiceTextListener;
import kr.co.voiceware.vtlicensemodule.VtLicenseSetting;

public class VTPelviVan {

    private static final String TAG = "VTPelviVan";

    /**
     * Language indices accepted by readText; each one indexes both TTS_ENGINE_NAME and
     * TTS_DEFAULT_SPEED, so the two tables must stay in this order.
     */
    public static final int TTS_CN = 0;
    public static final int TTS_EN = 1;
    public static final int TTS_JP = 2;
    public static final int TTS_JP_1 = 3;

    private VoiceEndListener voiceEndListener;

    private static final String[] TTS_ENGINE_NAME = {"kate", "james", "akira", "sayaka"};
    /**
     * Speed applied by loadEngine for each index; the three-argument readText overrides it until
     * the next language switch reloads the engine.
     */
    private static final int[] TTS_DEFAULT_SPEED = {100, 86, 90, 90};//text default speed
    public static final String UnusualWords = " \u3000`!^()_\u2013-{}[]\\:\";'?,./-/.\uff40\uff01\ufe3f\uff08\uff09\uff0d\uff5b\uff5d\uff3b\uff3d\uff1a\uff02\uff1b\uff07\uff1f\uff0c\uff0e\uff0f\n\u00b7\uff01\u2026\u2026\uff08\uff09\u2014\u2014-\u300e\u300f\u3010\u3011\u3001\uff1a\u201c\u201d\u2018\u2019\uff1b\u300a\u300b\uff1f\uff0c\u3002\uff40\uff0d\uff5b\uff5d\uff0f-/.";//Unusual word characters

    private  VoiceText voicetext = null;
    private Options options = null;
    private EngineInfo selectedEngine = null;
    private  boolean isError = false;
    /**
     * Volatile because the conversion thread clears it while callers of readText and isPlay read
     * it.
     */
    private  volatile boolean isPlaying;
    private  VtLicenseSetting licensemodule = null;
    private  int mSampleRate = 16000;
    private  int DEFAULT_VOLUME = 100;
    String LICNESE_KEY = "XXXX-XXXX-XXXX-XXXX-XXXX";
    /**
     * Index of the engine in selectedEngine; it is 0 by default until loadEngine first succeeds.
     */
    private int langType;
    private String rootPath;
    private String LICENSE_PATH;
    AudioTrack mAudioTrack;
    Context context;

    public VTPelviVan(Context c) {
        context = c;

        isPlaying = false;
        rootPath = context.getExternalFilesDir("ReadSpeaker/D16").getAbsolutePath();
        LICENSE_PATH = context.getExternalFilesDir("ReadSpeaker/D16/verify").getAbsolutePath();

        // The minimum buffer size is queried with a stereo channel mask and then used as the
        // buffer size of the mono track.
        int bufferSize_stereo = AudioTrack.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            mAudioTrack = new AudioTrack(AudioManager.USE_DEFAULT_STREAM_TYPE,
                    mSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize_stereo,
                    AudioTrack.MODE_STREAM);
            // AudioTrack.setVolume exists only from API 21; the track is started at once so that
            // later writes play as they arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioTrack.setVolume(DEFAULT_VOLUME);
            }
            mAudioTrack.play();
        } catch (Exception e) {
            Log.d(TAG, "fail to create AudioTrack ");
            e.printStackTrace();
        }

        voicetext = new VoiceText();

        // licensemodule is only assigned null, so this branch runs and the engine reads its
        // license from the verify folder under rootPath.
        if (licensemodule == null) {// if Licensemodule is null (not using LicenseModule)
            //for VTAPI
            //set voicetext.db file path
            //notice-trailing slash('/') is necessary
            voicetext.vtapiSetLicenseForder(rootPath + "/verify/");

        } else {
            voicetext.vtapiSetLicenseForder(LICENSE_PATH);
            //will use licensekey in LicenseModule
            voicetext.vtapiUsingLicensekey(true);
        }
        try {
            // A failed init is only logged; the object is still built, and loadEngine then fails
            // to find an engine.
            voicetext.vtapiInit(rootPath);//rootPath is TTS data and voicetext.db file path
        } catch (Exception e) {
            Log.d(TAG, "fail to initialize TTS engine  " + rootPath);
            e.printStackTrace();
        }
        /***************
         * Load engine after initialization.
         ***************/
        options = new Options();
        // loadEngine needs both vtapiInit and the Options object, so it has to run after them.
        loadEngine(TTS_EN);

    }

    public void setVoiceEndListener(VoiceEndListener voiceEndListener) {
        this.voiceEndListener = voiceEndListener;
    }

    /**
     * Returns false for an index past the table, an exception, or when no d16 engine matches the
     * speaker; then the previous selectedEngine and langType are kept.
     */
    private boolean loadEngine(int language) {
        if (language > TTS_ENGINE_NAME.length - 1) {
            return false;
        }
        // Pitch, volume and speed are reset before the search, so options change even when no
        // engine matches.
        try {
            options.setPitch(100);
            options.setVolume(100);
            options.setSpeed(TTS_DEFAULT_SPEED[language]);

            // Engine speaker name
            String speakerName = TTS_ENGINE_NAME[language];
            // Engine type
            String type = "d16";
            //Map --> Map<Engine name, Engine info.>
            Map<String, EngineInfo> engineInfos = voicetext.vtapiGetEngineInfo();

            // The first entry whose speaker and type both match is taken; the other entries are
            // not checked.
            Iterator<Map.Entry<String, EngineInfo>> iter = engineInfos.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, EngineInfo> entry = iter.next();
                //Set engine info.
                if (entry.getValue().getSpeaker().equals(speakerName)
                        && entry.getValue().getType().equals(type)// if searched engine setting is matched
                ) {
                    selectedEngine = entry.getValue();
                    this.langType = language;
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "fail to load TTS engine " + TTS_ENGINE_NAME[language]);
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * The null check makes a second call do nothing, so the track is released only once.
     */
    public void release() {

        if (voicetext == null)
            return;

        voicetext.vtapiExit();// free
        voicetext = null;

        if (mAudioTrack != null)
            mAudioTrack.release();

        isPlaying = false;
    }

    public boolean isPlay() {
        return isPlaying;
    }

    /**
     * Returns true as soon as the conversion thread starts, not when the speech ends. For example,
     * readText("hi", TTS_JP) while langType is 1 calls loadEngine(2), which picks the "akira" d16
     * engine at speed 90.
     */
    public boolean readText(String txt, int language) {
        if (voicetext == null || language > TTS_ENGINE_NAME.length - 1)
            return false;

        if (isPlaying)
            return false;

        // An unchanged language keeps the current engine and options, including any speed set by
        // the three-argument readText.
        if (language != langType) {
            if (!loadEngine(language))
                return false;
        }

        readTextAfterInitializing(txt);
        return true;
    }

    //According to the individual values set speak speed to read the text
    public boolean readText(String txt, int language, int speed) {
        if (voicetext == null || language > TTS_ENGINE_NAME.length - 1)
            return false;

        if (isPlaying)
            return false;

        if (language != langType) {
            if (!loadEngine(language))
                return false;
        }
        try {
            // A rejected speed is only logged; the text is still read at the speed already stored
            // in options.
            options.setSpeed(speed);
        } catch (Exception e) {
            Log.e(TAG, "Out of range. speed 50~400");
            e.printStackTrace();
        }

        readTextAfterInitializing(txt);
        return true;
    }


    private void readTextAfterInitializing(final String txt) {

        // if Audiotrack is not playing, play
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
        }

        // Set before the thread starts, so a second readText made right after this one returns
        // false.
        isPlaying = true;
        /*
         *Converts the text to audio buffers and writes them to the AudioTrack.
         */

        final  String input_text = txt.replace("\u30fb", "");//remove Unusual Word(bad characters)before speak

        new Thread(new Runnable() {
            public void run() {
                //this code is executed in a separate Thread.
                try {
                    // This call returns when conversion finishes or vtapiStopBuffer aborts it;
                    // chunks arrive through onReadBuffer in the meantime.
                    voicetext .vtapiTextToBuffer(
                            input_text
                            , false
                            , false
                            , 0
                            , selectedEngine.getSpeaker()//String
                            , selectedEngine.getSampling()//int
                            , selectedEngine.getType()//String
                            , options
                            , 0, new VoiceTextListener() {

                        @Override
                        public void onReadBuffer(byte[] buf, int size) {
                            Log.e(TAG, "onReadBuffer: " + size);
                            // Empty chunks are skipped, and only the first size bytes of buf are
                            // played.
                            if (size > 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // Only the first size bytes are wrapped, so remaining() is
                                    // size. A WRITE_BLOCKING write waits until the track has
                                    // accepted all the bytes.
                                    ByteBuffer audio = ByteBuffer.wrap(buf, 0, size);
                                    mAudioTrack.write(audio, audio.remaining(), AudioTrack.WRITE_BLOCKING);
                                } else
                                    mAudioTrack.write(buf, 0, size);
                            }
                        }

                        @Override
                        public void onReadBufferWithMarkInfo(byte[] buf, int size, List<SyncMarkInfo> mark) {
                        }

                        @Override
                        public void onReadBufferWithWordInfo(byte[] buf, int size, List<SyncWordInfo> vWords) {
                        }

                        // A conversion error only sets isError and logs it; isPlaying is still
                        // cleared when vtapiTextToBuffer returns.
                        @Override
                        public void onError(String message) {
                            // if occurs error on conversion process
                            isError = true;
                            Log.e(TAG, "onError: " + message);
                        }
                    });

                    // isPlaying is cleared here when vtapiTextToBuffer returns normally, and in the
                    // catch below when it throws.
                    isPlaying = false;
                    // The listener runs on this background thread, so any UI work it does has to
                    // be posted to the main thread.
                    voiceEndListener.onVoiceEnd();
                } catch (Exception e) {
                    isPlaying = false;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public interface VoiceEndListener {
        void onVoiceEnd();
    }

    public void stop() {
        if (voicetext != null) {
            // Aborts a conversion in progress; the worker thread then clears isPlaying when
            // vtapiTextToBuffer returns.
            voicetext.vtapiStopBuffer();// if stop during converting text.
        }
        {
            if (mAudioTrack != null)
            {
                // The track is paused first because AudioTrack.flush discards queued data only
                // while the track is paused or stopped.
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                {
                    mAudioTrack.pause();
                }
                mAudioTrack.flush();
            }
        }

    }

}
