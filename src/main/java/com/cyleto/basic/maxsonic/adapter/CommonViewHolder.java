/*
 * Wraps one inflated item view and caches its child views by id, so a repeated lookup of the same
 * id calls findViewById only once. The setters return the holder so calls can be chained.
 */
package com.cyleto.basic.maxsonic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder {

    private View itemView;
    private SparseArray<View> views;
    private Context context;

    public CommonViewHolder(Context context, View itemView, ViewGroup group) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        this.views = new SparseArray<View>();
    }

    /**
     * 创建一个ViewHolder
     */
    public static CommonViewHolder create(Context context, ViewGroup parent, int layoutResId) {
        // Inflates with attachToRoot false, so the parent supplies the layout params while
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new CommonViewHolder(context, itemView, parent);
    }

    /**
     * 设置监听
     */
    public CommonViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = findView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    public CommonViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        View view = findView(viewId);
        view.setOnLongClickListener(listener);
        return this;
    }

    /**
     * 设置textView的文字内容
     */
    public CommonViewHolder setText(int id, String text) {
        // An id that is not a TextView fails with a ClassCastException at this assignment, and an
        // id with no matching child fails at setText.
        TextView textView = findView(id);
        textView.setText(text);
        return this;
    }

    /**
     * 获取id对应的View
     */
    public <T extends View> T findView(int id) {
        View childView = views.get(id);
        if (childView == null) {
            // An id with no matching child stores null, and get returns null for it as well, so
            // the search repeats on every later call.
            childView = itemView.findViewById(id);
            views.put(id, childView);
        }
        return (T) childView;
    }

}
