/*
 * Builds the results tree sent after a test. It has the same exercise, question and sub-question
 * levels as TestBean but holds only ids, counts, times and the user's answers. Callers fill it
 * bottom-up: create each SubQuestionsBean, gather them under a QuestionDataBean, gather those
 * under an ExerciseDataBean, and pass the exercises to setExerciseData. There are setters only.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/** A test's results for upload: one entry per sub-question, times in ms (userTime in seconds). */
public class UploadBean {
    private String userId;
    private int examType;
    private int exerciseType;
    private int questionCount;
    /**
     * The three rates are doubles computed by the caller; this class stores them as given and does
     * no math.
     */
    private double correctRate;
    private double answerRate;
    private double checkCorrectRate;
    /**
     * userTime is in seconds while sub-question times are in ms, e.g. 90500 ms of answering
     * belongs here as about 90, not 90500.
     */
    private int userTime;
    private int timeRequired;
    private List<ExerciseDataBean> exerciseData;

    public void setUserId(String userId) { this.userId = userId; }
    public void setExamType(int examType) { this.examType = examType; }
    public void setExerciseType(int exerciseType) { this.exerciseType = exerciseType; }
    public void setQuestionCount(int questionCount) { this.questionCount = questionCount; }
    public void setCorrectRate(double correctRate) { this.correctRate = correctRate; }
    public void setAnswerRate(double answerRate) { this.answerRate = answerRate; }
    public void setCheckCorrectRate(double checkCorrectRate) { this.checkCorrectRate = checkCorrectRate; }
    public void setUserTime(int userTime) { this.userTime = userTime; }
    public void setTimeRequired(int timeRequired) { this.timeRequired = timeRequired; }
    public void setExerciseData(List<ExerciseDataBean> exerciseData) { this.exerciseData = exerciseData; }

    public static class ExerciseDataBean {
        private int typeId;
        private int questionCount;
        private int timeRequired;
        private List<QuestionDataBean> questionData;

        public void setTypeId(int typeId) { this.typeId = typeId; }
        public void setQuestionCount(int questionCount) { this.questionCount = questionCount; }
        public void setTimeRequired(int timeRequired) { this.timeRequired = timeRequired; }
        public void setQuestionData(List<QuestionDataBean> questionData) { this.questionData = questionData; }

        public static class QuestionDataBean {
            private int questionNo;
            private List<SubQuestionsBean> subQuestions;

            public void setQuestionNo(int questionNo) { this.questionNo = questionNo; }
            public void setSubQuestions(List<SubQuestionsBean> subQuestions) { this.subQuestions = subQuestions; }

            public static class SubQuestionsBean {
                private int subQuestionsIndex;
                private int userAnswerIndex;
                private int userAnswerStatus;
                private int userAnswerCheck;
                /**
                 * An int here but a double in RecordBean, so copying from a record needs a cast,
                 * which drops the fraction: 1234.9 becomes 1234.
                 */
                private int userUsedTime;
                /**
                 * All six values are ints, so an unset one is sent as 0 rather than being omitted.
                 */
                private int timeRequired;

                public void setSubQuestionsIndex(int subQuestionsIndex) { this.subQuestionsIndex = subQuestionsIndex; }
                public void setUserAnswerIndex(int userAnswerIndex) { this.userAnswerIndex = userAnswerIndex; }
                public void setUserAnswerStatus(int userAnswerStatus) { this.userAnswerStatus = userAnswerStatus; }
                public void setUserAnswerCheck(int userAnswerCheck) { this.userAnswerCheck = userAnswerCheck; }
                public void setUserUsedTime(int userUsedTime) { this.userUsedTime = userUsedTime; }
                public void setTimeRequired(int timeRequired) { this.timeRequired = timeRequired; }
            }
        }
    }
}
