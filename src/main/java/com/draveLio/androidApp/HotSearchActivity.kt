/*
 * Shows a tabbed set of ranking lists. onCreate inflates the layout, puts a LoadingStateHelper
 * over the pager, starts one ranking request and wires the toolbar buttons. The request callback
 * either shows an error through the helper or calls handleRequestResult. That method reveals the
 * pager and builds one TopRankingFragment page and one tab title for each ranking entry. An
 * optional rankingId extra picks the first page, and the search button returns RESULT_OK with
 * isOpenSearch set so the caller can react.
 */
package com.draveLio.androidApp

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.draveLio.androidApp.databinding.ActivityHotSearchBinding
import com.draveLio.androidApp.fragment.TopRankingFragment
import com.draveLio.androidApp.model.TopRankingModel
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.LoadingStateHelper
import com.draveLio.androidApp.util.ShareUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotSearchActivity : MobClickAgentBaseActivity() {
    private lateinit var viewBinding: ActivityHotSearchBinding
    private lateinit var loadingStateHelper: LoadingStateHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityHotSearchBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        // initView runs before initData so loadingStateHelper, a lateinit field, is assigned
        // before any callback of the request can touch it.
        initView()
        initData()
        initEvent()
    }
    private fun initView() {
        loadingStateHelper = LoadingStateHelper(
            this,
            contentView = viewBinding.viewPager,
            loadingText = viewBinding.loadingTextOfViewPager
        )
    }
    private fun initData() {
        // The request is enqueued asynchronously, so the screen stays in its loading state until
        // onResponse or onFailure runs.
        RetrofitManager.create(RetrofitApiService::class.java).getTopRankingData(0)
            .enqueue(object : Callback<BaseResponse<TopRankingModel>?> {
                override fun onResponse(call: Call<BaseResponse<TopRankingModel>?>, response: Response<BaseResponse<TopRankingModel>?>) {
                    // A null body or null data is shown as an error, like a transport failure.
                    val topRankingModel: TopRankingModel? = response.body()?.data
                    if (topRankingModel != null) {
                        handleRequestResult(topRankingModel)
                    } else {
                        loadingStateHelper.showError()
                    }
                }
                override fun onFailure(call: Call<BaseResponse<TopRankingModel>?>, t: Throwable) {
                    loadingStateHelper.showError()
                }
            })

    }
    private fun handleRequestResult(data:TopRankingModel){
        loadingStateHelper.showContent()
        // Keeps every page alive off screen, so 4 rankings give a limit of 4; coerceAtLeast(1)
        // matters because ViewPager2 rejects a limit of 0 when the list is empty.
        viewBinding.viewPager.offscreenPageLimit = data.ranking.size.coerceAtLeast(1)
        viewBinding.viewPager.adapter = object :FragmentStateAdapter(supportFragmentManager,lifecycle){
            override fun getItemCount(): Int  = data.ranking.size

            // Each page gets the entry id, a type chosen from the name (any name containing 短剧
            // gets 短剧, all others 影视) and true.
            override fun createFragment(position: Int): Fragment = TopRankingFragment.newInstance(data.ranking[position].id,
                if (data.ranking[position].name.contains("短剧")) "短剧" else "影视",true)
        }

        // 用TabLayoutMediator连接TabLayout和ViewPager2
        TabLayoutMediator(viewBinding.viewTab, viewBinding.viewPager) { tab, position ->
            tab.text = data.ranking[position].name
        }.attach()
        // The extra defaults to -1, so only a caller-supplied id of 0 or more moves the pager;
        // passing false jumps there without the scroll animation.
        val rankingId = intent.getIntExtra("rankingId", -1)
        if(rankingId > -1){
            val position = data.ranking.indexOfFirst { it.id == rankingId }
            viewBinding.viewPager.setCurrentItem(position ,false)
        }
    }
    private fun initEvent() {
        viewBinding.ivBack.setOnClickListener {
            finish()
        }
        viewBinding.ivShare.setOnClickListener {
            // mPageId is filled by the base class in onResume, so here it carries "hotlist".
            UmengManger.clickEvent(it.context, "share", mPageId)
            ShareUtil.getInstance().showShareBoard(this)
        }
        viewBinding.ivSearch.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("isOpenSearch", true)
            // Instead of opening search itself, this hands the request back to the launching
            // screen through the result intent and closes.
            setResult(RESULT_OK,resultIntent)
            finish()
        }
    }
    override fun registerPageId(): String {
        return "hotlist"
    }
}
