/*
 * Keeps one TextView child per page of the attached ViewPager and restyles them when the page or a
 * style setting changes; onDraw paints the underline beneath the child at the pager's current
 * index. setViewPager must run before notifyDataSetChanged, which reads the pager's adapter. The
 * strip does not watch the adapter, so notifyDataSetChanged has to be called again when its pages
 * change.
 */
package com.mt.framework.view.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip of a ViewPager: one title per page, the selected one in its own colour and size with
 * an underline; tapping a title shows its page.
 */
public class PagerTab extends LinearLayout {

    private ViewPager mPager;
    private final Paint mUnderlinePaint = new Paint();
    private final int mUnderlineHeight;
    private int mTextColor = Color.GRAY;
    private int mTextSize;
    private int mSelectTextColor = Color.BLACK;
    private int mSelectTextSize;

    public PagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout skips onDraw by default; clearing this flag lets the underline be
        // painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes come from dp: at density 3 the underline is 9 px and the text 45 px.
        mUnderlineHeight = (int) (3 * density);
        mTextSize = (int) (15 * density);
        // The selected size starts equal to the normal one, so only colour marks the selection
        // until setTabSelectTextSize.
        mSelectTextSize = mTextSize;
        mUnderlinePaint.setColor(Color.BLACK);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Restyling on selection keeps tabs and underline in step whether the page changes by
        // swipe, tap or code.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
    }

    /**
     * Builds one tab per page of the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Old tabs are dropped so the child count always equals the adapter's page count; a null
        // adapter leaves no tabs.
        removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> mPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the strip's width equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateTabs();
    }

    public void setUnderlineColor(int color) {
        mUnderlinePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabs();
    }

    /**
     * Size in pixels.
     */
    public void setTextSize(int size) {
        mTextSize = size;
        updateTabs();
    }

    public void setTabSelectTextColor(int color) {
        mSelectTextColor = color;
        updateTabs();
    }

    /**
     * Size in pixels.
     */
    public void setTabSelectTextSize(int size) {
        mSelectTextSize = size;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == mPager.getCurrentItem();
            tab.setSelected(selected);
            tab.setTextColor(selected ? mSelectTextColor : mTextColor);
            // Sizes are already in pixels; the plain setTextSize would take them as sp and scale
            // them again.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? mSelectTextSize : mTextSize);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt gives null when the current index has no tab, for example before
        // notifyDataSetChanged, and then no underline is drawn.
        View tab = mPager == null ? null : getChildAt(mPager.getCurrentItem());
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - mUnderlineHeight, tab.getRight(), getHeight(), mUnderlinePaint);
        }
    }
}
