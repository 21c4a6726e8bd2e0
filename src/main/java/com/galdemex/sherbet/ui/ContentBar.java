package com.galdemex.sherbet.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.galdemex.sherbet.utils.Screen;

/**
 * Generic class for all heading and footer bars for state management
 * and orientation changes.
 */
@SuppressWarnings("unused")
public class ContentBar extends ViewGroup {
    /**
     * Starts at the current screen orientation, so a bar that is never sent setOrientation still
     * reports a real value.
     */
    protected int m_Orientation = 0;
    protected boolean m_Shrunk = false;
    protected boolean m_Animating = false;

    public ContentBar(Context context) {
        super(context);

        // set orientation to current
        m_Orientation = Screen.Orientation.currentOrientaton(context);
    }

    public void activate() {
        // callback for when the bar becomes the active bar
    }

    public void deactivate() {
        // callback for when the bar becomes the inactive bar
    }

    public int getOrientation() {
        return m_Orientation;
    }

    /**
     * Only a real change to a valid orientation is stored. The same value, or one
     * Screen.Orientation rejects, leaves the field as it is and skips onOrientationChanged.
     */
    public void setOrientation(int orientation) {
        if(m_Orientation != orientation) {
            if(Screen.Orientation.validOrientaton(orientation)) {
                m_Orientation = orientation;
                onOrientationChanged();
            }
        }
    }

    public void onOrientationChanged() {
        // callback for orientation changes
    }

    public boolean getShrunk() {
        return m_Shrunk;
    }

    /**
     * onShrunkChanged fires only when the flag actually flips. onShrunkFinished is never called
     * from here.
     */
    public void setShrunk(boolean shrunk) {
        if(m_Shrunk != shrunk) {
            m_Shrunk = shrunk;
            onShrunkChanged();
        }
    }

    public void onShrunkChanged() {
        // callback for shrunk changes
    }

    public void onShrunkFinished() {
        // callback for shrunk animation finished
    }

    public boolean isAnimating() {
        return m_Animating;
    }

    /**
     * Stores the flag only, and no callback runs.
     */
    public void setAnimating(boolean animating) {
        m_Animating = animating;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // get the width and height
        int contentWidth = r - l;
        int contentHeight = b - t;

        // custom layout
        doLayout(contentWidth, contentHeight);
    }

    /**
     * Uses the current size, so before the first layout pass both dimensions are 0.
     */
    protected void doLayout() {
        // do the layout, if we don't know dimensions
        doLayout(getWidth(), getHeight());
    }

    protected void doLayout(int contentWidth, int contentHeight) {
        // we'll want to do the custom layout on the doLayout(int, int) method
    }
}
