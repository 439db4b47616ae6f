/*
 * Adapts a list of BannerItem values to a banner carousel, one full-size image page per item.
 * onCreateHolder builds each page's ImageView in code with no layout file, and onBindView later
 * loads that item's image URL into it through Glide, so the holder carries nothing but the view.
 */
package com.draveLio.androidApp.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youth.banner.adapter.BannerAdapter;
import com.draveLio.androidApp.R;
import com.draveLio.androidApp.model.BannerItem;

import java.util.List;

public class MyBannerAdapter extends BannerAdapter<BannerItem, RecyclerView.ViewHolder> {

    public MyBannerAdapter(List<BannerItem> data) {
        super(data);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract; onBindView
        // relies on itemView being this ImageView when it casts it back.
        return new RecyclerView.ViewHolder(imageView) {};
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, BannerItem data, int position, int size) {
        ImageView imageView = (ImageView) holder.itemView;
        Glide.with(imageView)
            .load(data.getImageUrl())
            .centerCrop()
            .placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_error)
            .into(imageView);
    }
}
