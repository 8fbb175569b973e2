package app.zenverio.com.ttcf.controls.ViewPagerIndicator_Library.view.indicator.slidebar;

import android.view.View;

/**
 * ScrollBar的接口类
 */
public interface ScrollBar {

    /**
     * 滚动关联方式
     */
    enum Gravity {
        /**
         * 滚动关联 顶部方式
         */
        TOP,
        /**
         * 滚动关联 顶部方式并浮于Tab之上
         */
        TOP_FLOAT,
        /**
         * 滚动关联 底部方式
         */
        BOTTOM,
        /**
         * 滚动关联 底部方式并浮于Tab之上
         */
        BOTTOM_FLOAT,
        /**
         * 滚动关联 居中方式
         */
        CENTENT,
        /**
         * 滚动关联 居中方式并作为背景
         */
        CENTENT_BACKGROUND
    }

    /**
     * @return 装载ScrollBar的容器布局
     */
    View getSlideView();

    /**
     * ScrollBar的高度
     *
     * @param tabHeight Tab的高度
     * @return ScrollBar的高度
     */
    int getHeight(int tabHeight);

    /**
     * ScrollBar的宽度
     *
     * @param tabWidth Tab的宽度
     * @return ScrollBar的宽度
     */
    int getWidth(int tabWidth);

    /**
     * Receives scroll progress for the bar to follow. Implementations may ignore it.
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    /**
     * 滚动关联方式
     */
    Gravity getGravity();

}
