/*
 * Gson target for the best-user answer: the three names sit inside a data object, so callers go
 * through getData() and must handle a null data when the body lacks it.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** The names of the top users. */
public class BestUserResp {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private String maxQuestionAnswerUser;
        private String bestCorrectRateUser;
        private String bestLevelScoreUser;

        public String getMaxQuestionAnswerUser() { return maxQuestionAnswerUser; }
        public String getBestCorrectRateUser() { return bestCorrectRateUser; }
        public String getBestLevelScoreUser() { return bestLevelScoreUser; }
    }
}
