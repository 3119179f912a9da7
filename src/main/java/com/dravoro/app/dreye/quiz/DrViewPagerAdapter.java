/*
 * Pager adapter over a list of views built by the caller and held by reference. Each page is added
 * to the pager when instantiated and removed when destroyed, so the caller's list changes show
 * after notifyDataSetChanged.
 */
package com.dravoro.app.dreye.quiz;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * 題目頁的 ViewPager Adapter；列表重填後 notifyDataSetChanged 會重建所有頁面
 */
public class DrViewPagerAdapter extends PagerAdapter {
    private ArrayList<View> mViews;

    public DrViewPagerAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // addView throws if the view still has a parent, so destroyItem must have removed it
        // before the page is instantiated again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
