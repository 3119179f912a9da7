/*
 * Gson target for the speaking test: each entry pairs a numeric sentenceId with its text, and a
 * missing list makes getData() return null.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/** The speaking test's sentences. */
public class SpeechBean {
    private List<DataBean> data;

    public List<DataBean> getData() { return data; }

    public static class DataBean {
        private int sentenceId;
        private String sentence;

        public int getSentenceId() { return sentenceId; }
        public String getSentence() { return sentence; }
    }
}
