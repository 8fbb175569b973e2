// Stand-in for the pull-to-refresh library's PullToRefreshScrollView. The inner ScrollView has the
// app's id "scrollview" (the id the library's own resources merge into), and children given in
// XML go into it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scroll = new ScrollView(context, attrs);
        scroll.setId(context.getResources().getIdentifier("scrollview", "id", context.getPackageName()));
        return scroll;
    }
}
