/*
 * Builds one Retrofit client for the quiz server and exposes its typed endpoints through a static
 * service. init() must run before call(), because call() returns the static field as it stands and
 * gives null until init() has set it. Each Service method maps to one path under BASE_URL. POST
 * methods send a Gson JsonObject as the JSON body, and GET methods pass their arguments as query
 * parameters. Gson converts each answer into the bean class named in the Call type, and a returned
 * Call does nothing until the caller executes or enqueues it.
 */
package com.dravoro.app.dreye.quiz.api;

import com.dravoro.app.dreye.quiz.api.bean.BaseResp;
import com.dravoro.app.dreye.quiz.api.bean.BestUserResp;
import com.dravoro.app.dreye.quiz.api.bean.DreyeRegisterResp;
import com.dravoro.app.dreye.quiz.api.bean.HotWordResp;
import com.dravoro.app.dreye.quiz.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.api.bean.ProductResp;
import com.dravoro.app.dreye.quiz.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.api.bean.SpeechScoreResp;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.dravoro.app.dreye.quiz.api.bean.UnbindResp;
import com.dravoro.app.dreye.quiz.api.bean.UserDegreeResp;
import com.dravoro.app.dreye.quiz.api.bean.UserStatistics;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The quiz server's API: init() builds the Retrofit client once, call() hands out its service.
 */
public class Api {
    private static final String BASE_URL = "http://quiz.example/";
    /**
     * Set by init() and shared by every caller; calling init() again replaces it with a new
     * client.
     */
    private static Service mService;

    public static void init() {
        mService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static Service call() {
        return mService;
    }

    public interface Service {
        /**
         * The login and unbind endpoints each have a twin under the beta/ prefix that takes the
         * same body and returns the same answer type.
         */
        @POST("api/user/login")
        Call<LoginResp> UserLogin(@Body JsonObject body);

        @POST("beta/api/user/login")
        Call<LoginResp> UserLoginBeta(@Body JsonObject body);

        @POST("api/user/unbind")
        Call<UnbindResp> UserUnbind(@Body JsonObject body);

        @POST("beta/api/user/unbind")
        Call<UnbindResp> UserUnbindBeta(@Body JsonObject body);

        @POST("api/user/register")
        Call<DreyeRegisterResp> UserRegister(@Body JsonObject body);

        @POST("api/user/questions")
        Call<BaseResp> OperateUserQuestions(@Body JsonObject body);

        @POST("api/test/upload")
        Call<BaseResp> UploadTestResult(@Body JsonObject body);

        /**
         * GetRelatedTest, getTestData and getTestBankData all answer with the same TestBean tree,
         * so one reader can handle each of them.
         */
        @POST("api/test/related")
        Call<TestBean> GetRelatedTest(@Body JsonObject body);

        @POST("api/speech/score")
        Call<SpeechScoreResp> getSpeechScore(@Body JsonObject body);

        /**
         * The argument becomes a query parameter, e.g. getHotWord(5) requests
         * api/word/hot?count=5.
         */
        @GET("api/word/hot")
        Call<HotWordResp> getHotWord(@Query("count") int count);

        @GET("api/user/degree")
        Call<UserDegreeResp> getUserDegree(@Query("userId") String userId);

        @GET("api/user/best")
        Call<BestUserResp> getBestUser();

        @GET("api/speech/data")
        Call<SpeechBean> getSpeechData(@Query("userId") String userId);

        @GET("api/user/product")
        Call<ProductResp> getUserProduct(@Query("userId") String userId);

        @GET("api/user/statistics")
        Call<UserStatistics> getUserStatistics(@Query("userId") String userId);

        @GET("api/test/data")
        Call<TestBean> getTestData(@Query("userId") String userId, @Query("type") int type, @Query("count") int count);

        /**
         * offset is a String while the other paging values are ints; Retrofit leaves out a query
         * parameter whose value is null, but an int is always sent.
         */
        @GET("api/test/bank")
        Call<TestBean> getTestBankData(@Query("userId") String userId, @Query("type") int type, @Query("item") int item,
                                       @Query("sort") int sort, @Query("offset") String offset, @Query("line") int line);
    }
}
