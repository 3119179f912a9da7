/*
 * Shows a swipeable run of full-screen hint images with a row of dot indicators, then hands off to
 * TestLogin. onCreate reads "HINT_SUM" to choose the 6-image set or the 21-image set. initPager
 * builds one ImageView and one dot per image, and the page listener moves the enabled dot as pages
 * change. Only in 6-page mode do the back key, or a drag on the last page that never settles, open
 * TestLogin with the "cacheVerify" flag passed on. In the other mode, back just finishes.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class HintActivity extends Activity {
    private List<View> viewList;
    /**
     * Any HINT_SUM other than 6 picks the 21-image set, so a value of 3 still gives 21 pages; the
     * extra only matters as equal to 6 or not.
     */
    private final int HINT_PAGER_SIZE=6;
    private int mViewPageSum;
    private ViewPager mHintViewPager;
    private  LinearLayout mHintDot;
    /**
     * Starts at 0 to match the first dot being enabled at the end of onCreate.
     */
    private int  mLastPosition;
    /**
     * Cleared when a drag starts and set when the pager settles, so it stays false only if a drag
     * ends without moving the page.
     */
    private boolean misScrolled;

    private boolean bCacheVerify = false; //是否需要回到登入頁面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);
        // Defaults to 6 when the extra is absent.
        mViewPageSum = getIntent().getIntExtra("HINT_SUM",HINT_PAGER_SIZE);
        mHintViewPager = this.findViewById(R.id.hint_view_pager);
        mHintDot = findViewById(R.id.hint_linear);
        // Must run before the adapter is set and before the first dot is enabled, since both the
        // pages and the dots are created here.
        initPager();
        mHintViewPager.setAdapter(new HintViewPagerAdapter(viewList));
        mHintViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page and dot indices line up because initPager adds one dot per page in the same
                // order.
                mHintDot.getChildAt(mLastPosition).setEnabled(false);
                mHintDot.getChildAt(position).setEnabled(true);
                mLastPosition =position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state){
                    case ViewPager.SCROLL_STATE_IDLE:
                        //空閒狀態：在最後一頁拖動但沒有滑動時進入下一頁面
                        if (mViewPageSum == HINT_PAGER_SIZE && mHintViewPager.getCurrentItem() == mHintViewPager.getAdapter().getCount() - 1 && !misScrolled) {
                            goToTestLogin();
                        }
                        // Setting the flag after the check stops a later idle without a new drag
                        // from triggering the hand-off again.
                        misScrolled=true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        //正在滑動
                        misScrolled=false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        //手指離開屏幕後的自然滑動
                        misScrolled=true;
                        break;
                    default:
                        break;
                }
            }
        });
        // Marks page 0's dot as the starting selection; later changes go through onPageSelected.
        mHintDot.getChildAt(0).setEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // Read only to be forwarded when leaving for TestLogin.
            bCacheVerify = intent.getBooleanExtra("cacheVerify", false);
        }
    }

    public void initPager() {
        viewList = new ArrayList<>();
        int[] imageResId = new int[]{R.drawable.hint_1
                , R.drawable.hint_2
                , R.drawable.hint_3
                , R.drawable.hint_4
                , R.drawable.hint_5
                , R.drawable.hint_6};

        int[] imageResId2 = new int[]{R.drawable.hint_1
                , R.drawable.hint_2
                , R.drawable.hint_3
                , R.drawable.hint_4
                , R.drawable.hint_5
                , R.drawable.hint_6
                , R.drawable.hint_7
                , R.drawable.hint_8
                , R.drawable.hint_9
                , R.drawable.hint_10
                , R.drawable.hint_11
                , R.drawable.hint_12
                , R.drawable.hint_13
                , R.drawable.hint_14
                , R.drawable.hint_15
                , R.drawable.hint_16
                , R.drawable.hint_17
                , R.drawable.hint_18
                , R.drawable.hint_19
                , R.drawable.hint_20
                , R.drawable.hint_21
        };

        if (mViewPageSum != HINT_PAGER_SIZE)
            imageResId = imageResId2;

        for (int i = 0; i < imageResId.length; i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(imageResId[i]);
            viewList.add(image);
            //創建小圓点
            View mDotView = new View(this);
            mDotView.setBackgroundResource(R.drawable.background);
            mDotView.setEnabled(false);

            // LayoutParams sizes are in pixels, so each dot is 21 by 21 px, with a 12 px gap
            // before every dot except the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(21, 21);
            if(i != 0){
                params.leftMargin = 12;
            }
            mHintDot.addView(mDotView, params);
        }
    }

    private void goToTestLogin(){
        final Intent intent = new Intent(HintActivity.this, TestLogin.class);
        intent.putExtra("cacheVerify",bCacheVerify);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from TestLogin does not
        // return to the hints.
        finish();
    }

    /**
     * Pages are the prebuilt views from viewList. Each view is itself the key object, so
     * isViewFromObject compares identity, and instantiateItem and destroyItem just attach and
     * detach the stored view.
     */
    public class HintViewPagerAdapter extends PagerAdapter {

        private List<View> list;

        public HintViewPagerAdapter(List<View> list) {
            this.list = list;
        }

        //获取当前界面数
        @Override
        public int getCount() {
            return list.size();
        }

        //判断是否有当前view
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //加载View
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        //销毁View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back leads to the login screen only in 6-page mode; either way, the event still
                // goes on to super afterwards.
                if (mViewPageSum == HINT_PAGER_SIZE)
                    goToTestLogin();
                else
                    finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
