package com.dravoro.app.dreye.quiz.api.bean;

import com.google.gson.JsonArray;

/** A recording's score: total 0..100 and per word [word, [[part, score], ...]]. */
public class SpeechScoreResp {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private double totalScore;
        /**
         * Kept as a raw JsonArray because each entry mixes a string with a nested array, which no
         * single bean type fits.
         */
        private JsonArray wordsScore;

        public double getTotalScore() { return totalScore; }
        public JsonArray getWordsScore() { return wordsScore; }
    }
}
