/*
 * Adapts a list to a RecyclerView using one item layout. Each holder is a CommonViewHolder
 * inflated from layoutResId, and binding hands the list item at that position to the subclass's
 * convert. The list is stored by reference, not copied.
 */
package com.cyleto.basic.maxsonic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {

    protected Context context;
    protected int layoutResId;
    protected List<T> dataList;
    protected LayoutInflater layoutInflater;

    public BaseRecyclerAdapter(Context context, int layoutResId, List<T> dataList) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommonViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because holders come from createCommonViewHolder; an override returning
        // another holder type would fail here.
        bindItem((CommonViewHolder) holder, position);
    }

    /**
     * 绑定ITEM视图
     */
    public void bindItem(CommonViewHolder commonViewHolder, int position) {
        convert(commonViewHolder, dataList.get(position), position);
    }


    /**
     * 填充ITEM视图
     */
    public abstract void convert(CommonViewHolder commonViewHolder, T item, int position);

    public CommonViewHolder createCommonViewHolder(ViewGroup parent, int viewType) {
        return CommonViewHolder.create(context, parent, layoutResId);
    }
}
