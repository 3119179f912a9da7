/*
 * Request body for the user's question bank. One action string applies to every listed page, and
 * each page is named by its question's questionNo plus the sub-question's subQuestionsIndex. Build
 * it bottom-up and group indexes under their question, e.g. pages 0 and 2 of question 7 go as one
 * QuestionDataBean with two SubQuestionsBean entries.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/** Saves ("open") or removes ("close") sub-questions in the user's own bank. */
public class UserQuestionBean {
    private String userId;
    private String action;
    private List<QuestionDataBean> questionData;

    public void setUserId(String userId) { this.userId = userId; }
    public void setAction(String action) { this.action = action; }
    public void setQuestionData(List<QuestionDataBean> questionData) { this.questionData = questionData; }

    public static class QuestionDataBean {
        private int questionNo;
        private List<SubQuestionsBean> subQuestions;

        public void setQuestionNo(int questionNo) { this.questionNo = questionNo; }
        public void setSubQuestions(List<SubQuestionsBean> subQuestions) { this.subQuestions = subQuestions; }

        public static class SubQuestionsBean {
            private int subQuestionsIndex;

            public void setSubQuestionsIndex(int subQuestionsIndex) { this.subQuestionsIndex = subQuestionsIndex; }
        }
    }
}
