/*
 * Builds a scrollable row of tabs, one per ViewPager page, with a coloured line under the current
 * one. setViewPager clears the strip, registers a PageListener and builds one clickable tab per
 * adapter page, using the adapter's page titles. While the pager moves, PageListener passes the
 * position and fraction to TabStrip.setSelection, which moves the indicator, and to scrollToTab,
 * which scrolls the row. setCustomTabView and setDistributeEvenly are read only while tabs are
 * built, so they must be called before setViewPager. The colorizer is read at each draw and can be
 * set at any time.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs, one per page of a {@link ViewPager}, with an indicator line under the current
 * page. Its only child (getChildAt(0)) is the LinearLayout strip that holds the tab views, in page
 * order. Clicking a tab shows its page; the indicator follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for each tab.
     */
    public interface TabColorizer {
        /**
         * Called during drawing with the selected tab's position, and with the next tab's position
         * once a swipe is past halfway.
         */
        int getIndicatorColor(int position);
    }

    /**
     * Indicator colour used when no colorizer is set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int INDICATOR_THICKNESS_DP = 3;

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs are narrower, which the equal
        // weights of setDistributeEvenly rely on.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Layout inflated for each tab; the page title goes into its TextView (the root, or the first
     * one inside it).
     */
    public void setCustomTabView(int layoutResId) {
        // 0, the default, makes each tab a plain centred TextView.
        tabViewLayoutId = layoutResId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // When true, each tab gets width 0 and weight 1, so the tabs share the row equally.
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        // Redraws at once so the new colours appear without waiting for a page change.
        tabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from then on.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the strip stays empty, and onDraw draws no indicator because the
        // strip has no child.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // May be null when the layout holds no TextView; the tab is then added without a
                // title.
                titleView = findTextView(tabView);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                tabView = titleView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tabView.setLayoutParams(lp);
            }
            // Each click listener keeps its own page number rather than the changing loop
            // variable.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Puts the indicator under the pager's current page; the row is not scrolled here.
        tabStrip.setSelection(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Depth-first search in child order: the view itself, then each child's subtree, returning the
     * first TextView found.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        // A position with no tab, such as a page added after the tabs were built, leaves the
        // scroll unchanged.
        if (tab == null) {
            return;
        }
        // x is the point between this tab and the next that matches the swipe. For example, a tab
        // at left 300 that is 100 wide, with offset 0.5, gives x = 350.
        int x = tab.getLeft() + Math.round(offset * tab.getWidth());
        // Puts that point (view width − tab width) / 2 from the left edge, which centres the tab
        // when the offset is 0. With a 400-wide view, x = 350 scrolls to 200, and the scroll never
        // goes below 0.
        scrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    /** Moves the indicator and the scroll position with the pager. */
    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 on the way from position to position + 1.
            tabStrip.setSelection(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Snaps to the selected page with no offset, which also covers jumps made by
            // setCurrentItem.
            tabStrip.setSelection(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** The strip of tab views; draws the indicator under the selected tab. */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // Converts 3 dp to pixels, truncating the result; at a density of 2.625 this gives 7
            // px.
            indicatorThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    INDICATOR_THICKNESS_DP, context.getResources().getDisplayMetrics());
        }

        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        private int colorAt(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A selected position with no tab, such as an empty strip, draws no indicator.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorAt(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Between two pages the line slides from one tab to the next.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                // The colour switches to the next tab's at halfway instead of blending.
                if (selectionOffset >= 0.5f) {
                    color = colorAt(selectedPosition + 1);
                }
            }
            indicatorPaint.setColor(color);
            // The bar lies along the bottom edge of the strip and is indicatorThickness pixels
            // tall.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
