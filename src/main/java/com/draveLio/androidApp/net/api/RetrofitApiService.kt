/*
 * Declares the Retrofit endpoints for ranking, search, popup and banner data, each relative to the
 * base URL that RetrofitManager sets. Every method returns an unexecuted Call whose body Gson
 * parses into BaseResponse around the model. Only getTopRankingData puts a value in the path, and
 * getSearchData sends each map entry as a query parameter.
 */
package com.draveLio.androidApp.net.api

import com.draveLio.androidApp.model.BannerModel
import com.draveLio.androidApp.model.HotSearchModel
import com.draveLio.androidApp.model.IndexPopModel
import com.draveLio.androidApp.model.TopRankingModel
import com.draveLio.androidApp.net.response.BaseResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface RetrofitApiService {

    /**
     * 首页排行榜电影数据
     * @param id 排行榜id 
     */
    @GET("xk-app/overt/index-data/{rankingId}")
    fun getTopRankingData(@Path("rankingId") id: Int): Call<BaseResponse<TopRankingModel>>
    
    /**
     * 获取热门搜索数据
     */
    @GET("xk-app/overt/index-search")
    fun getSearchData(@QueryMap params: Map<String, String>): Call<BaseResponse<HotSearchModel>>
    
    /**
     * 获取弹窗内容
     */
    @GET("xk-app/overt/popup")
    fun getIndexPopData(): Call<BaseResponse<IndexPopModel>>
    
    /**
     * 获取首页Banner数据
     */
    @GET("xk-app/overt/banner")
    fun getBannerData(): Call<BaseResponse<BannerModel>>
}
