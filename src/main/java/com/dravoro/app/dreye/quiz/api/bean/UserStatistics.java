/*
 * Gson target for the statistics answer. The rates and total_answer_time are doubles, while
 * dateCount and averageAnswerTime are ints. total_answer_time keeps its underscores because the
 * field name is the JSON key, and its getter follows that name.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** The user's statistics: rates in percent, times in seconds. */
public class UserStatistics {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private double answerRate;
        private double correctRate;
        private int dateCount;
        private int averageAnswerTime;
        private double total_answer_time;

        public double getAnswerRate() { return answerRate; }
        public double getCorrectRate() { return correctRate; }
        public int getDateCount() { return dateCount; }
        public int getAverageAnswerTime() { return averageAnswerTime; }
        public double getTotal_answer_time() { return total_answer_time; }
    }
}
