/*
 * Shows one TextView per adapter page in a horizontal LinearLayout inside the scrolling row, and
 * follows the ViewPager through a page-change listener. onPageScrolled stores the position and
 * fraction that dispatchDraw uses to slide the bar between two tabs; onPageSelected recolours the
 * tabs and scrolls the row so the chosen one is centred. The style setters update a field and
 * restyle the existing tabs, but setShouldExpand rebuilds them. setViewPager needs a pager that
 * already has its adapter, because it reads the page count and titles at once.
 */
package app.zenverio.com.ttcf.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenverio.com.ttcf.R;

/**
 * Row of tab titles over a ViewPager. Titles come from the adapter's getPageTitle; the selected
 * tab has its own text colour and a bar under it that follows the pager while it scrolls.
 */
public class MyPagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Holds the tabs in adapter order, so a child index is always the page index.
     */
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * currentPosition and currentOffset track the scroll for drawing the bar; selectedPosition
     * changes only when a page is selected, and it alone decides the text colours.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;
    private int selectedPosition = 0;

    /**
     * indicatorHeight and textSize are pixel values, converted from dp in the constructor.
     */
    private int indicatorHeight;
    private int tabBackground = 0;
    private boolean shouldExpand = false;
    private int selectedTextColor;
    private int textColor;
    private int textSize;

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport lets the tab row stretch to the strip's full width, which the equal
        // weights of shouldExpand need.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        // At density 2 the bar is 4px tall and the text 28px; updateTabStyles applies textSize
        // with COMPLEX_UNIT_PX, so it is not scaled a second time.
        indicatorHeight = (int) (2 * density);
        textSize = (int) (14 * density);
        textColor = getResources().getColor(R.color.ttblack);
        selectedTextColor = getResources().getColor(R.color.ttorange);
        // The bar starts in the selected text colour; setIndicatorColorResource changes it on its
        // own.
        indicatorPaint.setColor(selectedTextColor);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                updateTabStyles();
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    // Centres the tab in the strip: a tab at left 300 and 100 wide, in a 400 wide
                    // strip, scrolls to 300 - (400 - 100) / 2 = 150.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Seeds both positions from the pager so the bar and colours match its current page before
        // any scroll event arrives.
        selectedPosition = currentPosition = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Drops the old tabs so the row mirrors the adapter's current count and titles.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, 0, pad, 0);
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With shouldExpand, width 0 and weight 1 split the row evenly; otherwise each tab is
            // as wide as its title plus 12dp padding on each side.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // 0 means no background resource was set, and the tabs keep their default background.
            if (tabBackground != 0) {
                tab.setBackgroundResource(tabBackground);
            }
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children are drawn, so the bar lies over the tabs; the child is null when
        // there are no tabs yet.
        View current = tabsContainer.getChildAt(currentPosition);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moves both edges toward the next tab by the scroll fraction: from a tab at 0-100 to one
        // at 100-250, offset 0.5 draws the bar from 50 to 175. Offset 0, or no next tab, leaves it
        // under the current tab.
        if (currentOffset > 0f && next != null) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        int h = getHeight();
        // The bar sits on the strip's bottom edge, indicatorHeight pixels tall.
        canvas.drawRect(left, h - indicatorHeight, right, h, indicatorPaint);
    }

    public void setTabBackground(int resId) {
        tabBackground = resId;
        updateTabStyles();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Before setViewPager there are no tabs to rebuild; the flag takes effect when they are
        // first built.
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Text colours of the selected tab and of the others.
     */
    public void setTabTextColorSelect(int selected, int normal) {
        selectedTextColor = selected;
        textColor = normal;
        updateTabStyles();
    }

    /**
     * Changes only the bar; the tab text colours stay as they are.
     */
    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    /**
     * Text colour of the tabs that are not selected.
     */
    public void setTextColorResource(int resId) {
        textColor = getResources().getColor(resId);
        updateTabStyles();
    }

    /**
     * Pixels, not sp, matching how updateTabStyles applies it.
     */
    public void setTextSize(int px) {
        textSize = px;
        updateTabStyles();
    }
}
