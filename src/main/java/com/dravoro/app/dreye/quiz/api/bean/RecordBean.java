/*
 * Holds the state of a single answer page while a test runs, in mutable fields read back through
 * getters. Every field is a primitive, so a fresh record reads index 0 and status 0, the
 * right-answer value, until it is set. userUsedTime is a double here but an int in UploadBean, so
 * copying it across needs an explicit cast.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** One answer page's record, kept in memory: status 0 right, 1 wrong, 2 not answered; time in ms. */
public class RecordBean {
    private int testCorrectIndex;
    private int userAnswerIndex;
    private int userAnswerStatus;
    private int userAnswerCheck;
    private double userUsedTime;

    public int getTestCorrectIndex() { return testCorrectIndex; }
    public void setTestCorrectIndex(int testCorrectIndex) { this.testCorrectIndex = testCorrectIndex; }
    public int getUserAnswerIndex() { return userAnswerIndex; }
    public void setUserAnswerIndex(int userAnswerIndex) { this.userAnswerIndex = userAnswerIndex; }
    public int getUserAnswerStatus() { return userAnswerStatus; }
    public void setUserAnswerStatus(int userAnswerStatus) { this.userAnswerStatus = userAnswerStatus; }
    public int getUserAnswerCheck() { return userAnswerCheck; }
    public void setUserAnswerCheck(int userAnswerCheck) { this.userAnswerCheck = userAnswerCheck; }
    public double getUserUsedTime() { return userUsedTime; }
    public void setUserUsedTime(double userUsedTime) { this.userUsedTime = userUsedTime; }
}
