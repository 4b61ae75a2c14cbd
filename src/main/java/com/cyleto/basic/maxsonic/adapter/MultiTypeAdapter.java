/*
 * Extends the single-layout adapter so that each position can use its own layout. getItemViewType
 * asks the type support for the item's view type, and holder creation maps that type to a layout
 * id. The -1 passed as layout id is never inflated, because createCommonViewHolder is overridden.
 */
package com.cyleto.basic.maxsonic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public abstract class MultiTypeAdapter<T> extends BaseRecyclerAdapter {

    protected MultiItemTypeSupport<T> typeSupport;
    public MultiTypeAdapter(Context context, List<T> list, MultiItemTypeSupport<T> typeSupport) {
        super(context, -1, list);
        this.typeSupport = typeSupport;
    }

    @Override
    public int getItemViewType(int position) {
        return typeSupport.getViewTypeForItem(position, (T) dataList.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommonViewHolder(parent, viewType);
    }

    @Override
    public CommonViewHolder createCommonViewHolder(ViewGroup parent, int viewType) {
        // the type support maps the view type to a layout resource
        int layoutResId = typeSupport.getLayoutId(viewType);
        return CommonViewHolder.create(context, parent, layoutResId);
    }
}
