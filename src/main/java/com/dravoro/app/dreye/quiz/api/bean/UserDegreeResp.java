/*
 * Gson target wrapping one int; a missing data object makes getData() null, and a missing level
 * reads 0.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** The user's level, 0..5. */
public class UserDegreeResp {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private int userExamLevel;

        public int getUserExamLevel() { return userExamLevel; }
    }
}
