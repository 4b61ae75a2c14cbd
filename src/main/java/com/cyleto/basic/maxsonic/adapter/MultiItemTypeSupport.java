/*
 * Lets an adapter choose a view type for each item and a layout for each type.
 */
package com.cyleto.basic.maxsonic.adapter;

public interface MultiItemTypeSupport<T>
{
    int getLayoutId(int viewType);

    int getViewTypeForItem(int position, T t);
}
