/*
 * Generic BaseAdapter for grids. It keeps the item list and a layout id, and inflates a cell only
 * when no recycled view is passed in. Each cell goes to the subclass's bindView through a small
 * ViewHolder that sets an image or text by view id.
 */
package com.dravoro.app.dreye.quiz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 通用的選單 Adapter，子類在 bindView 中填入每一格
 */
public abstract class SelectAdapter<T> extends BaseAdapter {
    /**
     * Held by reference; changes made by the caller show after notifyDataSetChanged.
     */
    private ArrayList<T> mData;
    private int mLayoutRes;

    public SelectAdapter(ArrayList<T> data, int layoutRes) {
        mData = data;
        mLayoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
        // A fresh ViewHolder is made on every call, and each setter looks its view up again with
        // findViewById.
        bindView(new ViewHolder(convertView), mData.get(position));
        return convertView;
    }

    public abstract void bindView(ViewHolder holder, T obj);

    public static class ViewHolder {
        private View mItem;

        ViewHolder(View item) {
            mItem = item;
        }

        /**
         * The id must name an ImageView in the cell layout, or the cast throws ClassCastException.
         */
        public void setImageResource(int id, int resId) {
            ((ImageView) mItem.findViewById(id)).setImageResource(resId);
        }

        public void setText(int id, CharSequence text) {
            ((TextView) mItem.findViewById(id)).setText(text);
        }
    }
}
