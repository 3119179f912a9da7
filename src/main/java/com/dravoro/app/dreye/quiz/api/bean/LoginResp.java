/*
 * Gson target for the login answer, nested twice: data carries status and result, and result
 * carries the profile. Callers check status before reading result, which is null when absent.
 * userSex is an int, so a missing value reads 0.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** Login answer: status "SUCCESS" or an FA00xx code; result holds the profile on success. */
public class LoginResp {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        private String status;
        private ResultBean result;

        public String getStatus() { return status; }
        public ResultBean getResult() { return result; }
    }

    public static class ResultBean {
        private String userId;
        private int userSex;
        /**
         * expireDate is kept as the raw string the server sends; no date parsing happens here.
         */
        private String expireDate;
        private String userEmail;
        private String userName;

        public String getUserId() { return userId; }
        public int getUserSex() { return userSex; }
        public String getExpireDate() { return expireDate; }
        public String getUserEmail() { return userEmail; }
        public String getUserName() { return userName; }
    }
}
