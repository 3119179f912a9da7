/*
 * Speaking-test screen that steps through the sentences from TestAPP.getSpeechData(), one at a
 * time, by mIndex. The user can hear a sentence through the shared VTPelviVan text-to-speech
 * object and record it with a toggle button. The first press captures microphone audio into memory
 * on a worker thread. The second press stops the capture and sends the audio, Base64 encoded, to
 * the server for scoring. A returned total score is shown and unlocks the details screen, and
 * moving to the next sentence clears it; onStop halts playback and any recording.
 */
package com.dravoro.app.dreye.quiz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.api.bean.SpeechScoreResp;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.List;

import pelvivan.vtapi.VTPelviVan;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 口说测验: 逐句听读音、录音, 送服务器评分
 */
public class TestSpeech extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * At 16 kHz, mono and 16-bit, each second is 32000 bytes, so a 5 s take is about 160 KB before
     * Base64 makes it a third larger.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Must not be empty: onCreate shows index 0 at once.
     */
    private List<SpeechBean.DataBean> mSentences;
    private int mIndex;
    private VTPelviVan mVTPelviVan;
    /**
     * Non-null exactly while recording; the record button and onStop use this to tell a live take
     * from idle.
     */
    private AudioRecord mRecord;
    private Thread mRecordThread;
    /**
     * volatile so the worker thread sees the stop written on the main thread.
     */
    private volatile boolean mRecording;
    /**
     * Written only by the worker thread and read only after stopRecord has joined it, so the bytes
     * are complete when uploaded.
     */
    private ByteArrayOutputStream mPcm;
    private LoadingDialog mLoading;
    /**
     * Set only by a successful score response; showSentence disables the details button until the
     * next score arrives.
     */
    private String mTotalScore;
    private String mWordsScore;

    private TextView mSentence, mNumber, mScore;
    private Button mBtnRecord, mBtnDetails, mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_speech);

        mSentences = TestAPP.getSpeechData().getData();
        mVTPelviVan = ConstValue.getVTPelviVan();
        if(mVTPelviVan == null){
            mVTPelviVan = new VTPelviVan(this);
            ConstValue.setVTPelviVan(mVTPelviVan);
        }
        //TTS为共用, 清除其他画面设置的播放完成事件
        mVTPelviVan.setVoiceEndListener(() -> { });
        initTitleBar();
        initView();
        showSentence();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener( view -> finish() );
    }

    /**
     * 加载界面布局
     */
    private void initView() {
        mSentence = findViewById(R.id.text_sentence);
        mNumber = findViewById(R.id.text_number);
        mScore = findViewById(R.id.text_score);
        mBtnRecord = findViewById(R.id.bt_record);
        mBtnDetails = findViewById(R.id.bt_details);
        mBtnNext = findViewById(R.id.bt_next);

        findViewById(R.id.bt_listen).setOnClickListener(view ->
                mVTPelviVan.readText(mSentences.get(mIndex).getSentence(), VTPelviVan.TTS_EN));
        mBtnRecord.setOnClickListener(view -> {
            // A live mRecord means a take is running, so this press stops and uploads it;
            // otherwise recording starts now if permission is held, or in the permission callback
            // if the user grants it.
            if (mRecord != null) {
                stopRecord();
                getSpeechScore();
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            } else {
                // Request code 1; the result handler does not check the code and starts recording
                // on any grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        });
        mBtnDetails.setOnClickListener(view -> {
            Intent intent = new Intent(this, SpeechScoreDetails.class);
            intent.putExtra("TOTAL_SCORE", mTotalScore);
            intent.putExtra("WORDS_SCORE", mWordsScore);
            startActivity(intent);
        });
        mBtnNext.setOnClickListener(view -> {
            // No bound check here: showSentence hides this button on the last sentence, and an
            // invisible view takes no clicks, so mIndex stays in range.
            mIndex++;
            showSentence();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested; a denial
        // does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startRecord();
    }

    /**
     * 显示第mIndex句, 清除分数; 最后一句隐藏下一句按钮
     */
    private void showSentence() {
        mSentence.setText(mSentences.get(mIndex).getSentence());
        mNumber.setText((mIndex + 1) + "/" + mSentences.size());
        mScore.setText("");
        mBtnDetails.setEnabled(false);
        // Example: with 5 sentences the button shows for mIndex 0 to 3 and is hidden at 4.
        mBtnNext.setVisibility(mIndex < mSentences.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 开始录音 (16kHz 单声道 16bit PCM), 工作线程读到mPcm
     */
    private void startRecord() {
        // The minimum buffer size is used both for the recorder and for the worker's read buffer.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        mPcm = new ByteArrayOutputStream();
        mRecording = true;
        // mRecording is set before the thread starts so its loop does not exit at once, and
        // recording starts first so reads have data.
        mRecord.startRecording();
        mRecordThread = new Thread(() -> {
            byte[] buf = new byte[size];
            while (mRecording) {
                // read blocks until audio arrives, so the loop does not spin; a zero or negative
                // result, an error code, is skipped.
                int n = mRecord.read(buf, 0, buf.length);
                if (n > 0)
                    mPcm.write(buf, 0, n);
            }
        });
        mRecordThread.start();
        mBtnRecord.setText(R.string.speech_stop);
    }

    /**
     * 停止录音
     */
    private void stopRecord() {
        // Clearing the flag lets the worker leave after its current read; join waits for that, so
        // no read runs on a stopped or released recorder.
        mRecording = false;
        try {
            mRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mRecord.stop();
        mRecord.release();
        // Nulling returns the screen to the idle state that the record button and onStop check.
        mRecord = null;
        mBtnRecord.setText(R.string.speech_record);
    }

    /**
     * 上传录音评分, 显示总分
     */
    private void getSpeechScore() {
        // A new dialog per upload; both callbacks dismiss it.
        mLoading = new LoadingDialog(this);
        mLoading.show();
        JsonObject body = new JsonObject();
        body.addProperty("userId", SPUtils.getInstance().getString("USER_ID"));
        body.addProperty("sentenceId", mSentences.get(mIndex).getSentenceId());
        body.addProperty("sentence", mSentences.get(mIndex).getSentence());
        // Raw PCM with no header, encoded with NO_WRAP so the Base64 text has no line breaks
        // inside the JSON string.
        body.addProperty("audio", Base64.encodeToString(mPcm.toByteArray(), Base64.NO_WRAP));
        Api.call().getSpeechScore(body).enqueue(new Callback<SpeechScoreResp>() {
            @Override
            public void onResponse(Call<SpeechScoreResp> call, Response<SpeechScoreResp> response) {
                // Dismissed before the check, so it closes on any response, successful or not.
                mLoading.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    // One decimal with DecimalFormat's default half-even rounding: 87.25 gives
                    // 87.2 and 87.26 gives 87.3.
                    mTotalScore = new DecimalFormat("0.0").format(response.body().getData().getTotalScore());
                    // The word scores are passed on as the text from toString() for the details
                    // screen.
                    mWordsScore = response.body().getData().getWordsScore().toString();
                    mScore.setText(getString(R.string.speech_score, mTotalScore));
                    mBtnDetails.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<SpeechScoreResp> call, Throwable t) {
                mLoading.dismiss();
            }
        });
    }

    /**
     * 离开画面时停止TTS和录音
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Speech is stopped only when something is playing.
        if (mVTPelviVan.isPlay())
            mVTPelviVan.stop();
        // A live take is stopped here, which ends the worker thread and frees the microphone; it
        // is not uploaded.
        if (mRecord != null)
            stopRecord();
    }
}
