/*
 * Write-only set of login fields, filled through setters only, so its values can be read only by
 * reflection, as Gson does. Each field name is the JSON key as written, so renaming one, for
 * instance passWord, changes the key that is sent. Unset fields stay null, which Gson leaves out
 * by default.
 */
package com.dravoro.app.dreye.quiz.api.bean;

/** Login request (also the 24-hour re-login, with an empty password). */
public class LoginBean {
    private String userName;
    private String passWord;
    private String hardware;
    private String timestamp;
    private String functionCode;
    private String platform;
    private String deviceInfo;
    private String version;
    private String checkCode;
    private String appVersion;

    public void setUserName(String userName) { this.userName = userName; }
    public void setPassWord(String passWord) { this.passWord = passWord; }
    public void setHardware(String hardware) { this.hardware = hardware; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setFunctionCode(String functionCode) { this.functionCode = functionCode; }
    public void setPlatform(String platform) { this.platform = platform; }
    public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
    public void setVersion(String version) { this.version = version; }
    public void setCheckCode(String checkCode) { this.checkCode = checkCode; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
}
