/*
 * Gson target whose data is a list of words; if the list is absent, getData() returns null.
 */
package com.dravoro.app.dreye.quiz.api.bean;

import java.util.List;

/** The day's words. */
public class HotWordResp {
    private List<DataBean> data;

    public List<DataBean> getData() { return data; }

    public static class DataBean {
        private String diWord;

        public String getDiWord() { return diWord; }
    }
}
