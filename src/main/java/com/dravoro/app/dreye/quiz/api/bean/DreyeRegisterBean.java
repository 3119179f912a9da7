/*
 * Write-only request holder: the setters fill the two fields for serialization, and there are no
 * getters.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** Register request. */
public class DreyeRegisterBean {
    private String email;
    private String password;

    public void setEmail(String email) { this.email = email; }
    public void setPassword(String password) { this.password = password; }
}
