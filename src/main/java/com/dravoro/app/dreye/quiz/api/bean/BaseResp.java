package com.dravoro.app.dreye.quiz.api.bean;

/** An answer whose body the app only checks for presence. */
public class BaseResp {
}
