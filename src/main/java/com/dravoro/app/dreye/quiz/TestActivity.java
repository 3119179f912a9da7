package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.BaseResp;
import com.dravoro.app.dreye.quiz.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.dravoro.app.dreye.quiz.api.bean.UploadBean;
import com.dravoro.app.dreye.quiz.api.bean.UserQuestionBean;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import pelvivan.vtapi.VTPelviVan;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestActivity extends AppCompatActivity {
    /**
     * One entry per page, in page order, holding the exercise, question and sub-question indices
     * of that page; loadCurContent, fillUserAction and playListenByTTS all use it to find the data
     * behind mCurrentPos.
     */
    private List<ListViewPagerBean> mListViewPagerBean = new ArrayList<>();//题目对应的ExerciseData、 QuestionData和SubQuestionsBean下标
    /**
     * WebViews handed to DrViewPagerAdapter; cleared before each rebuild because initViewPager
     * only appends to it.
     */
    private ArrayList<View> mList_viewPager = new ArrayList<View>();//按小题分，页面和临时记录数据
    private TestBean mTestData;//保存webservice返回测试题
    private UploadBean mUploadData; //提交给webservice的测试数据
    private ViewPager mDrViewPager; //viewpager
    private DrViewPagerAdapter mDrViewPagerAdapter;
    private CountDownTimer mCountTime; //考试倒计时
    /**
     * Static, so its value is shared by every instance of this activity; set from timeRequired in
     * initView, updated on each countdown tick and read as remaining time when computing elapsed
     * seconds for the upload and the report.
     */
    public static long mMillisToFinished; //剩余规定时间
    private CountDownTimer mSubmitTime; //考试时间到倒计时
    /**
     * Start of the time charged to the current page; onPageSelected, the title button and onResume
     * move it forward.
     */
    private long mCurrentTime; //当前时间毫秒值
    private List<RecordBean> mListRecord; //记录数据
    //考试结果统计
    private int mNeedCheckSum;  //需要检查的题目数量
    private int mNotDoneSum;    //未作答的题目数量
    private int mDoneSum;    //作答过的题目数量
    private int mCheckCorrectSum; //检查正确的题目数量
    private int mCorrectSum; //做对的数量
    private TextView mTitleRightView; //标题栏右侧按钮
    /**
     * Index of the page shown; onPageSelected keeps it in step with the ViewPager.
     */
    private int mCurrentPos;      //当前显示的viewpager位置
    private int mLastPos;         //上一个viewpager位置
    private String mExamHtmlStr;  //测试数据
    private String mExamJXHtmlStr; //解析数据
    private String mListenExamHtmlStr;  //测试数据 - 听力
    private String mListenExamJXHtmlStr; //解析数据 - 听力
    private LoadingDialog mLoading;
    /**
     * Page to open in EXAM_ANALYZE_MODE, taken from the ANALYZE_POS intent extra, 0 when absent.
     */
    private int mViewPagerSetPos; //从统计界面返回，设置的viewpager位置

    private VTPelviVan mVTPelviVan = null;

    /**
     * True while the last page is shown; together with isDragPage it detects a drag past the end.
     */
    private boolean isLastPage = false;  //是否翻到最后一页
    private boolean isDragPage = false;  //是否拖动翻页
    /**
     * Gate that lets one edge drag start only one load or answer-sheet launch; cleared when fired
     * and set again by onResume, result code 2, BrowseFail, AlertLastOne's OK and
     * refreshNextQuestionBrowse.
     */
    private boolean canJumpPage = true;  //是否可以进入下一题
    /**
     * Decides on time-up between the in-screen dialog and a local broadcast; set false before
     * opening the answer sheet, true again in onResume.
     */
    private boolean isFrontView = true;  //是否到前台

    /**
     * Shared by every page WebView; a link the page tries to open is routed to dealUserClick, and
     * returning true stops the WebView from navigating to it.
     */
    protected WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // The request-based overload forwards to the string overload so both callback forms
            // reach the same handling.
            return  shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlText) {


            return dealUserClick(urlText);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // The test data must already be stored in TestAPP; initTitleBar and initView both
        // dereference getData().
        mTestData = TestAPP.getTestData();
        initTitleBar();
        // The VTPelviVan instance is kept in ConstValue and reused, so only the first screen that
        // needs it creates it.
        mVTPelviVan = ConstValue.getVTPelviVan();
        if(mVTPelviVan == null){
            mVTPelviVan = new VTPelviVan(this);
            ConstValue.setVTPelviVan(mVTPelviVan);
        }
        // Registers the end-of-speech handler that chains through listPerson before any playback
        // can start.
        setTTSEndListener();

        // Resets listening and browse paging state: curQuestionNo is the chunk offset sent to the
        // server and lastSerialNo the number of questions shown before the current chunk.
        mJXStrReady =0;
        mListenFlag = 0;

        mViewPagerSetPos = getIntent().getIntExtra("ANALYZE_POS", 0);
        curQuestionNo = 0;
        lastSerialNo =0;
        scrollDirection = SCROLL_NONE;
        initView();


        // mLoading is only shown from later user actions, so creating it after initView is enough.
        mLoading = new LoadingDialog(TestActivity.this);

    }

    /**
     * 初始化相关视图
     */
    private void initView(){

        // timeRequired is in seconds; for example 600 becomes 600000 ms.
        mMillisToFinished = mTestData.getData().getTimeRequired() * 1000;

        if(ConstValue.getExamMode() == ConstValue.EXAM_MODE
                || ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE|| ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE
                || ConstValue.getExamMode()==ConstValue.QUESTIONS_BROWSE_MODE){
                    // These modes start with an empty record list so initViewPagerList's records
                    // line up with pages from index 0; in the other modes the earlier records stay
                    // in front, and the analysis pages read those first entries to show the user's
                    // previous answers.
                    TestAPP.getListRecord().clear();

        }
        // Order matters: the countdown and progress bar read mTestData, and initViewPagerList must
        // fill mListViewPagerBean before initViewPager renders pages from it.
        startCountTime();
        initProgressBar();
        initViewPagerList();

        isLastPage = false;
        // Stores the page count of the first chunk; BrowseNextQuestion and
        // refreshNextQuestionBrowse sum these counts to number questions when paging back.
        listQuestionNo.add(mListViewPagerBean.size());
        // Analysis review renders with mode 1 and jumps straight to the page chosen on the
        // previous screen.
        if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE){
            readAssetExamJXHtml();
            initViewPager(1);
            mDrViewPager.setCurrentItem(mViewPagerSetPos, false);
        }else if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE){
                mTitleRightView.setVisibility(View.INVISIBLE);
                readAssetExamJXHtml();
                initViewPager(1);
        }else {
            // Every other mode gets the answer templates and mode 0 pages.
            readAssetExamHtml();
            initViewPager(0);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both timers keeps their onFinish from opening dialogs or uploading after the
        // activity is gone.
        if(mCountTime !=null)
            mCountTime.cancel();

        if(mSubmitTime != null)
            mSubmitTime.cancel();

        if (mLoading != null && mLoading.isShowing())
            mLoading.dismiss();
    }


    protected void onResume() {
        super.onResume();

        // Restarting the page clock on resume keeps time spent away from this screen out of the
        // current page's used time.
        mCurrentTime = Calendar.getInstance().getTimeInMillis();
        canJumpPage = true;
        isFrontView = true;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed in both branches; review modes exit at once, other modes ask
        // first through AlertUser.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE
                    || ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE){
                stopTTS();
                finish();
            }else{
                AlertUser();

            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 询问用户是否退出测试或练习
     */
    private void AlertUser() {
        // Browse mode uses its own exit text; both texts lead to the same confirm-and-finish
        // handling.
        String hint = getString(R.string.exist_test);
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
            hint = getString(R.string.exist_browse);
        new MyAlertDialog(TestActivity.this).init().setMsg(hint)
                .setNegativeButton(getString(R.string.button_cancel), new OnClickListener() {

                    @Override
                    public void onClick(View v) {



                    }
                }).setPositiveButton(getString(R.string.button_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Playback is stopped before finishing so speech does not continue after the
                // screen closes.
                stopTTS();
                finish();
            }
        }).show();
    }

    /**
     * 标题栏初始化
     */
    private void initTitleBar() {
        TextView mBack = findViewById(R.id.bt_return);
        // Same exit rules as the back key.
        mBack.setOnClickListener(v -> {
            if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE
                    || ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE){
                stopTTS();
                finish();
            }else{
                AlertUser();

            }

        });

        mTitleRightView = findViewById(R.id.bt_right);
        // The right-hand button's label follows the mode; with more than one question it starts
        // hidden because onPageSelected shows it only on the last page.
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE|| ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE){
            mTitleRightView.setText(R.string.text_analyze);
            if (mTestData.getData().getQuestionCount() > 1) {
                mTitleRightView.setVisibility(View.INVISIBLE);
            }
        }else if(ConstValue.getExamMode() == ConstValue.ANALYZE_MODE){
            mTitleRightView.setText(R.string.next_one);
            if(mTestData.getData().getQuestionCount() > 1)
                mTitleRightView.setVisibility(View.INVISIBLE);
        }else if(ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE){
            mTitleRightView.setVisibility(View.INVISIBLE);

        }

        mTitleRightView.setOnClickListener(view -> {
            // Charges the time since mCurrentTime to the current page's record before acting, so
            // the upload includes time spent on the page where the button was tapped.
            RecordBean recordItem = TestAPP.getListRecord().get(mCurrentPos);
            TestAPP.getListRecord().get(mCurrentPos).setUserUsedTime(recordItem.getUserUsedTime() + (Calendar.getInstance().getTimeInMillis() - mCurrentTime));

            stopTTS();
            if (ConstValue.getExamMode() == ConstValue.EXAM_MODE) {
                // Marks the screen as not in front so a time-up while the answer sheet is open is
                // broadcast instead of shown here.
                isFrontView = false;
                Intent answersheetIntent = new Intent(TestActivity.this, AnswerSheet.class);
                answersheetIntent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());
                startActivityForResult(answersheetIntent, 1);
            } else if (ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE
                    || ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE) {
                // In practice modes the button uploads this single test and, on success, switches
                // the same pages into analysis.
                UploadOneTestResult();
            } else if (ConstValue.getExamMode() == ConstValue.ANALYZE_MODE) {
                // In analysis mode the button loads the next test, from the AI endpoint for AI
                // question types and the question bank otherwise.
                if(ConstValue.getExamType() == ConstValue.AI_QUESTIONS){
                    getAIData();
                }else{
                    getNextTest();
                }
            }
        });
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes from the answer sheet: 2 jumps to the question number returned as the
        // string extra TestNo, 3 submits the exam.
        switch (resultCode) {
            case 2:
                canJumpPage = true;
                Bundle bundle = data.getExtras();
                String testno = bundle.getString("TestNo");
                // mLastPos is set to the target so the onPageSelected that follows sees no change
                // and charges no time; mCurrentTime is reset for the same reason.
                mLastPos = Integer.parseInt(testno);
                mCurrentTime = Calendar.getInstance().getTimeInMillis();
                mDrViewPager.setCurrentItem(Integer.parseInt(testno), false);
                break;
            case 3: //答题卡交卷
                // analyzeRecordList must run before arrangeUploadData, which reads the counters it
                // fills.
                analyzeRecordList();
                arrangeUploadData();
                UploadTestResult();
                break;
        }

    }

    /**
     * Switches the existing test to analysis pages in place: records and mListViewPagerBean are
     * kept, so the pages can highlight the user's choices, while the WebViews are rebuilt with
     * mode 1.
     */
    private void refreshToAnalyze(){
        stopTTS();
        mTitleRightView.setText(R.string.next_one);
        // RELATED_TEST_MODE keeps its mode and only hides the button; other modes become
        // ANALYZE_MODE, where the button loads the next test.
        if(ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE){
            mTitleRightView.setVisibility(View.INVISIBLE);
        }else{
            ConstValue.setExamMode(ConstValue.ANALYZE_MODE);
        }
        if (mTestData.getData().getQuestionCount() > 1)
             mTitleRightView.setVisibility(View.INVISIBLE);
        mProgress.setProgress(10);
        mList_viewPager.clear();
        mListenFlag = 0;

        // The analysis templates are read from assets only once; mJXStrReady marks that they are
        // loaded.
        if (mJXStrReady == 0)
            readAssetExamJXHtml();
        initViewPager(1); //切换viewpager
        mDrViewPagerAdapter.notifyDataSetChanged(); //刷新界面

    }
    /**
     * Loads a newly fetched test into this screen: takes mTestData from TestAPP, resets progress,
     * pages and records, and rebuilds everything in answer mode.
     */
    private void refreshNextQuestion(){
        stopTTS();
        mTestData = TestAPP.getTestData();
        ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        mTitleRightView.setText(R.string.text_analyze);
        if (mTestData.getData().getQuestionCount() > 1)
                mTitleRightView.setVisibility(View.INVISIBLE);
        mProgress.setMax(mTestData.getData().getQuestionCount() * 10);
        mProgress.setProgress(10);
        mList_viewPager.clear();
        mListViewPagerBean.clear();
        TestAPP.getListRecord().clear();
        mListenFlag = 0;
        initViewPagerList();
        initViewPager(0); //切换viewpager
        mDrViewPagerAdapter.notifyDataSetChanged(); //刷新界面

    }

    /**
     * Fetches the next bank test for the user ID stored in SPUtils; the screen is refreshed only
     * when the reply holds at least one question, so an empty reply leaves the current analysis
     * shown.
     */
    private void getNextTest(){
        //webservice
        Api.call().getTestBankData(SPUtils.getInstance().getString("USER_ID"), ConstValue.getExamType(),
                ConstValue.QUESTIONS_TEST_ITEM, ConstValue.QUESTIONS_TEST_SORT, ConstValue.QUESTIONS_TEST_OFFSET, ConstValue.QUESTIONS_TEST_COUNT)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(@NonNull Call<TestBean> call, @NonNull Response<TestBean> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TestAPP.setTestData(response.body());
                                if (TestAPP.getTestData().getData().getQuestionCount()>0) {
                                    refreshNextQuestion();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TestBean> call, @NonNull Throwable t) {
                        // Network failure only shows a toast; the current pages stay.
                        Toast.makeText(TestActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Rebuilds the pages for a newly loaded browse chunk and sets lastSerialNo, the count of
     * questions before it, so loadCurContent numbers pages as position + 1 + lastSerialNo.
     */
    private void refreshNextQuestionBrowse(){
        stopTTS();
        // Going back, lastSerialNo is rebuilt from the stored chunk sizes: with listQuestionNo
        // [12, 9, 11] and curQuestionNo equal to two chunk steps, the first two entries add up to
        // 21.
        if (scrollDirection == SCROLL_LEFT){
            int sn = 0;
            for (int i=0;i<curQuestionNo/ConstValue.QUESTIONS_BROWSE_COUNT;i++){
                sn +=listQuestionNo.get(i);
            }
            lastSerialNo = sn;

        }else  if (scrollDirection == SCROLL_RIGHT){
            // Going forward adds the size of the chunk being left; this must happen before
            // mListViewPagerBean is cleared below.
            lastSerialNo += mListViewPagerBean.size();
        }

        mTestData = TestAPP.getTestData();

        ConstValue.setExamMode(ConstValue.QUESTIONS_BROWSE_MODE);
        mTitleRightView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        mList_viewPager.clear();
        mListViewPagerBean.clear();
        TestAPP.getListRecord().clear();
        mListenFlag = 0;
        canJumpPage = true;
        // Records are cleared and rebuilt with the pages so record indices keep matching page
        // indices.
        initViewPagerList();
        initViewPager(1); //切换viewpager
        isLastPage = false;
        // Paging back lands on the last page of the earlier chunk, so the move looks continuous;
        // paging forward lands on its first page.
        if (scrollDirection == SCROLL_LEFT) {
            if(mList_viewPager.size()>1)
                mDrViewPager.setCurrentItem(mList_viewPager.size() - 1, false);
            else
                mDrViewPager.setCurrentItem(0,false);
        }
        else {
            mDrViewPager.setCurrentItem(0, false);
            // Only non-backward loads append to listQuestionNo, so index n holds the page count of
            // the n-th chunk opened going forward.
            listQuestionNo.add(mListViewPagerBean.size());
        }
        scrollDirection = SCROLL_NONE;
        mDrViewPagerAdapter.notifyDataSetChanged(); //刷新界面

    }

    /**
     * Shown when there is nothing further to load; the edge gate reopens only when the user taps
     * OK.
     */
    private void AlertLastOne(){
        new MyAlertDialog(TestActivity.this).init().setMsg(getString(R.string.last_qustion))
                .setPositiveButton(getString(R.string.button_ok), v -> {

                    canJumpPage = true;

                }).show();
    }
    /**
     * intent 1 loads the next chunk, 0 the previous one, and any other value reloads at the
     * current curQuestionNo with a serial of 0; the offset string is curQuestionNo and the first
     * serial number joined by an underscore.
     */
    private void BrowseNextQuestion(int intent){
        int index1=0,sn=0;
        if (intent ==1) {
            curQuestionNo += ConstValue.QUESTIONS_BROWSE_COUNT ;
            // Forward: the next chunk's first serial is the current base plus the pages now shown,
            // e.g. 20 + 10 = 30.
            sn= lastSerialNo + mListViewPagerBean.size();
        }else  if (intent ==0){
           // Backward steps only when a previous chunk exists; otherwise curQuestionNo stays put
           // and the serial is 0.
           if (curQuestionNo >=ConstValue.QUESTIONS_BROWSE_COUNT) {
               curQuestionNo -= ConstValue.QUESTIONS_BROWSE_COUNT;
               for (int i = 0; i < curQuestionNo / ConstValue.QUESTIONS_BROWSE_COUNT; i++) {
                   index1 += listQuestionNo.get(i);

               }
               sn= index1;
           }


        }

        //webservice
        Api.call().getTestBankData(SPUtils.getInstance().getString("USER_ID"), ConstValue.getExamType(),
                ConstValue.QUESTIONS_TEST_ITEM, ConstValue.QUESTIONS_BROWSE_SORT, curQuestionNo+"_"+sn, ConstValue.QUESTIONS_BROWSE_COUNT)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(@NonNull Call<TestBean> call, @NonNull Response<TestBean> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TestAPP.setTestData(response.body());
                                // The loading dialog is closed on any body, before deciding
                                // between refresh and the end alert.
                                if (mLoading != null && mLoading.isShowing())
                                    mLoading.dismiss();
                                // An empty chunk means the end was reached: the alert is shown
                                // and, for any intent other than backward, the step already added
                                // to curQuestionNo is taken back so the position stays on the
                                // chunk shown.
                                if (TestAPP.getTestData().getData().getQuestionCount()>0) {
                                    refreshNextQuestionBrowse();
                                }else{
                                    AlertLastOne();
                                    if (intent !=0){
                                        if (curQuestionNo >=ConstValue.QUESTIONS_BROWSE_COUNT)
                                            curQuestionNo -= ConstValue.QUESTIONS_BROWSE_COUNT;
                                        scrollDirection = SCROLL_NONE;
                                    }
                                }
                            }
                        }
                        // Non-success replies and empty bodies fall through to BrowseFail, which
                        // restores the page counter and the edge gate.
                        if (!response.isSuccessful() || response.body() == null) {
                            BrowseFail(intent);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TestBean> call, @NonNull Throwable t) {
                        BrowseFail(intent);
                    }
                });

    }

    /**
     * 翻页请求失败：恢复页码，关闭等待框，可以再次翻页
     */
    private void BrowseFail(int intent){
        // Undoes the offset step BrowseNextQuestion took for this intent, then closes the loading
        // dialog and lets the user drag again.
        if (intent == 1)
            curQuestionNo -= ConstValue.QUESTIONS_BROWSE_COUNT;
        else if (intent == 0)
            curQuestionNo += ConstValue.QUESTIONS_BROWSE_COUNT;
        if (mLoading != null && mLoading.isShowing())
            mLoading.dismiss();
        canJumpPage = true;
    }

    /**
     * Same flow as getNextTest, but the next test comes from the AI question endpoint with
     * QUESTIONS_TEST_COUNT questions.
     */
    private void getAIData(){
        //webservice
        Api.call().getTestData(SPUtils.getInstance().getString("USER_ID"), ConstValue.getExamType(),
                ConstValue.QUESTIONS_TEST_COUNT)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(@NonNull Call<TestBean> call, @NonNull Response<TestBean> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TestAPP.setTestData(response.body());
                                if (TestAPP.getTestData().getData().getQuestionCount()>0) {
                                    refreshNextQuestion();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TestBean> call, @NonNull Throwable t) {
                        Toast.makeText(TestActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends an add or remove request for the current sub-question in the user's own list; type
     * must be "open" or "close".
     */
    private void OperateUserQuestion(String type){
        fillUserAction(type);
        //webservice
        Api.call().OperateUserQuestions(new JsonParser().parse(GsonUtils.toJson(mUserAction)).getAsJsonObject())
            .enqueue(new Callback<BaseResp>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseResp> call, @NonNull Response<BaseResp> response) {

                        if (response.isSuccessful() && response.body() != null) {

                                    // On success the flag in mTestData becomes 1 for open and 0
                                    // for close; a failed or empty reply resets it to 0.
                                    changeOwnStarState(type.equals("open") ? 1 : 0);
                                    // When removing from the user's own list while browsing it,
                                    // the current chunk is reloaded with intent 2 so the removed
                                    // question leaves the page list.
                                    if ((ConstValue.getExamMode()==ConstValue.QUESTIONS_BROWSE_MODE)
                                            && (ConstValue.getExamType() == ConstValue.USER_QUESTIONS) && (type.equals("close"))) {
                                        if (!mLoading.isShowing())
                                            mLoading.show();
                                         BrowseNextQuestion(2);
                                    }


                        }else{
                            changeOwnStarState(0);
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseResp> call, @NonNull Throwable t) {
                        changeOwnStarState(0);
                    }
                });
    }
    /**
     * Writes the flag into the sub-question behind the current page; the rendered page is not
     * rebuilt here, loadCurContent only reads it when the page is next built.
     */
    private void changeOwnStarState(int type){
        ListViewPagerBean listPos = mListViewPagerBean.get(mCurrentPos);
        mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getQuestionData().get(listPos.QuestionDataIdx).getSubQuestions().get(listPos.SubQuestionDataIdx).setIsUserOwn(type);
    }
    /**
     * Builds the request body for OperateUserQuestion: the user ID, the action, and a single
     * question with a single sub-question index, both taken from the page at mCurrentPos.
     */
    private void fillUserAction(String actionName){
        mUserAction = new UserQuestionBean();
        mUserAction.setUserId(SPUtils.getInstance().getString("USER_ID"));

        mUserAction.setAction(actionName);
        ListViewPagerBean listPos1 = mListViewPagerBean.get(mCurrentPos);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean question =
                mTestData.getData().getExerciseData().get(listPos1.ExerciseDataIdx).getQuestionData().get(listPos1.QuestionDataIdx);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean subQuestion = mTestData.getData().getExerciseData().get(listPos1.ExerciseDataIdx).getQuestionData().get(listPos1.QuestionDataIdx).getSubQuestions().get(listPos1.SubQuestionDataIdx);

        List<UserQuestionBean.QuestionDataBean.SubQuestionsBean> listSubQuestionsList = new ArrayList<>();
        UserQuestionBean.QuestionDataBean.SubQuestionsBean listSubQuestions = new UserQuestionBean.QuestionDataBean.SubQuestionsBean();
        listSubQuestions.setSubQuestionsIndex(subQuestion.getSubQuestionsIndex());

        listSubQuestionsList.add(listSubQuestions);

        List<UserQuestionBean.QuestionDataBean> listQuestionList = new ArrayList<>();
        UserQuestionBean.QuestionDataBean listQuestion = new UserQuestionBean.QuestionDataBean();
        listQuestion.setQuestionNo(question.getQuestionNo());
        listQuestion.setSubQuestions(listSubQuestionsList);
        listQuestionList.add(listQuestion);
        mUserAction.setQuestionData(listQuestionList);
    }

    private MyAlertDialog timeOverDialog;//考试时间到弹出对话框实例
    /**
     * 考试时间到弹出对话框,并自动上传数据
     */
    private void timeOverAlert() {

        timeOverDialog = new MyAlertDialog(TestActivity.this).init();
        timeOverDialog.setMsg(getString(R.string.submit_hint)).setTimeCount("5s")
                .setPositiveButton(getString(R.string.button_ok), view -> {

                    mSubmitTime.cancel();
                    timeOverDialog.dismiss();
                    analyzeRecordList();
                    arrangeUploadData();
                    // QUESTIONS_MODE sends the single-test upload, which moves to analysis on
                    // success; every other mode sends the full upload, which opens the report.
                    if (ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE)
                        UploadOneTestResult();
                    else
                        UploadTestResult();

                }).setCancelable(false).setCanceledOnTouchOutside(false).show();

        // 5秒后自动跳转
        mSubmitTime = new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // 格式化输出
                long Sec = (millisUntilFinished / 1000) % 60;

                Formatter mFormatter = new Formatter();
                // %2d pads to two characters, so 5 seconds shows as " 5s".
                String s5sec = mFormatter.format("%2d", Sec).toString();

                timeOverDialog.setTimeCount(s5sec + "s");
            }

            @Override
            public void onFinish() {
                mSubmitTime.cancel();
                timeOverDialog.dismiss();
                analyzeRecordList();
                arrangeUploadData();
                if (ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE)
                    UploadOneTestResult();
                else
                    UploadTestResult();
            }
        }.start();
    }

    /**
     * 考试倒计时
     */
    private void startCountTime() {

        TextView counttime = findViewById(R.id.count_time);

        if (ConstValue.getExamMode() == ConstValue.EXAM_MODE) {


            // Example tick: 125000 ms left gives Min 2 and Sec 5, shown as "02:05"; each tick also
            // stores the remaining time in mMillisToFinished.
            mCountTime = new CountDownTimer(mTestData.getData().getTimeRequired() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    long Sec = (millisUntilFinished / 1000) % 60;
                    long Min = (millisUntilFinished / 1000) / 60;
                    // 格式化输出
                    Formatter mFormatter = new Formatter();
                    String ms = mFormatter.format("%02d:%02d", Min, Sec).toString();
                    mMillisToFinished = millisUntilFinished;
                    if (ConstValue.getExamMode() == ConstValue.EXAM_MODE) {

                        counttime.setText(ms);
                    }
                }

                @Override
                public void onFinish() {

                    // At time-up playback stops and the remaining time becomes 0, so the uploaded
                    // used time equals timeRequired.
                    stopTTS();

                    mMillisToFinished = 0;

                    // With this screen in front the dialog submits; otherwise a local broadcast is
                    // sent instead.
                    if(isFrontView)
                        timeOverAlert();
                    else {
                        sendTimeOverBroadcast();
                    }
                }
            }.start();
        }

        if(ConstValue.getExamMode() != ConstValue.EXAM_MODE){

            if(ConstValue.getExamMode() ==  ConstValue.EXAM_ANALYZE_MODE)
                counttime.setText(R.string.text_analyze);
            else
                counttime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 发送时间到消息
     */
    private void sendTimeOverBroadcast() {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.dreye.quiz.timer"));

    }

    /**
     * 初始化ProgressBar
     */
    private void initProgressBar() {
        // Progress max is ten steps per question and each page sets (position + 1) * 10, so with 5
        // questions the third page shows 30 of 50.
        mProgress = findViewById(R.id.progress_bar);
        if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE)
            mProgress.setVisibility(View.INVISIBLE);
        else {
            mProgress.setMax(mTestData.getData().getQuestionCount() * 10);
            mProgress.setProgress(10);
        }
    }

    /**
     * 初始化ViewPager中的列表
     */
    private void initViewPagerList() {

        // Flattens the test in exercise, question, sub-question order; exercises with no questions
        // and questions with no sub-questions produce no page. Example: an exercise with questions
        // of 2 and 1 sub-questions and a second exercise with one 3-part question give 6 pages,
        // page 3 mapping to (1, 0, 0).
        for (int ExerciseDataIdx = 0; ExerciseDataIdx < mTestData.getData().getExerciseData().size(); ExerciseDataIdx++) {

            int QuestionDataSize = mTestData.getData().getExerciseData().get(ExerciseDataIdx).getQuestionData().size();
            if(QuestionDataSize <= 0){
                continue; //没有题目的题型不占页面
            }else {
                for (int QuestionDataIdx = 0; QuestionDataIdx < QuestionDataSize; QuestionDataIdx++) {

                    int SubQuestionsBeanSize = mTestData.getData().getExerciseData().get(ExerciseDataIdx).getQuestionData().get(QuestionDataIdx).getSubQuestions().size();
                    if (SubQuestionsBeanSize <= 0) {
                        continue; //没有小题的题目不占页面
                    } else {

                        for (int SubQuestionDataIdx = 0; SubQuestionDataIdx < SubQuestionsBeanSize; SubQuestionDataIdx++) {

                            ListViewPagerBean listBean = new ListViewPagerBean();
                            listBean.SubQuestionDataIdx = SubQuestionDataIdx;
                            listBean.QuestionDataIdx = QuestionDataIdx;
                            listBean.ExerciseDataIdx = ExerciseDataIdx;
                            mListViewPagerBean.add(listBean);  //小题对应的QuestionData和SubQuestionsBean位置

                            //记录对应数据
                            int correctPos = 0;
                            TestBean.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean subQuestion =
                                    mTestData.getData().getExerciseData().get(ExerciseDataIdx).getQuestionData().get(QuestionDataIdx).getSubQuestions().get(SubQuestionDataIdx);
                            for (int i = 0; i < subQuestion.getAnswerData().size(); i++) {
                                if (mTestData.getData().getExerciseData().get(ExerciseDataIdx).getQuestionData().get(QuestionDataIdx).getSubQuestions().get(SubQuestionDataIdx).getAnswerData().get(i).getAnswerStatus().equals("correct")) {
                                    correctPos = i;
                                    break;
                                }
                            }
                            // Status 2 means not answered; dealUserClick later sets 0 for a
                            // correct choice and 1 for a wrong one, and arrangeUploadData reads
                            // these records back in this same order.
                            RecordBean recordItem = new RecordBean();
                            recordItem.setTestCorrectIndex(correctPos); //正确答案
                            recordItem.setUserAnswerCheck(0);   //答案是否被检查
                            recordItem.setUserAnswerStatus(2);  //未作答
                            recordItem.setUserUsedTime(0.0);  //作答耗时
                            TestAPP.getListRecord().add(recordItem); //添加记录
                        }
                    }
                }
            }
        }
    }
    /**
     * 读取测试页面html文件
     */
    private void readAssetExamHtml() {
        // readLine drops line breaks, so each template becomes one line; if opening or reading
        // fails the exception is printed and the string keeps whatever was read, possibly empty.
        mExamHtmlStr = "";
        try {

            InputStream in = getResources().getAssets().open("exam.html");
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                mExamHtmlStr += line;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listening template is read the same way into its own field.
        mListenExamHtmlStr = "";
        //听力
        try {

            InputStream in = getResources().getAssets().open("exam_listen.html");
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                mListenExamHtmlStr += line;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Becomes 1 once the analysis templates are in memory; refreshToAnalyze checks it to avoid
     * reading them again.
     */
    private int mJXStrReady;
    /**
     * 读取解析页面html文件
     */
    private void readAssetExamJXHtml() {
        // Reads the analysis templates, regular and listening, the same way as readAssetExamHtml.
        mExamJXHtmlStr = "";
        try {

            InputStream in = getResources().getAssets().open("exam_jx.html");
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                mExamJXHtmlStr += line;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListenExamJXHtmlStr = "";
        //听力
        try {

            InputStream in = getResources().getAssets().open("exam_listen_jx.html");
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                mListenExamJXHtmlStr += line;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mJXStrReady = 1;
    }

    /**
     * 填充html内容
     * @param position
     * @param mode
     *
     */
    private String loadCurContent(int position, int mode) {

        String showStr = "";

        ListViewPagerBean listPos = mListViewPagerBean.get(position);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean question =
                mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getQuestionData().get(listPos.QuestionDataIdx);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean subQuestion = mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getQuestionData().get(listPos.QuestionDataIdx).getSubQuestions().get(listPos.SubQuestionDataIdx);

        //基础填充
        if(mode == 1)
            if(question.getTypeId() == 0)
                showStr = mListenExamJXHtmlStr;
            else
                showStr = mExamJXHtmlStr;
        else
            if(question.getTypeId() == 0)
                showStr = mListenExamHtmlStr;
            else
                showStr = mExamHtmlStr;
        showStr = showStr.replace("###name_en###", mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getEnName()  );
        showStr = showStr.replace("###name_tw###", mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getTwName());
        //原文按钮
        if (question.getSubQuestions().size()>1) {
            if (question.getTypeId()==0)
                showStr = showStr.replace("###content_yuanwen_button###","");
            else
                showStr = showStr.replace("###content_yuanwen_button###", "<input class=\"yw_btn\" type=\"button\" onClick=\"clickYuanwen()\" value=\"&#128214; 原文\" />");
        }  else
            showStr = showStr.replace("###content_yuanwen_button###","");

        //hashtag按钮
        if (mode ==0)
            showStr = showStr.replace("###hashtag_button###", "");
        else
            showStr = showStr.replace("###hashtag_button###", "");


        //听力填充
        if (question.getTypeIsListen()==1) {
            showStr = showStr.replace("###content_question_text###", "");
            showStr = showStr.replace("###content_subquestion_text###","");
        } else {
            String yw = "";
            // For multi-part questions the passage sits in a yuanwen div, shown on the first
            // sub-question and hidden on the others, and the sub-question text follows it.
            if (question.getSubQuestionsCount() > 1) {

                String content1 = "<div id=\"yuanwen\" style=\"display:none\">";
                if (subQuestion.getSubQuestionsIndex() ==0)
                    content1 = "<div id=\"yuanwen\" style=\"display:block\">";

                String text = question.getContentQuestionText();
                // A null passage is treated as empty here.
                if (text == null) text="";
                // CRLF is replaced before LF; the other order would leave a stray carriage return
                // in front of each break.
                text = text.replace("\r\n", "</br>");
                text = text.replace("\n", "</br>");
                text = text.replace("\t", "");
                yw = content1 + text+ "</div>";

                String content2 = "</br>"+
                        subQuestion.getQuestionText()+"</div>";
                showStr = showStr.replace("###content_question_text###", yw);
                showStr = showStr.replace("###content_subquestion_text###", content2);
            } else {
                String text = question.getContentQuestionText();
                text = text.replace("\r\n", "</br>");
                text = text.replace("\n", "</br>");
                text = text.replace("\t", "");
                showStr = showStr.replace("###content_question_text###", text);
                showStr = showStr.replace("###content_subquestion_text###", "");

            }
        }

        //图片填充
        String strImg = "<p></p>";
        // Each image gets its own paragraph, 200 high and as wide as the screen.
        for(int i = 0; i < question.getImage().size(); i++){

            strImg += "<p>";
            strImg += "<img src=";

            strImg += "\"" + question.getImage().get(i) + "\"";
            strImg += " height=\"200\" width=\"" + ConstValue.getScreenWidth(this) + "\"" + " /></p >" ;

        }
        showStr = showStr.replace("###content_question_picture###", strImg);

        //语音填充
        String strVoice = "";
        // Recorded audio takes precedence; only without it, and with question or sub-question
        // listen content, a play image is added whose runjs:runClickListen() link is handled by
        // dealUserClick.
        if(question.getVoice().size() > 0){ ///有录音优先播放录音
            for(int i = 0; i < question.getVoice().size(); i++){
                strVoice += "<p>";
                strVoice += "<audio controls><source src=";

                strVoice +=  "\"" + question.getVoice().get(i) + "\"" + " type=\"audio/MP3\">";
                strVoice += "Your browser does not support the audio element.</audio>";
                strVoice+= "</p>";
            }
        }else if (question.getListenContent().size() >0 ||subQuestion.getSubQuestionListenContent().size() >0){ //沒有錄音，有語音聽寫
            strVoice += "<p>" ;
            strVoice +="<a id=\"clicklisten\" href=\"runjs:runClickListen()\" onClick=>";
            strVoice +="<img id=\"listen\" src=\"file:///android_asset/play.png\" height=\"60\" width=\"";
            strVoice += ConstValue.getScreenWidth(this) + "\" />";
            strVoice +="</a>";
            strVoice+= "</p>";

        }

        showStr = showStr.replace("###content_question_voice###", strVoice);

        //题号填充
        String questionNo = "Question ";
        // Browse mode numbers across chunks: page index 2 with lastSerialNo 20 shows "Question
        // 23"; multi-part questions append the part number and count, e.g. 2/3, between two string
        // resources.
        int qn=0;
        if (ConstValue.getExamMode()==ConstValue.QUESTIONS_BROWSE_MODE) {
            qn = position + 1 + lastSerialNo;
            questionNo += qn;

        }else {
            qn = position + 1;
            questionNo += qn;
        }
        if (question.getSubQuestionsCount()>1){
            questionNo +=getString(R.string.tizhu_title1);
            questionNo +=(subQuestion.getSubQuestionsIndex()+1);
            questionNo +="/"+question.getSubQuestionsCount();
            questionNo+=getString(R.string.tizhu_title2);
        }
        showStr = showStr.replace("###question_number###", questionNo);


        //答案填充
        String[] str = {"A", "B", "C", "D", "E",
                "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P"};

        String answerStr = "";
        for(int i = 0; i < subQuestion.getAnswerData().size(); i++){
            String answerText = subQuestion.getAnswerData().get(i).getAnswerText();
            // Answer pages link each option to runjs:runClickAnswer(i), which dealUserClick parses
            // to record the choice, and also call clickAnswer with the option count; analysis
            // pages render the options without a link.
            if(mode ==0){
                answerStr += "<li><a style=\"color:black;text-decoration:none;\" href=\"runjs:runClickAnswer(" + i ;
                answerStr += ")\" onClick=\"clickAnswer(" + i + ",";
                answerStr += subQuestion.getAnswerData().size() + ")\" id=\"a" + (i+1) + "\">" ;
                answerStr += "<span class=\"bianhao\">" + str[i];
                // typeAnswerDisplay 0 shows the letter only; other values show the answer text as
                // well.
                if(question.getTypeAnswerDisplay()==0)
                    answerStr += "</span></ a></li>";
                else
                    answerStr += "</span> <span class=\"item\">" + answerText + "</span></ a></li>";
            }else{
                answerStr = answerStr.concat("<li><a style=\"color:black;text-decoration:none;\"");
                answerStr = answerStr.concat(" id=\"a" + (i+1) + "\">");
                answerStr = answerStr.concat("<span class=\"bianhao\">" + str[i] );

                if(question.getTypeAnswerDisplay()==0)
                    answerStr += "</span></ a></li>";
                else
                    answerStr += "</span> <span class=\"item\">" + answerText + "</span></ a></li>";
            }

        }
        showStr = showStr.replace("###answer###", answerStr);

        //显示正确与用户答案以及解析
        if(mode == 1){
            // Highlights are 1-based: a correct index 2 becomes HighlightRightAnswer(3), and a
            // recorded choice 0 that differs from it becomes HighlightErrorAnswer(1); no error
            // highlight is added when the page was not answered.
            showStr = showStr.replace("###HighlightRightAnswer###", "HighlightRightAnswer(" + (TestAPP.getListRecord().get(position).getTestCorrectIndex() + 1) + ");");

            if(TestAPP.getListRecord().get(position).getUserAnswerStatus() != 2 && TestAPP.getListRecord().get(position).getUserAnswerIndex() != TestAPP.getListRecord().get(position).getTestCorrectIndex()){
                showStr = showStr.replace("###HighlightErrorAnswer###", "HighlightErrorAnswer(" + (TestAPP.getListRecord().get(position).getUserAnswerIndex() + 1) + ");");
            }else
                showStr = showStr.replace("###HighlightErrorAnswer###", "");
            showStr = showStr.replace("###playListen###", "playListen();");
            String analysis = "";
            // Question-level analysis comes first, then the sub-question's own, with the same
            // line-break conversion as the passage.
            for (int j = 0; j < question.getQuestionAnalysis().size(); j++) {
                String text = question.getQuestionAnalysis().get(j).getItemContent().toString();
                text = text.replace("\r\n", "</br>");
                text = text.replace("\n", "</br>");
                text = text.replace("\t", "");
                analysis=analysis.concat(text);
            }
            for (int j = 0; j < subQuestion.getSubQuestionAnalysis().size(); j++) {
                String text = subQuestion.getSubQuestionAnalysis().get(j).getItemContent().toString();
                text = text.replace("\r\n", "</br>");
                text = text.replace("\n", "</br>");
                text = text.replace("\t", "");
                analysis=analysis.concat(text);
            }

            showStr = showStr.replace("###analysis###", analysis);
            // With no analysis at all, the analysis block is hidden by rewriting its opening div;
            // that only works while the template contains this exact tag text.
            if(question.getQuestionAnalysis().size() ==0&& subQuestion.getSubQuestionAnalysis().size()==0) {
                showStr = showStr.replace("###newline###", "");
                showStr = showStr.replace("<div class=\"analysis_1\" onclick=\"showAnalysis();\">"
                        ,"<div class=\"analysis_1\" onclick=\"showAnalysis();\" style=\"display:none;\">");
            }else
                showStr = showStr.replace("###newline###","</br>");

            // A filled star and "true" mark a sub-question already in the user's own list, using
            // the IsUserOwn value at render time.
            String star_value="false";
            String star="\u2606";
            if (subQuestion.getIsUserOwn()!=0) {
                star="\u2605";
                star_value="true";
            }

            showStr=showStr.replace("###star###",star);
            showStr = showStr.replace("###star_value###", star_value);
            // Removing the check link on analysis pages means runCheckQuestion cannot fire there.
            showStr = showStr.replace("href=\"runjs:runCheckQuestion()\"","");
        }
        return showStr;

    }

    /**
     * 设置页卡
     * @param mode
     */
    private void initViewPager(int mode) {


        //填充临时记录
        for(int j = 0; j < mTestData.getData().getQuestionCount(); j++){
            WebView webView = new WebView(this);
            LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(webViewParam);
            // JavaScript must be on because the templates' highlight, toggle and playback calls
            // are JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(webViewClient);


            webView.loadDataWithBaseURL("", loadCurContent(j, mode), "text/html", "UTF-8", "");

            mList_viewPager.add(webView);
        }
        // Both positions restart at 0 with the new page set.
        mLastPos = 0;
        mCurrentPos = 0;

        // 填充ViewPager的数据适配器
        mDrViewPager = findViewById(R.id.test_viewpager);
        mDrViewPagerAdapter = new DrViewPagerAdapter(mList_viewPager);
        mDrViewPager.setAdapter(mDrViewPagerAdapter);


        mDrViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                 @Override
                                                 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                                    // An attempt to drag past the end shows up as a drag
                                                    // on the last page with offset still 0; in browse
                                                    // mode it loads the next chunk, in exam mode it
                                                    // opens the answer sheet.
                                                    if (isLastPage&&isDragPage && positionOffsetPixels == 0) {
                                                        if (canJumpPage) {
                                                            canJumpPage = false;
                                                            if (ConstValue.getExamMode()==ConstValue.QUESTIONS_BROWSE_MODE){
                                                                if (!mLoading.isShowing())
                                                                    mLoading.show();
                                                                BrowseNextQuestion(1);
                                                                // scrollDirection is set after the call is queued
                                                                // but before its reply, since the reply callback
                                                                // runs later on the main thread;
                                                                // refreshNextQuestionBrowse reads it there.
                                                                scrollDirection = SCROLL_RIGHT;
                                                            }
                                                            if (ConstValue.getExamMode() == ConstValue.EXAM_MODE) {
                                                                isFrontView = false;
                                                                Intent answersheetIntent = new Intent(TestActivity.this, AnswerSheet.class);
                                                                answersheetIntent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());
                                                                startActivityForResult(answersheetIntent, 1);                                                       }

                                                        }
                                                    }else
                                                        if (position==0&&isDragPage && positionOffsetPixels == 0) {
                                                        if (canJumpPage) {
                                                            canJumpPage = false;

                                                            if (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
                                                                if (curQuestionNo == 0) {
                                                                    AlertLastOne();
                                                                }else{
                                                                    if (!mLoading.isShowing())
                                                                        mLoading.show();
                                                                    BrowseNextQuestion(0);
                                                                    scrollDirection = SCROLL_LEFT;
                                                                }
                                                            }


                                                        }
                                                    }
                                                 }

                                                 @Override
                                                 public void onPageSelected(int position) {

                                                     // Moves the progress bar, records the previous page,
                                                     // and updates isLastPage for the edge check.
                                                     mProgress.setProgress((position + 1) * 10);
                                                     mLastPos = mCurrentPos;
                                                     mCurrentPos = position;
                                                     isLastPage = (position  == mList_viewPager.size() - 1);
                                                     // Charges elapsed time to the page being left: with
                                                     // mCurrentTime at 10000, now 25000 and 3000 already
                                                     // stored, that record becomes 18000 ms.
                                                     if(mLastPos != mCurrentPos) {

                                                         double time = TestAPP.getListRecord().get(mLastPos).getUserUsedTime()
                                                                 + (Calendar.getInstance().getTimeInMillis() - mCurrentTime);
                                                         TestAPP.getListRecord().get(mLastPos).setUserUsedTime(time);
                                                         mCurrentTime = Calendar.getInstance().getTimeInMillis();
                                                     }

                                                     // Review modes start the page's own playback as soon
                                                     // as it is selected; any speech from the previous
                                                     // page is stopped next.
                                                     if(ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE || ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE){
                                                         ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);
                                                     }
                                                     stopTTS();
                                                     //考查模式显示结束按钮
                                                     if(ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE
                                                            ||ConstValue.getExamMode() == ConstValue.ANALYZE_MODE|| ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE) {
                                                         if (position == mTestData.getData().getQuestionCount() - 1){
                                                             if(ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE)
                                                                if(mTitleRightView.getText().equals(getString(R.string.next_one)))
                                                                    mTitleRightView.setVisibility(View.INVISIBLE);
                                                                else
                                                                    mTitleRightView.setVisibility(View.VISIBLE);
                                                             else
                                                                mTitleRightView.setVisibility(View.VISIBLE);
                                                         }else
                                                             mTitleRightView.setVisibility(View.INVISIBLE);
                                                     }
                                                 }

                                                 @Override
                                                 public void onPageScrollStateChanged(int state) {
                                                     // isDragPage is true only while the user's finger is
                                                     // dragging.
                                                     isDragPage = (state == ViewPager.SCROLL_STATE_DRAGGING);
                                                 }
                                             }
        );
        // The page clock starts when the pages are ready.
        mCurrentTime = Calendar.getInstance().getTimeInMillis();
    }



    /**
     * 处理浏览中的鼠标点击
     * @param urlText
     */
    private boolean dealUserClick(String urlText) {

        // Handles the app's link schemes from page WebViews and returns true for each one handled;
        // other URLs return false and are loaded normally.
        RecordBean recordItem = TestAPP.getListRecord().get(mCurrentPos);
        boolean res = false;
        if (urlText.startsWith("runjs:runClickStar()")) {
            ListViewPagerBean listPos1 = mListViewPagerBean.get(mCurrentPos);
            // Tapping the star removes a sub-question already in the user's list and adds one that
            // is not.
            int star = mTestData.getData().getExerciseData().get(listPos1.ExerciseDataIdx).getQuestionData().get(listPos1.QuestionDataIdx).getSubQuestions().get(listPos1.SubQuestionDataIdx).getIsUserOwn();
            String actionType="open";
            if (star!=0)
                actionType="close";
            OperateUserQuestion(actionType);
            res = true;
        }
        else if (urlText.startsWith("runjs:runCheckQuestion()")) {

            // Flips the needs-check flag between 0 and 1; analyzeRecordList counts records with 1.
            if (recordItem.getUserAnswerCheck()==0) {
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerCheck(1);
            }else{
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerCheck(0);
            }
            res = true;
        }

        else if (urlText.startsWith("runjs:runClickAnswer(")) {

            // The option index is the text between the first "(" and the first ")":
            // runjs:runClickAnswer(2) gives 2, which is then compared with the stored correct
            // index to set status 0 or 1.
            int start = urlText.indexOf("(");
            int end = urlText.indexOf(")");
            int userCurPos = Integer.parseInt(urlText.substring(start + 1, end));

            TestAPP.getListRecord().get(mCurrentPos).setUserAnswerIndex(userCurPos);
            //答案是否正确设置
            if (TestAPP.getListRecord().get(mCurrentPos).getUserAnswerIndex() == recordItem.getTestCorrectIndex()) {
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerStatus(0);
            } else {
                TestAPP.getListRecord().get(mCurrentPos).setUserAnswerStatus(1);
            }
            res = true;

        } else if (urlText.startsWith("runjs:runClickListen()")) {

            // In review modes a tap alternates between the page's own playback and readText
            // playback, with mListenFlag tracking which one is running.
            if (ConstValue.getExamMode() == ConstValue.ANALYZE_MODE
                    || ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE
                    || ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {

                {
                    if (mListenFlag==0) {
                        mListenFlag=1;
                        ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("pauseListen()", null);
                        playListenByTTS();
                    } else if (mListenFlag== 1) {
                        mListenFlag=0;
                        ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);
                        stopTTS();

                    }
                    res = true;

                }
            }else {
                ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("stopListen()", null);
                playListenByTTS();
                res = true;
            }

        } else if (urlText.startsWith("searchurl:")) {
            // The word is everything after the 10-character searchurl: prefix; it is added to the
            // lookup address together with the stored user ID and shown in a BottomDialog over the
            // current page.
            int targetIndex = urlText.indexOf("searchurl:");

            String word =  urlText.substring(targetIndex + 10);

            //跳转拼接用 URL
            String toUrl = "https://dict.example/dict_new/dict_mobile_quiz.php?w=";

            toUrl = toUrl.concat(word);
            toUrl = toUrl.concat("&user="+ SPUtils.getInstance().getString("USER_ID") + "&prac=no");

            BottomDialog dialog = new BottomDialog(this, toUrl, (WebView) mList_viewPager.get(mCurrentPos));
            dialog.onShowDialog();

            res = true;
       }


        return res;
    }


    /**
     * 0 while the page's own playback is in use, 1 while readText playback runs.
     */
    private int mListenFlag;

    /**
     * 停止播放听力TTS
     */
    private void stopTTS(){

        // Moving curTTSIndex to the list size before stopping means the end handler sees no next
        // item and does not continue the sequence.
        if(mVTPelviVan.isPlay()){
            curTTSIndex = listPerson.size();
            mVTPelviVan.stop();
        }
    }

    /**
     * Parallel lists: index i holds the speaker code and the text of the i-th item to be read;
     * curTTSIndex is the item being read.
     */
    private List<String> listPerson = new ArrayList<>();
    private List<String> listContent = new ArrayList<>();
    private int curTTSIndex;
    /**
     * 播放听力TTS
     */
    private void playListenByTTS(){
        // Builds the reading list for the current page: the question's listen content is included
        // only on its first sub-question, followed by the sub-question's own items.
        ListViewPagerBean listPos = mListViewPagerBean.get(mCurrentPos);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean question =
                mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getQuestionData().get(listPos.QuestionDataIdx);
        TestBean.DataBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean subQuestion = mTestData.getData().getExerciseData().get(listPos.ExerciseDataIdx).getQuestionData().get(listPos.QuestionDataIdx).getSubQuestions().get(listPos.SubQuestionDataIdx);
        String strListen = "";
        listPerson.clear();
        listContent.clear();
        curTTSIndex =0;
        if (subQuestion.getSubQuestionsIndex() == 0) {
            List<TestBean.DataBean.ExerciseDataBean.QuestionDataBean.ListenContentBean> listen1 = question.getListenContent();

            for (int k = 0; k < listen1.size(); k++) {
                // These replace literal backslash sequences in the text, not real line breaks.
                String s1 = listen1.get(k).getItemContent().replace("\\r\\n", "");
                s1 = s1.replace("\\t", "");
                s1 = s1.replace("\\n","");
                listPerson.add(listen1.get(k).getPronoucePerson());
                listContent.add(s1);
                strListen = strListen.concat(s1);
            }
        }
        List<TestBean.DataBean.ExerciseDataBean.QuestionDataBean.ListenContentBean> listen2 = subQuestion.getSubQuestionListenContent();
        for (int m = 0; m < subQuestion.getSubQuestionListenContent().size(); m++) {
            String s2 = listen2.get(m).getItemContent().replace("\\r\\n", "");
            s2 = s2.replace("\\t", "");
            s2 = s2.replace("\\n", "");
            listPerson.add(listen2.get(m).getPronoucePerson());
            listContent.add(s2);
            strListen = strListen.concat(s2);
        }

        // Starts with item 0; each later item is started by the end handler.
        toPlayTTS();
    }

    /**
     * After each item ends the next one is read; after the last, review modes reset mListenFlag
     * and resume the page's playback, posted to the UI thread because WebView calls must run
     * there.
     */
    private void setTTSEndListener(){
        //设置TTS播放完成事件
        mVTPelviVan.setVoiceEndListener(new VTPelviVan.VoiceEndListener() {
            @Override
            public void onVoiceEnd() {
                if (curTTSIndex<listPerson.size()-1) {
                    curTTSIndex++;
                    toPlayTTS();
                }else if(ConstValue.getExamMode() == ConstValue.ANALYZE_MODE
                        || ConstValue.getExamMode() == ConstValue.EXAM_ANALYZE_MODE
                        || ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
                    runOnUiThread(() -> {

                        mListenFlag = 0;
                        ((WebView) mList_viewPager.get(mCurrentPos)).evaluateJavascript("playListen()", null);

                    });
                }
            }
        });

    }

    /**
     * Speaker codes starting with W read with argument 0; M and every other code read with 1.
     */
    private void toPlayTTS(){
        if (listPerson.get(curTTSIndex).startsWith("W"))
            mVTPelviVan.readText(listContent.get(curTTSIndex), 0);
        else if(listPerson.get(curTTSIndex).startsWith("M"))
            mVTPelviVan.readText(listContent.get(curTTSIndex), 1);
        else
            mVTPelviVan.readText(listContent.get(curTTSIndex), 1);
    }

    /**
     * Request body for the last user-list operation, rebuilt by fillUserAction on each call.
     */
    private UserQuestionBean mUserAction;
    /**
     * 统计做题结果
     */
    private void analyzeRecordList() {
        mNeedCheckSum = 0;
        mNotDoneSum = 0;
        mDoneSum = 0;
        mCheckCorrectSum = 0;
        mCorrectSum = 0;
        mListRecord = TestAPP.getListRecord();
        for(int i = 0; i < mListRecord.size(); i++){

            if(mListRecord.get(i).getUserAnswerStatus() ==  2){
                mNotDoneSum++;
            }else{
                mDoneSum++;
            }

            if(mListRecord.get(i).getUserAnswerCheck() == 1){
                mNeedCheckSum++;
            }

            if(mListRecord.get(i).getUserAnswerStatus() ==  0){
                mCorrectSum++;
            }

            if((mListRecord.get(i).getUserAnswerStatus() ==  0) && (mListRecord.get(i).getUserAnswerCheck() == 1)){
                mCheckCorrectSum++;
            }
        }
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     * @param v1  被除数
     * @param v2 除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    private double divide(int v1, int v2, int scale){

        // Going through Double.toString keeps the BigDecimal exact for these int inputs;
        // divide(200, 3, 2) returns 66.67 with half-up rounding.
        BigDecimal bigDecimal1 = new BigDecimal(Double.toString(v1));
        BigDecimal bigDecimal2 = new BigDecimal(Double.toString(v2));

        return bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 上传一个测试数据用于结果解析
     */
    private void UploadOneTestResult() {

        //统计考试结果
        analyzeRecordList();
        arrangeUploadData();
        //webservice
        Api.call().UploadTestResult(new JsonParser().parse(GsonUtils.toJson(mUploadData)).getAsJsonObject())
                .enqueue(new Callback<BaseResp>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseResp> call, @NonNull Response<BaseResp> response) {

                        if (response.isSuccessful() && response.body() != null)
                        {
                                refreshToAnalyze();
                        }

                        else
                            Log.e("UPLOAD_TEST","Fail");
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseResp> call, @NonNull Throwable t) {
                        Log.e("UPLOAD_TEST","Fail");

                    }
                });

    }

    /**
     * 进入考试报告页面
     */

    private void EnterTestReport() {
        Intent intent = new Intent();
        // Clearing the task means back from the report cannot return to this quiz.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(TestActivity.this, TestReport.class);
        intent.putExtra("TEST_SUM", mTestData.getData().getQuestionCount());

        // Elapsed seconds: 600 required with 150000 ms left gives 450.
        int cha = TestAPP.getTestData().getData().getTimeRequired() - (int)(mMillisToFinished / 1000);
        intent.putExtra("TEST_TIME", cha);
        startActivity(intent);


    }
    /**
     * 上传测试数据并解析考试结果
     */
    private void UploadTestResult() {
        //webservice
        Api.call().UploadTestResult(new JsonParser().parse(GsonUtils.toJson(mUploadData)).getAsJsonObject())
                .enqueue(new Callback<BaseResp>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseResp> call, @NonNull Response<BaseResp> response) {

                        if (response.isSuccessful() && response.body() != null)
                        {

                                EnterTestReport();
                        }

                        else
                            Log.e("UPLOAD_TEST","Fail");
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseResp> call, @NonNull Throwable t) {
                        Log.e("UPLOAD_TEST","Fail");

                    }
                });

    }
    /**
     * 组织测试数据,待上传结果
     */
    private void arrangeUploadData() {
        mUploadData = new UploadBean();
        TestBean testData = TestAPP.getTestData();
        mListRecord = TestAPP.getListRecord();

        mUploadData.setUserId(SPUtils.getInstance().getString("USER_ID"));
        if(ConstValue.getExamMode() == ConstValue.RELATED_TEST_MODE){
            mUploadData.setExamType(ConstValue.AI_QUESTIONS);
        }else {
            mUploadData.setExamType(ConstValue.getExamType());
        }
        mUploadData.setExerciseType(0);
        mUploadData.setQuestionCount(testData.getData().getQuestionCount());
        //正确率
        if(mDoneSum != 0)
            mUploadData.setCorrectRate(divide(mCorrectSum*100,mDoneSum,2));
        else
            mUploadData.setCorrectRate(0.0);
        //作答率
        mUploadData.setAnswerRate(divide(mDoneSum*100, mTestData.getData().getQuestionCount(),2));

        //检查正确率
        if(mNeedCheckSum != 0)
            mUploadData.setCheckCorrectRate(divide(mCheckCorrectSum*100, mNeedCheckSum,2));
        else
            mUploadData.setCheckCorrectRate(0.0);

        int Usetime = 0;
        // QUESTIONS_MODE reports the full required time; other modes subtract the remaining
        // countdown time.
        if(ConstValue.getExamMode() ==  ConstValue.QUESTIONS_MODE)
            Usetime = testData.getData().getTimeRequired();
        else
            Usetime = (testData.getData().getTimeRequired() - (int)(mMillisToFinished / 1000) );
        mUploadData.setUserTime(Usetime);
        mUploadData.setTimeRequired(testData.getData().getTimeRequired());
        List<UploadBean.ExerciseDataBean> listExercise = new ArrayList<>();
        // num walks the records in the same exercise, question, sub-question order
        // initViewPagerList used, and empty levels produce no record in either, so the indices
        // stay matched.
        int num = 0;
        for(int i = 0; i < testData.getData().getExerciseData().size(); i++){
            UploadBean.ExerciseDataBean linsExercise = new UploadBean.ExerciseDataBean();

            int Questionsize = testData.getData().getExerciseData().get(i).getQuestionData().size();
            linsExercise.setTypeId(testData.getData().getExerciseData().get(i).getTypeId());
            linsExercise.setQuestionCount(testData.getData().getExerciseData().get(i).getQuestionCount());
            linsExercise.setTimeRequired(testData.getData().getExerciseData().get(i).getTimeRequired());
            List<UploadBean.ExerciseDataBean.QuestionDataBean> listQuestion = new ArrayList<>();

            if (Questionsize > 0)
                for (int j = 0; j < Questionsize; j++) {

                    UploadBean.ExerciseDataBean.QuestionDataBean linsQuestion = new UploadBean.ExerciseDataBean.QuestionDataBean();
                    int Subsize = testData.getData().getExerciseData().get(i).getQuestionData().get(j).getSubQuestions().size();
                    linsQuestion.setQuestionNo(testData.getData().getExerciseData().get(i).getQuestionData().get(j).getQuestionNo());
                    List<UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean> listSubQuestions = new ArrayList<>();
                    if (Subsize > 0) {
                        for (int k = 0; k < Subsize; k++) {
                            UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean listSubQuestions1 = new UploadBean.ExerciseDataBean.QuestionDataBean.SubQuestionsBean();
                            // The uploaded sub-question index is the loop position, not a value
                            // read from the sub-question.
                            listSubQuestions1.setSubQuestionsIndex(k);
                            listSubQuestions1.setUserAnswerIndex(mListRecord.get(num).getUserAnswerIndex());
                            listSubQuestions1.setUserAnswerStatus(mListRecord.get(num).getUserAnswerStatus());
                            listSubQuestions1.setUserAnswerCheck(mListRecord.get(num).getUserAnswerCheck());
                            // Used time is stored in milliseconds and truncated to int.
                            listSubQuestions1.setUserUsedTime((int)mListRecord.get(num).getUserUsedTime());
                            listSubQuestions1.setTimeRequired(testData.getData().getExerciseData().get(i).getQuestionData().get(j).getSubQuestions().get(k).getTimeRequired());

                            listSubQuestions.add(listSubQuestions1);
                            num++;
                        }
                    }
                    linsQuestion.setSubQuestions(listSubQuestions);
                    listQuestion.add(linsQuestion);
                }

            linsExercise.setQuestionData(listQuestion);
            listExercise.add(linsExercise);
        }
        mUploadData.setExerciseData(listExercise);
    }

    /**
     * scrollDirection holds one of the SCROLL_ values below; lastSerialNo is the number of
     * questions before the current browse chunk; curQuestionNo is the offset, moved in steps of
     * QUESTIONS_BROWSE_COUNT.
     */
    private int scrollDirection,lastSerialNo=0;
    private int curQuestionNo;
    private static int SCROLL_NONE = 0;
    private static int SCROLL_LEFT = 1;
    private static int SCROLL_RIGHT = 2;

    private ProgressBar mProgress;
    /**
     * Page counts of browse chunks, in the order they were loaded going forward.
     */
    private List<Integer> listQuestionNo = new ArrayList<>();
    /**
     * 考查模式的viewpager中的列表
     */
    public class ListViewPagerBean {
        private int SubQuestionDataIdx;
        private int QuestionDataIdx;
        private int ExerciseDataIdx;
    }

}
