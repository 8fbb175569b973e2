/*
 * A slide bar for a tab indicator whose appearance comes from an inflated layout resource. The
 * view is inflated once in the constructor, and the width and height from its XML become the bar
 * size. When either is not a fixed positive size, the getters fall back to the tab's size and
 * write it into the view's own layout params. Scroll callbacks are ignored, so the bar view is not
 * changed as pages scroll, and gravity defaults to BOTTOM.
 */
package app.zenverio.com.ttcf.controls.ViewPagerIndicator_Library.view.indicator.slidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 以布局作为滚动Bar的类
 */
public class LayoutBar implements ScrollBar {

    protected Context context;
    protected View view;
    protected int layoutId;
    /**
     * 控件的宽度和高度（获取布局文件）,子类可以设置
     */
    protected int height, width;
    protected Gravity gravity;

    private ViewGroup.LayoutParams layoutParams;

    /**
     * 默认Bar的位置为底部
     *
     * @param context
     * @param layoutId
     */
    public LayoutBar(Context context, int layoutId) {
        this(context, layoutId, Gravity.BOTTOM);
    }


    /**
     * 可以通过代码指定Bar的位置状态
     *
     * @param context
     * @param layoutId
     * @param gravity
     */
    public LayoutBar(Context context, int layoutId, Gravity gravity) {
        this.context = context;
        this.layoutId = layoutId;
        // The throwaway LinearLayout parent, with attachToRoot false, makes the inflater build
        // layout params from the XML attributes without attaching the view. Inflating with a null
        // parent would leave getLayoutParams returning null.
        view = LayoutInflater.from(context).inflate(layoutId, new LinearLayout(context), false);
        layoutParams = view.getLayoutParams();
        height = view.getLayoutParams().height;
        width = view.getLayoutParams().width;
        this.gravity = gravity;

    }

    @Override
    public View getSlideView() {
        return view;
    }


    @Override
    public int getHeight(int tabHeight) {
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so both take this branch. For a wrap_content
        // bar with tabHeight 48, the method returns 48 and sets the view's params height to 48.
        // The height field stays -2, so every call follows the latest tab height.
        if (height <= 0) {//如果控件设置为填充或者居中，就不能获取实际高度，则将Tab的高度赋初值
            layoutParams.height = tabHeight;
            return tabHeight;
        }

        return height;
    }

    @Override
    public int getWidth(int tabWidth) {
        if (width <= 0) {//如果控件设置为填充或者居中，就不能获取实际宽度，则将Tab的宽度赋初值
            layoutParams.width = tabWidth;
            return tabWidth;
        }
        return width;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public Gravity getGravity() {
        return gravity;
    }
}
