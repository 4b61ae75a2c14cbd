/*
 * Draws a bitmap divider after each visible child of a RecyclerView laid out vertically or
 * horizontally, and reserves room for it. getItemOffsets adds the divider's height below each
 * item, or its width to the right of it. onDraw paints the divider into that gap. The orientation
 * must be one of the two LinearLayoutManager values, and it selects both the offset and the
 * drawing path.
 */
package com.cyleto.basic.maxsonic.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyleto.basic.maxsonic.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

    private Drawable divider;

    private int orientation;

    public DividerItemDecoration(Context context, int orientation)
    {
        // The decoded bitmap's intrinsic size sets both the reserved gap and the painted strip.
        divider = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.mipmap.dividing_line));
        setOrientation(orientation);
    }

    public void setOrientation(int orientation)
    {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
        {
            // Any other value, for example 2, is rejected, so the orientation is always one of the
            // two valid values.
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            drawVertical(c, parent);
        } else
        {
            drawHorizontal(c, parent);
        }

    }


    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            // Only the bottom inset is set, so with a 2 px divider each item gets 2 px below it
            // and none above.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else
        {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }


    public void drawVertical(Canvas c, RecyclerView parent)
    {
        final int left = parent.getPaddingLeft();
        // The strip spans the content width between the paddings, for example from 20 to 1060 for
        // a list 1080 px wide with 20 px padding on each side.
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts right after the child's bottom margin, so it fills the reserved gap. A child
            // ending at 300 with an 8 px margin and a 2 px divider gets top 308 and bottom 310.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }


    }


    public void drawHorizontal(Canvas c, RecyclerView parent)
    {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors the vertical case along x: the strip starts after the child's right margin
            // and spans the padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }


}
