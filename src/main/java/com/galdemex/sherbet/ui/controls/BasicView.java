package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Base of the app's hand-laid views: Android's layout pass hands on to doLayout, which each
 * subclass overrides to place its children.
 */
public class BasicView extends ViewGroup {
    public BasicView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        doLayout(r - l, b - t);
    }

    protected void doLayout() {
        doLayout(getWidth(), getHeight());
    }

    protected void doLayout(int width, int height) {
        // callback for placing the children
    }
}
