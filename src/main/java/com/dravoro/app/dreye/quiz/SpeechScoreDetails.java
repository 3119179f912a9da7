/*
 * Shows a total score and a per-word score list, both passed in as intent extras. onCreate parses
 * the word extra as a JSON array. initView then shows the total and turns each word entry into a
 * WordScore whose score is rounded to one decimal. WordScoreAdapter renders one row per word, with
 * the word in lowercase.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeechScoreDetails extends AppCompatActivity {
    private String      mTotalScore;
    private JSONArray   mWordsScore;
    private ListView    mListView;
    private WordScoreAdapter mListAdapter;
    private List<WordScore>  mListScore = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_score_details);

        mListAdapter = null;
        initTitleBar();
        mTotalScore = getIntent().getStringExtra("TOTAL_SCORE");
        try {
            // A parse failure is only logged, which leaves mWordsScore unset when initView runs.
            mWordsScore = new JSONArray(getIntent().getStringExtra("WORDS_SCORE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView();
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
        TextView score = findViewById(R.id.text_score);
        score.setText(mTotalScore);

        try {
            // A JSONException part way through keeps the rows already added, so the list shows the
            // words before the bad entry.
            initWordScore();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mListAdapter = new WordScoreAdapter( this, mListScore);
        mListView = findViewById(R.id.list_word_score);
        mListView.setAdapter(mListAdapter);
    }

    private void initWordScore() throws JSONException {
        int i;
        // Each entry is read as [word, [[..., score], ...]]; only the second value of the last
        // inner pair becomes that word's score.
        for (i=0; i<mWordsScore.length(); i++) {
            JSONArray     word_object = mWordsScore.getJSONArray(i);
            String word = (String) word_object.get(0);
            JSONArray scoreObject = (JSONArray) word_object.get(1);
            double last_score = Double.parseDouble(scoreObject.getJSONArray(scoreObject.length()-1).get(1).toString());

            // The pattern ".0" with HALF_UP gives one decimal and no forced integer digit: 87.25
            // becomes "87.3" and 0.44 becomes ".4".
            DecimalFormat df = new DecimalFormat(".0");
            df.setRoundingMode(RoundingMode.HALF_UP);
            String score = df.format(last_score);

            WordScore item = new WordScore(word, score);
            mListScore.add(item);
        }
    }

    /**
     * Holds a word and its already formatted score for one row; neither can change after
     * construction.
     */
    public class WordScore {
        private String word;
        private String word_score;

        public WordScore(String word, String word_score) {
            this.word = word;
            this.word_score = word_score;
        }

        public String getWord() {
            return word;
        }

        public String getWordScore() {
            return word_score;
        }
    }

    public class WordScoreAdapter extends ArrayAdapter<WordScore> {

        private List<WordScore>     listScore;

        public WordScoreAdapter(Context context, List<WordScore> scores) {
            super(context, 0, scores);
            // Keeps the same list instance that was passed to the super constructor, so getItem
            // and the base adapter's count read one list.
            listScore = scores;
        }

        @Override
        public WordScore getItem(int position) {
            return listScore.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 获取数据
            WordScore item = getItem(position);
            // 每次都实例化一个新的视图
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.score_details_item, parent, false);

            TextView score_word = convertView.findViewById(R.id.item_word);
            TextView score_view = convertView.findViewById(R.id.item_word_score);
            // Lowercased for display only; the stored word keeps its original case.
            score_word.setText(item.getWord().toLowerCase());
            score_view.setText(item.getWordScore());

            // 返回视图给AdapterView
            return convertView;
        }

    }


}
