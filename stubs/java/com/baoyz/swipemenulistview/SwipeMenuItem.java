// Stand-in for SwipeMenuListView's SwipeMenuItem: one entry of a row's swipe
// menu. a(Drawable) = background, b(int) = title colour, a(int) = title size (sp), c(int) = width (px),
// a(String) = title.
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

    public void a(Drawable background) {
        this.background = background;
    }

    public void b(int titleColor) {
        this.titleColor = titleColor;
    }

    public void a(int titleSize) {
        this.titleSize = titleSize;
    }

    public void c(int width) {
        this.width = width;
    }

    public void a(String title) {
        this.title = title;
    }
}
