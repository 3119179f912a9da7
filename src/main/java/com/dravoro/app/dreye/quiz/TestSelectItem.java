/*
 * Immutable pair of a drawable resource id and a label; each instance is one cell of the test menu
 * grid.
 */
package com.dravoro.app.dreye.quiz;

/**
 * 選單的一格：圖示與名稱
 */
public class TestSelectItem {
    private int iId;
    private String iName;

    public TestSelectItem(int iId, String iName) {
        this.iId = iId;
        this.iName = iName;
    }

    public int getiId() {
        return iId;
    }

    public String getiName() {
        return iName;
    }
}
