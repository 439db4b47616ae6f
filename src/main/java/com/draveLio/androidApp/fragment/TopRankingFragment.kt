/*
 * Shows a ranking list in a fragment, fetched over Retrofit by the ranking id kept in its
 * arguments. newInstance stores id, searchType and isAll in a Bundle. onViewCreated installs the
 * content and tag adapters, then picks one of two loaders by isAll. The plain loader fetches one
 * ranking and fills the content list once. The "all" loader fetches search data and, on its first
 * call, also fills the tag row, whose clicks call it again with the chosen tag id; both loaders'
 * callbacks write through viewBinding and the installed adapters.
 */
package com.draveLio.androidApp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.R
import com.draveLio.androidApp.databinding.FragmentTopRankingBinding
import com.draveLio.androidApp.model.TagItem
import com.draveLio.androidApp.model.TopRankingModel
import com.draveLio.androidApp.model.HotSearchModel
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopRankingFragment : Fragment() {
    private lateinit var viewBinding: FragmentTopRankingBinding

    companion object {
        /**
         * isAll defaults to false, which sends onViewCreated to loadData; the arguments Bundle is
         * the only place these values live, and each loader reads them back from it.
         */
        fun newInstance(id: Int, searchType: String, isAll: Boolean = false): TopRankingFragment {
            return TopRankingFragment().apply {
                arguments = Bundle().apply {
                    putInt("id", id)
                    putBoolean("isAll", isAll)
                    putString("searchType", searchType)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both loaders' callbacks read this binding, so it must be set before onViewCreated starts
        // a load.
        viewBinding = FragmentTopRankingBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adapters are set before loading because each callback takes them back from the
        // RecyclerViews and checks their type; without them a response would be dropped.
        viewBinding.rvContent.adapter = TopRankingAdapter()
        viewBinding.rvTags.adapter = TagAdapter()
        viewBinding.rvContent.setHasFixedSize(true)
        // A null arguments Bundle gives null here, which is not true, so that case also goes to
        // loadData.
        if (arguments?.getBoolean("isAll") != true) {
            loadData()
        } else {
            loadAllData()
        }
    }

    // An empty tagId means the first load, which also fills the tag list
    private fun loadAllData(tagId: String = "") {
        // A null Bundle gives 0, and getInt also returns 0 for an absent key.
        val id = arguments?.getInt("id") ?: 0
        // Example: id 5 with tag 12 sends rankingId=5, size=20, tagsId=12; the first load sends no
        // tagsId at all.
        val params = linkedMapOf<String, String>().apply {
            put("rankingId", id.toString())
            put("size", "20")
            if (tagId.isNotEmpty()) {
                put("tagsId", tagId)
            }
        }
        RetrofitManager.create(RetrofitApiService::class.java)
            .getSearchData(params)
            .enqueue(object : Callback<BaseResponse<HotSearchModel>> {
                override fun onResponse(
                    call: Call<BaseResponse<HotSearchModel>>,
                    response: Response<BaseResponse<HotSearchModel>>
                ) {
                    val data = response.body()?.data
                    if (data != null) {
                        val adapter = viewBinding.rvContent.adapter
                        if (adapter is TopRankingAdapter) {
                            val searchType = arguments?.getString("searchType") ?: ""
                            if (!data.movies.records.isNullOrEmpty()) {
                                // Passes true as the third argument, where loadData passes false
                                // for the same adapter.
                                adapter.setNewData(data.movies.records, searchType, true)
                                viewBinding.flNoData.visibility = View.GONE
                            } else {
                                // Clears the rows of a previous tag and shows the no-data view;
                                // a later tag with records hides it again.
                                adapter.setNewData(data.movies.records.orEmpty(), searchType, true)
                                viewBinding.flNoData.visibility = View.VISIBLE
                            }
                        }
                        val tagAdapter = viewBinding.rvTags.adapter
                        if (tagAdapter is TagAdapter) {
                            // Tags are only replaced on the first load, so a tag click keeps the
                            // tag row and its selection; marking the first tag matches
                            // mCurrentSelectedPosition starting at 0.
                            if (tagId.isEmpty()){
                                data.tags.firstOrNull()?.isSelect = true
                                tagAdapter.setNewData(data.tags)
                            }
                        }
                    }
                }

                // A failed request leaves the current rows, tags and no-data view as they were.
                override fun onFailure(call: Call<BaseResponse<HotSearchModel>>, t: Throwable) {
                }

            })
    }

    private fun loadData() {
        val id = arguments?.getInt("id") ?: 0
        RetrofitManager.create(RetrofitApiService::class.java)
            .getTopRankingData(id)
            .enqueue(object : Callback<BaseResponse<TopRankingModel>> {
                override fun onResponse(
                    call: Call<BaseResponse<TopRankingModel>>,
                    response: Response<BaseResponse<TopRankingModel>>
                ) {
                    val data = response.body()?.data
                    if (data != null) {
                        val adapter = viewBinding.rvContent.adapter
                        if (adapter is TopRankingAdapter) {
                            val searchType = arguments?.getString("searchType") ?: ""
                            // Unlike loadAllData, an empty result only shows the no-data view
                            // without clearing rows; onViewCreated calls this loader once, so the
                            // list is still empty then.
                            if (!data.movies.isNullOrEmpty()) {
                                adapter.setNewData(data.movies, searchType, false)
                            } else {
                                viewBinding.flNoData.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<TopRankingModel>>, t: Throwable) {
                }
            })
    }

    inner class TagAdapter : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {
        private val mData = mutableListOf<TagItem>()
        /**
         * Index of the tag marked selected, read on the next click to unmark it.
         */
        private var mCurrentSelectedPosition = 0

        fun setNewData(data: List<TagItem>) {
            mData.clear()
            mData.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            val inflate = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rv_hot_search_tag, parent, false)
            return TagViewHolder(inflate)
        }

        override fun getItemCount(): Int = mData.size

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            val item = mData[position]
            val view = holder.itemView
            if (view is TextView) {
                view.text = item.tagName
                view.isSelected = item.isSelect
            }
            holder.itemView.setOnClickListener {
                // The old tag is unmarked before the clicked one is toggled. Example: selected 0,
                // click 2 gives tag 0 off and tag 2 on. Clicking the selected tag again sets it
                // false, then toggles it back to true, so it stays selected and still reloads.
                mData[mCurrentSelectedPosition].isSelect = false
                item.isSelect = !item.isSelect
                // Stored so the next click knows which tag to unmark.
                mCurrentSelectedPosition = holder.layoutPosition
                notifyDataSetChanged()
                // A non-empty tag id makes loadAllData send tagsId and skip replacing the tags.
                loadAllData(item.tagId.toString())
            }
        }

        inner class TagViewHolder(view: View) : RecyclerView.ViewHolder(view)

    }
}
