package com.dravoro.app.dreye.quiz.api.bean;

/** The unbind answer; the app only checks that a body came back. */
public class UnbindResp {
}
