/*
 * Write-only request body. count is an int, so leaving it unset sends 0 rather than omitting the
 * key.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** Request for questions that contain a word. */
public class RelatedTestBean {
    private String userId;
    private String word;
    private int count;

    public void setUserId(String userId) { this.userId = userId; }
    public void setWord(String word) { this.word = word; }
    public void setCount(int count) { this.count = count; }
}
