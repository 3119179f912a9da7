/*
 * Gson target for the register answer. status arrives as a string alongside two flags, and a
 * missing flag reads false because boolean fields default to false.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** Register answer. */
public class DreyeRegisterResp {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private String status;
        private boolean active;
        private boolean newUser;

        public String getStatus() { return status; }
        public boolean getActive() { return active; }
        public boolean getNewUser() { return newUser; }
    }
}
