/*
 * Exposes RectF's public left, top, right and bottom fields through getter and setter pairs, so a
 * property animation that finds properties by those method names can animate each edge on its own;
 * equals only defers to RectF.
 */
package com.zalrinor.android.powerinsight.chart;

import android.graphics.RectF;

// 供属性动画使用的RectF
//  将left、right，top、bottom和setter/getter对应起来，以供属性动画使用
public class AnimationRectF extends RectF {
    public float getLeft() {
        return left;
    }
    public void setLeft(float newLeft) { left = newLeft; }

    public float getRight() { return right; }
    public void setRight(float newRight) { right = newRight; }

    public float getTop() { return top; }
    public void setTop(float newTop) { top = newTop; }

    public float getBottom() { return bottom; }
    public void setBottom(float newBottom) { bottom = newBottom; }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
