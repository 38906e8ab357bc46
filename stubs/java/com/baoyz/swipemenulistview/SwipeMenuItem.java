// Stand-in for SwipeMenuListView's SwipeMenuItem: one entry of a row's swipe menu; its title size is
// in sp, its width in px.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    final Context context;
    Drawable background;
    int titleColor = Color.WHITE;
    int titleSize = 15;
    int width;
    String title;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
