/*
 * Shows how much recording space is used: a grey background bar, a gradient foreground bar whose
 * width is the used share of total space, and a text label after a gutter. create() must run
 * before measuring or layout, because onMeasure and doLayout use the child views it makes.
 * update() reads total and free space from SherbetData, sets the label and the fill factor, then
 * lays the view out again so the foreground width follows the new value.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class RecordingsSpaceView extends BasicView {

    public TextView m_SpaceTextView;
    public ImageView m_ProgressBgView;
    public ImageView m_ProgressFgView;
    /**
     * Used share of total space, computed by update() as (total - free) / total. It stays 0 until
     * update() runs.
     */
    float m_ProgressFactor;
    public int m_FontSize;
    public int m_FontStyle;
    public int m_TextColor;
    /**
     * Bar width, height and gutter are in units that go through Screen.ddpX before use in both
     * measuring and layout.
     */
    public int m_ProgressWidth;
    public int m_ProgressHeight;
    public int m_ProgressGutter;
    public int m_ProgressBgColor;
    public int[] m_ProgressFgColors;

    public RecordingsSpaceView(Context context) {
        super(context);

        m_SpaceTextView = null;
        m_ProgressBgView = null;
        m_ProgressFgView = null;

        m_ProgressFactor = 0.0f;

        m_FontSize = (Screen.isTablet() ? 16 : 14);
        m_FontStyle = Font.Style.Bold;

        m_TextColor = 0xff656565;

        m_ProgressBgColor = 0xff404040;
        m_ProgressFgColors = Utils.recordingGradientColors();

        m_ProgressWidth = (Screen.isTablet() ? 100 : 50);
        m_ProgressHeight = (Screen.isTablet() ? 8 : 8);
        m_ProgressGutter = (Screen.isTablet() ? 10 : 10);
    }

    public void create() {
        // The label is created first and the foreground bar last, so the foreground comes after
        // the background in child order and sits over it.
        m_SpaceTextView = Utils.createLabel(this, "", m_FontSize, m_TextColor, m_FontStyle);

        m_ProgressBgView = new ImageView(getContext());
        m_ProgressBgView.setImageDrawable(new ColorDrawable(m_ProgressBgColor));
        addView(m_ProgressBgView);

        m_ProgressFgView = new ImageView(getContext());
        m_ProgressFgView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, m_ProgressFgColors));
        addView(m_ProgressFgView);
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        // A 0 spec is UNSPECIFIED, so the label measures at its natural text size.
        m_SpaceTextView.measure(0, 0);

        int progHeight = Screen.ddpX(m_ProgressHeight);
        int progWidth = Screen.ddpX(m_ProgressWidth);
        int progGutter = Screen.ddpX(m_ProgressGutter);

        // Width is the bar, then the gutter, then the label. Height is whichever is taller, the
        // bar or the label.
        int measureWidth = progWidth + progGutter + m_SpaceTextView.getMeasuredWidth();
        int measureHeight = Math.max(progHeight, m_SpaceTextView.getMeasuredHeight());

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void doLayout(final int width, final int height) {
        int progHeight = Screen.ddpX(m_ProgressHeight);
        int progWidth = Screen.ddpX(m_ProgressWidth);
        int progGutter = Screen.ddpX(m_ProgressGutter);

        int x = 0, w = width;

        {
            // Centres the bar vertically in whatever height the parent gives.
            int progY = (height - progHeight) / 2;

            m_ProgressBgView.layout(x, progY, x + progWidth, progY + progHeight);

            // The fill width truncates toward zero. For example, a factor of 0.25 on a 100 px bar
            // gives a 25 px foreground, drawn from the same left edge as the background.
            int progFgWidth = (int) (m_ProgressFactor * progWidth);

            m_ProgressFgView.layout(x, progY, x + progFgWidth, progY + progHeight);
        }

        x += progWidth + progGutter;
        // The label gets the width left after the bar and gutter, clamped to 0 so a narrow view
        // never gives it a negative width.
        w = Math.max(w - progWidth - progGutter, 0);

        {
            int textHeight = m_SpaceTextView.getMeasuredHeight();
            int textY = (height - textHeight) / 2;

            m_SpaceTextView.layout(x, textY, x + w, textY + textHeight);
        }
    }

    public void update() {
        int total_space = SherbetData.getInstance().getRecordings().total_space();
        // Zero or negative totals show as "NO SPACE" instead of a formatted hour count. For
        // example, 36000 gives "10 HRS OF SPACE".
        String strTotalSpace = total_space > 0 ? String.format("%s OF SPACE", formatRecordingSpace(total_space)) : "NO SPACE";

        int free_space = SherbetData.getInstance().getRecordings().free_space();
        String strFreeSpace = free_space > 0 ? String.format("%s REMAIN", formatRecordingSpace(free_space)) : "NO REMAIN";

        String strSpace = String.format("%s / %s", strTotalSpace, strFreeSpace);

        // The whole string is lowercased, so the text reads, for example, "10 hrs of space / no
        // remain".
        m_SpaceTextView.setText(strSpace.toLowerCase());

        // The total > 0 guard avoids dividing by zero. For example, total 36000 and free 27000
        // gives a factor of 0.25.
        m_ProgressFactor = total_space > 0 ? ((float) total_space - free_space) / (float) total_space : 0.0f;

        doLayout();
    }

    /**
     * Treats space as seconds. Whole hours come first, then the leftover seconds in min are turned
     * into truncated tenths of an hour. For example, 5400 gives hours 1, min 1800 and frac 5, so
     * "1.5 HRS"; 3600 gives "1 HR"; 3000 gives "0.8 HRS"; 300 gives frac 0, so "0 HRS".
     */
    public static String formatRecordingSpace(int space) {
        int hours = (space / 3600);
        int min = (space - hours * 3600);
        int frac = (min * 10 / 3600);

        String strSpace = String.format("%d", hours);
        if (frac > 0) strSpace += String.format("%s%d", ".", frac);

        return strSpace + String.format(" %s", (hours == 1 && frac == 0) ? "HR" : "HRS");
    }
}
