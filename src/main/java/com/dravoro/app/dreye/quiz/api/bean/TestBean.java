/*
 * Mirrors the server's test tree for Gson. data holds the totals and a list of exercises, each
 * exercise holds questions, and each question holds sub-questions whose answerData lists the
 * choices. A reader walks exerciseData, then questionData, then subQuestions to reach each answer
 * page. Any list may be null when its key is absent. Only isUserOwn can be changed after parsing;
 * everything else is read-only.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/**
 * A test as the server serves it: exercises of questions, each question with one or more
 * sub-questions (one answer page each). questionCount counts those pages; times are in seconds.
 */
public class TestBean {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        /**
         * questionCount and timeRequired appear at two levels: once for the whole test here, and
         * once per exercise below.
         */
        private int questionCount;
        private int timeRequired;
        private List<ExerciseDataBean> exerciseData;

        public int getQuestionCount() { return questionCount; }
        public int getTimeRequired() { return timeRequired; }
        public List<ExerciseDataBean> getExerciseData() { return exerciseData; }

        public static class ExerciseDataBean {
            /**
             * typeId is set separately on the exercise and on each of its questions, each read
             * from its own JSON key.
             */
            private int typeId;
            private String enName;
            private String twName;
            private int questionCount;
            private int timeRequired;
            private List<QuestionDataBean> questionData;

            public int getTypeId() { return typeId; }
            public String getEnName() { return enName; }
            public String getTwName() { return twName; }
            public int getQuestionCount() { return questionCount; }
            public int getTimeRequired() { return timeRequired; }
            public List<QuestionDataBean> getQuestionData() { return questionData; }

            public static class QuestionDataBean {
                private int questionNo;
                private int typeId;
                /**
                 * typeIsListen and typeAnswerDisplay are int flags kept as given; a missing key
                 * reads 0.
                 */
                private int typeIsListen;
                private int typeAnswerDisplay;
                /**
                 * subQuestionsCount is a separate number from subQuestions.size(), and nothing
                 * here ties the two together.
                 */
                private int subQuestionsCount;
                private String contentQuestionText;
                /**
                 * image and voice are lists, so one question may carry several of each.
                 */
                private List<String> image;
                private List<String> voice;
                /**
                 * These lists hold the question-level texts; each sub-question has its own lists
                 * of the same types in subQuestionListenContent and subQuestionAnalysis.
                 */
                private List<ListenContentBean> listenContent;
                private List<QuestionAnalysisBean> questionAnalysis;
                private List<SubQuestionsBean> subQuestions;

                public int getQuestionNo() { return questionNo; }
                public int getTypeId() { return typeId; }
                public int getTypeIsListen() { return typeIsListen; }
                public int getTypeAnswerDisplay() { return typeAnswerDisplay; }
                public int getSubQuestionsCount() { return subQuestionsCount; }
                public String getContentQuestionText() { return contentQuestionText; }
                public List<String> getImage() { return image; }
                public List<String> getVoice() { return voice; }
                public List<ListenContentBean> getListenContent() { return listenContent; }
                public List<QuestionAnalysisBean> getQuestionAnalysis() { return questionAnalysis; }
                public List<SubQuestionsBean> getSubQuestions() { return subQuestions; }

                public static class ListenContentBean {
                    private String itemContent;
                    /**
                     * The field name is the JSON key, so renaming pronoucePerson would leave it
                     * null after parsing.
                     */
                    private String pronoucePerson;

                    public String getItemContent() { return itemContent; }
                    public String getPronoucePerson() { return pronoucePerson; }
                }

                public static class QuestionAnalysisBean {
                    private String itemContent;

                    public String getItemContent() { return itemContent; }
                }

                public static class SubQuestionsBean {
                    /**
                     * With the question's questionNo, this index names one page; the same pair of
                     * keys is used by UploadBean and UserQuestionBean.
                     */
                    private int subQuestionsIndex;
                    private String questionText;
                    /**
                     * Per-page time, in seconds like the test and exercise totals.
                     */
                    private int timeRequired;
                    /**
                     * isUserOwn is the only field with a setter, so a loaded test can be updated
                     * locally without being fetched again.
                     */
                    private int isUserOwn;
                    private List<ListenContentBean> subQuestionListenContent;
                    private List<QuestionAnalysisBean> subQuestionAnalysis;
                    private List<AnswerDataBean> answerData;

                    public int getSubQuestionsIndex() { return subQuestionsIndex; }
                    public String getQuestionText() { return questionText; }
                    public int getTimeRequired() { return timeRequired; }
                    public int getIsUserOwn() { return isUserOwn; }
                    public void setIsUserOwn(int isUserOwn) { this.isUserOwn = isUserOwn; }
                    public List<ListenContentBean> getSubQuestionListenContent() { return subQuestionListenContent; }
                    public List<QuestionAnalysisBean> getSubQuestionAnalysis() { return subQuestionAnalysis; }
                    public List<AnswerDataBean> getAnswerData() { return answerData; }

                    public static class AnswerDataBean {
                        private String answerText;
                        /**
                         * answerStatus is a String, so any check on it compares text, not a
                         * boolean.
                         */
                        private String answerStatus;

                        public String getAnswerText() { return answerText; }
                        public String getAnswerStatus() { return answerStatus; }
                    }
                }
            }
        }
    }
}
