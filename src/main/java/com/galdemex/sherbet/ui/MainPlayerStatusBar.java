/*
 * Shows the player's status word, program title, channel and time in a bar, and arranges them by
 * device type, orientation, shrunk state and resumed state. Player callbacks go through
 * PlayerControlListener, which posts each handling to the UI thread with Utils.runOnUiThread. The
 * update methods there re-measure a child only when its text changes and then request a layout, so
 * doLayout always works from current natural sizes. m_LiveTVStatus is reset to Unknown by most
 * player events and recomputed on position ticks. When the content changes, the outgoing item's
 * resume position is saved first.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.BarkerChannel;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Resumes;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.guide.ChannelScheduleContentPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

/**
 * Relies on inherited state it does not declare: m_ContentSource, m_Shrunk, m_Orientation,
 * m_SherbetPlayerListener and isPlayingBarker().
 */
public class MainPlayerStatusBar extends MainPlayerBar {
    public static final int ContentHeightPhone = 42;
    public static final int ContentHeightTablet = 52;
    /**
     * Returns a height in design units that onMeasure converts with Screen.ddpY, so the bar keeps
     * one fixed height per device class.
     */
    public static int ContentHeight() {
        return Screen.isTablet() ? ContentHeightTablet : ContentHeightPhone;
    }
    
    public static final int TextSizePhone = 16;
    public static final int TextSizeTablet = 17;
    /**
     * The gutters are in design units and are scaled by Screen.ddpX or ddpY in doLayout before
     * use.
     */
    public static final int OuterGutterX = 15;
    public static final int OuterGutterY = 5;
    public static final int InnerGutterX = 10;
    public static final int BackgroundColor = 0xff000000;
    
    /**
     * Unknown means not computed since the last player event, so the next updateLiveTVStatus that
     * finds On or Off sees a change and refreshes the status text.
     */
    protected static class LiveTVStatus {
        public static final int Unknown = -1;
        public static final int Off = 0;
        public static final int On = 1;
    }
    
    public TextButtonControl m_ProgramStatusButton;
    public TextButtonControl m_ProgramTitleButton;
    public TextButtonControl m_ProgramChannelButton;
    public TextView m_ProgramTimeLabel;
    protected ContentRequest m_ChannelScheduleRequest;
    protected int m_LiveTVStatus;
    protected boolean m_Resumed;
    /**
     * Holds the player status captured when m_Resumed turned true, and 0 otherwise, so setResumed
     * can restart playback on a phone when resumed ends.
     */
    protected int m_ResumedPlayStatus;
    
    /**
     * The children are created with empty text before updatePlayingTimeVisibiliy runs, because
     * that method calls setVisibility on m_ProgramTimeLabel.
     */
    public MainPlayerStatusBar(Context context) {
        super(context);
        m_ProgramTimeLabel = null;
        m_ChannelScheduleRequest = null;
        m_LiveTVStatus = LiveTVStatus.Unknown;
        m_Resumed = false;
        m_ResumedPlayStatus = 0;
        
        setBackgroundColor(BackgroundColor);
        
        int bigTextSize = Screen.isTablet() ? TextSizeTablet : TextSizePhone;
        // The text colors step from bright to dim: status, then title, then channel, then time.
        m_ProgramStatusButton = new TextButtonControl(this, "", bigTextSize, 0xffdfdfdf, Font.Style.Black);
        m_ProgramTitleButton = new TextButtonControl(this, "", bigTextSize, 0xffa0a0a0, Font.Style.Black);
        m_ProgramTitleButton.setOnClickListener(onClickProgramTitle);
        m_ProgramChannelButton = new TextButtonControl(this, "", bigTextSize, 0xff8c8c8c, Font.Style.Medium);
        m_ProgramChannelButton.setOnClickListener(onClickProgramChannel);
        m_ProgramTimeLabel = Utils.createLabel(this, "", bigTextSize, 0xff666666, Font.Style.Medium);
        updatePlayingTimeVisibiliy();

        m_SherbetPlayerListener = new PlayerControlListener();
    }
    
    /**
     * A spec of 0 means UNSPECIFIED, so each child reports its natural text size, which doLayout
     * compares against the space it has. The bar reports width 0 and a fixed height, ignoring both
     * specs; on a tablet that height is ddpY(52).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        m_ProgramStatusButton.measure(0, 0);
        m_ProgramTitleButton.measure(0, 0);
        m_ProgramChannelButton.measure(0, 0);
        m_ProgramTimeLabel.measure(0, 0);
        
        int w = 0;
        int h = Screen.ddpY(ContentHeight());
        setMeasuredDimension(w, h);
    }
    
    @Override
    protected void doLayout(int width, int height) {
        int innerWidth = width;
        int innerHeight = height;

        int outerGutterX = Screen.ddpX(OuterGutterX);
        int outerGutterY = Screen.ddpY(OuterGutterY);
        int innerGutterX = Screen.ddpX(InnerGutterX);
        
        // The usable area is inset by the outer gutters on every side, and the inner gutter is
        // also taken off both horizontal ends below.
        int availableTop = outerGutterY;
        int availableLeft = outerGutterX;
        int availableWidth = innerWidth - outerGutterX * 2;
        int availableHeight = innerHeight - outerGutterY * 2;
        
        // A shrunk tablet in landscape stacks the labels: status on the first row, title on the
        // second, and the time collapsed. Channel stays beside the title only if title plus
        // channel is narrower than totalWidth. With totalWidth 300 and title 200, a channel of 80
        // (sum 280) sits beside it, but one of 120 (sum 320) goes under the title at the left
        // edge.
        if (Screen.isTablet() && m_Shrunk && m_Orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int programStatusWidth = m_ProgramStatusButton.getMeasuredWidth();
            int programStatusHeight = m_ProgramStatusButton.getMeasuredHeight();
            int programTitleWidth = m_ProgramTitleButton.getMeasuredWidth();
            int programTitleHeight = m_ProgramTitleButton.getMeasuredHeight();
            int programChannelWidth = m_ProgramChannelButton.getMeasuredWidth();
            int programChannelHeight = m_ProgramChannelButton.getMeasuredHeight();
            int left = availableLeft + innerGutterX;
            int totalWidth = availableWidth - innerGutterX * 2;
            int top = availableTop;
            m_ProgramStatusButton.layout(left, top, left + programStatusWidth, top + programStatusHeight);
            top += programStatusHeight;
            m_ProgramTitleButton.layout(left, top, left + programTitleWidth, top + programTitleHeight);
            left = programTitleWidth + programChannelWidth < totalWidth ? left + programTitleWidth : left;
            top = programTitleWidth + programChannelWidth < totalWidth ? top : top + programTitleHeight;
            m_ProgramChannelButton.layout(left, top, left + programChannelWidth, top + programChannelHeight);
            left += programChannelWidth;
            m_ProgramTimeLabel.layout(0, 0, 0, 0);
        } else {
            int left = availableLeft + innerGutterX;
            int totalWidth = availableWidth - innerGutterX * 2;
            // These are the same cases in which updatePlayingTimeVisibiliy sets the label GONE, so
            // here it is laid out at zero size.
            if ((Screen.isPhone() && m_Orientation == Configuration.ORIENTATION_PORTRAIT) || m_Resumed) {
                m_ProgramTimeLabel.layout(0, 0, 0, 0);
            } else {
                int timeWidth = m_ProgramTimeLabel.getMeasuredWidth();
                int timeHeight = m_ProgramTimeLabel.getMeasuredHeight();
                // The time is right-aligned and centered vertically, and the width left for the
                // buttons drops by its width plus a gutter, clamped at 0. With totalWidth 500,
                // time 120 and gutter 20, that leaves 360.
                int left1 = left + totalWidth - timeWidth;
                int top1 = availableTop + (availableHeight - timeHeight) / 2;
                m_ProgramTimeLabel.layout(left1, top1, left1 + timeWidth, top1 + timeHeight);
                totalWidth = Math.max(Math.max(totalWidth - timeWidth, 0) - innerGutterX, 0);
            }
            int programStatusWidth = m_ProgramStatusButton.getMeasuredWidth();
            int programStatusHeight = m_ProgramStatusButton.getMeasuredHeight();
            int programTitleWidth = m_ProgramTitleButton.getMeasuredWidth();
            int programTitleHeight = m_ProgramTitleButton.getMeasuredHeight();
            int programChannelWidth = m_ProgramChannelButton.getMeasuredWidth();
            int programChannelHeight = m_ProgramChannelButton.getMeasuredHeight();
            // Everything goes on one row only if status, gutter, title and channel together are
            // strictly narrower than the width left. With 360 left, status 80, gutter 20, title
            // 150 and channel 90 sum to 340, so they share the row and 20 px remain at the end.
            if (programStatusWidth + innerGutterX + programTitleWidth + programChannelWidth < totalWidth) {
                int buttonTop = availableTop + (availableHeight - programStatusHeight) / 2;
                // Each width is clamped to what remains, so trailing buttons shrink toward zero
                // instead of running past the right edge.
                int buttonWidth = Math.min(programStatusWidth, totalWidth);
                m_ProgramStatusButton.layout(left, buttonTop, left + buttonWidth, buttonTop + programStatusHeight);
                left += buttonWidth + innerGutterX;
                totalWidth = Math.max(totalWidth - buttonWidth - innerGutterX, 0);
                buttonTop = availableTop + (availableHeight - programTitleHeight) / 2;
                buttonWidth = Math.min(programTitleWidth, totalWidth);
                // The title is measured again with its clamped width as the limit, because the
                // measure from onMeasure was unconstrained and could be wider than the slot it
                // gets.
                m_ProgramTitleButton.measure(
                        MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(programTitleHeight, MeasureSpec.AT_MOST));
                m_ProgramTitleButton.layout(left, buttonTop, left + buttonWidth, buttonTop + programTitleHeight);
                left += buttonWidth;
                totalWidth = Math.max(totalWidth - buttonWidth, 0);
                buttonTop = availableTop + (availableHeight - programChannelHeight) / 2;
                buttonWidth = Math.min(programChannelWidth, totalWidth);
                m_ProgramChannelButton.layout(left, buttonTop, left + buttonWidth, buttonTop + programChannelHeight);
                left += buttonWidth;
                totalWidth = Math.max(totalWidth - buttonWidth, 0);
            } else {
                // In the two-row layout, status and title are centered within the taller of the
                // two on the first row, and the channel takes the height left below it.
                int totalHeight = Math.max(programStatusHeight, programTitleHeight);
                int left1 = left;
                int totalWidth1 = totalWidth;
                int buttonTop = availableTop + (totalHeight - programStatusHeight) / 2;
                int buttonWidth = Math.min(programStatusWidth, totalWidth1);
                m_ProgramStatusButton.layout(left1, buttonTop, left1 + buttonWidth, buttonTop + programStatusHeight);
                left1 += buttonWidth + innerGutterX;
                totalWidth1 = Math.max(totalWidth1 - buttonWidth - innerGutterX, 0);
                buttonTop = availableTop + (totalHeight - programTitleHeight) / 2;
                buttonWidth = Math.min(programTitleWidth, totalWidth1);
                m_ProgramTitleButton.measure(
                        MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(programTitleHeight, MeasureSpec.AT_MOST));
                m_ProgramTitleButton.layout(left1, buttonTop, left1 + buttonWidth, buttonTop + programTitleHeight);
                left1 += buttonWidth;
                totalWidth1 = Math.max(totalWidth1 - buttonWidth, 0);
                int left2 = left;
                int totalWidth2 = totalWidth;
                int top2 = availableTop + totalHeight;
                int totalHeight2 = availableHeight - totalHeight;
                // The channel is collapsed when it is taller than the second row. For example, 42
                // px of usable height minus a 22 px first row leaves 20, and a 22 px channel gets
                // no room.
                if (programChannelHeight <= totalHeight2) {
                    buttonTop = top2 + (totalHeight2 - programChannelHeight) / 2;
                    buttonWidth = Math.min(programChannelWidth, totalWidth2);
                    m_ProgramChannelButton.layout(left2, buttonTop, left2 + buttonWidth, buttonTop + programChannelHeight);
                    left2 += buttonWidth;
                    totalWidth2 = Math.max(totalWidth2 - buttonWidth, 0);
                } else {
                    m_ProgramChannelButton.layout(0, 0, 0, 0);
                }
                left = Math.max(left1, left2);
                totalWidth = Math.min(totalWidth1, totalWidth2);
            }
        }
    }
    
    @Override
    public void onOrientationChanged() {
        updatePlayingTimeVisibiliy();
    }
    
    @Override
    public void setContentSource(ContentItem contentSource) {
        if (m_ContentSource != null) {
            saveResumePosition();
        }
        
        m_ContentSource = contentSource;
        // The live state belongs to the old content, so it is reset until the next position tick
        // recomputes it.
        m_LiveTVStatus = LiveTVStatus.Unknown;
        
        super.setContentSource(contentSource);
    }
    
    @Override
    public void clear() {
        // Only the texts are emptied; the children keep their old measured sizes until the next
        // update re-measures them.
        super.clear();
        
        m_ProgramStatusButton.setTitle("");
        m_ProgramTitleButton.setTitle("");
        m_ProgramChannelButton.setTitle("");
        m_ProgramTimeLabel.setText("");
    }
    
    /**
     * Stores the playback offset from the asset start for the current content, or removes its
     * entry when playback is within two minutes of the end. It does nothing when either the player
     * or the content is null.
     */
    public void saveResumePosition() {
        Resumes resumes = SherbetData.getInstance().getResumes();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if ((player != null) && (m_ContentSource != null)) {
            long assetDuration = player.getAssetDuration();
            long assetStartTime = player.getAssetStartTime();
            long assetPosition = player.getPosition() - assetStartTime;
            // With a duration of 3,600,000 ms, a position of 3,500,000 gives 3,620,000 with the
            // margin, which is past the end, so the entry is deleted; a position of 1,000,000 is
            // saved as is.
            if (assetDuration < assetPosition + 2*60L*1000L) {
                // don't save if we're 2 minutes from the end
                resumes.delete(m_ContentSource);
            } else {
                resumes.set(m_ContentSource, assetPosition);
            }
        }
    }
    
    /**
     * Prefers the player's asset title and falls back to the content's own title. Any exception
     * from title() leaves the title null.
     */
    protected String getProgramTitle() {
        String title = null;
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (player != null) {
            title = player.getAssetTitle();
        }
        if (m_ContentSource != null) {
            try {
                if (title == null) {
                    title = m_ContentSource.title();
                }
            } catch (Exception e) {
                // title lookup failures are ignored
            }
            
            // The year is appended whichever source gave the title, but only if it is non-empty
            // and not the literal text "null"; "Film" with year "1999" becomes "Film / 1999".
            if (title != null && m_ContentSource.releaseYear() != null && 0 < m_ContentSource.releaseYear().length() && !m_ContentSource.releaseYear().equals("null")) {
                title += String.format(" / %s", m_ContentSource.releaseYear()); 
            }
        }
        
        return title;
    }
    
    /**
     * Order of sources: the player's timeline title, then the channel found by the content's
     * prg_svc_id, then the callsign.
     */
    protected String getProgramChannel() {
        String result = null;
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (result == null && player != null && player.getTimelineTitle() != null) {
            // When a timeline title exists but the anchor is 0, the method returns null at once
            // and skips the content-based fallbacks.
            if (player.getTimelineAnchor() == 0) {
                return result;
            }
            result = player.getTimelineTitle();
        }
        if (result == null && m_ContentSource != null) {
            if (result == null && m_ContentSource.prg_svc_id() != 0) {
                int prgSvcId = m_ContentSource.prg_svc_id();
                Channel channel = prgSvcId != 0 ? SherbetData.getInstance().getChannels().channelWithPrgSvcId(prgSvcId) : null;
                result = channel != null ? channel.title() : null;
            }
            if (result == null && m_ContentSource.callsign() != null) {
                result = m_ContentSource.callsign();
            }
        }
        
        return result;
    }
    
    /**
     * A null player always shows HOME. A resumed phone shows RESUME if paused, or HOME otherwise,
     * whatever the other status values are. Play statuses not listed fall to the default case and
     * give an empty string.
     */
    protected String getPlayingStatus() {
        String result = "";
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
        if (player == null) {
            result = "HOME";
        } else if (Screen.isPhone() && m_Resumed) {
            if (player.getPlayStatus() == SherbetPlayerControl.PlayStatus.Paused)
            {
                result = "RESUME";
            } else {
                result = "HOME";
            }
        } else {
            switch (player.getPlayStatus())
            {
                case SherbetPlayerControl.PlayStatus.Loading:
                    result = "LOADING";
                    break;
                case SherbetPlayerControl.PlayStatus.Waiting:
                    result = "WAITING";
                    break;
                case SherbetPlayerControl.PlayStatus.Authorizing:
                    result = "AUTHORIZING";
                    break;
                case SherbetPlayerControl.PlayStatus.Buffering:
                    result = "BUFFERING";
                    break;
                case SherbetPlayerControl.PlayStatus.Playing:
                    // LIVE TV appears only once updateLiveTVStatus has set On; while the status is
                    // Unknown, Playing shows WATCHING.
                    result = m_LiveTVStatus == LiveTVStatus.On ? "LIVE TV" : "WATCHING";
                    break;
                case SherbetPlayerControl.PlayStatus.Paused:
                    result = "PAUSED";
                    break;
                case SherbetPlayerControl.PlayStatus.FastForwarding:
                    result = "FF";
                    break;
                case SherbetPlayerControl.PlayStatus.Rewinding:
                    result = "RW";
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    protected int getPlayingStatusTextColor() {
        return m_ContentSource != null ? m_ContentSource.displayColor() : Utils.neutralTimeStatusColor();
    }

    protected int[] getPlayingStatusTextGradientColors() {
        return m_ContentSource != null ? m_ContentSource.displayGradientColors() : Utils.neutralGradientColors();
    }

    /**
     * The pattern shared by the update methods: when the text differs, set it, re-measure
     * unconstrained so doLayout sees the new natural width, and request a layout. An unchanged
     * text costs no layout pass.
     */
    protected void updatePlayingStatusContent() {
        String status = getPlayingStatus();
        if (status == null) status = "";
        if (!status.contentEquals(m_ProgramStatusButton.getTitle())) {
            m_ProgramStatusButton.setTitle(status);
            m_ProgramStatusButton.measure(0, 0);
            requestLayout();
        }
    }

    protected void updatePlayingStatusStyle() {
        m_ProgramStatusButton.setTitleGradientColors(getPlayingStatusTextGradientColors());
    }

    protected void updateProgramTitle() {
        String title = getProgramTitle();
        if (title == null) title = "";
        if (!title.contentEquals(m_ProgramTitleButton.getTitle())) {
            m_ProgramTitleButton.setTitle(title);
            m_ProgramTitleButton.measure(0, 0);
            requestLayout();
        }
    }

    /**
     * No channel is shown while a barker plays. The " on " prefix is added only when a title
     * exists, so a channel titled Sports placed after the title becomes " on Sports".
     */
    protected void updateProgramChannel() {
        String channel = null;
        if (!isPlayingBarker()) {
            channel = getProgramChannel();
            String title = getProgramTitle();
            if (title != null && channel != null && channel.length() != 0) {
                channel = String.format(" on %s", channel); 
            }
        }
        if (channel == null) channel = "";
        if (!channel.contentEquals(m_ProgramChannelButton.getTitle())) {
            m_ProgramChannelButton.setTitle(channel);
            m_ProgramChannelButton.measure(0, 0);
            requestLayout();
        }
    }

    /**
     * Shows remaining time over total time, both capped at the total. The text is empty when the
     * player is not streaming or the duration is zero or negative. Unlike the other updates, this
     * one does not request a layout, so its callers do.
     */
    protected void updatePlayingTime() {
        String time = "";
        if (SherbetPlayerControl.getInstance() == null) {
            time = "00:00 / 00:00";
        } else {
            long startTimeMilli = SherbetPlayerControl.getInstance().getAssetStartTime();
            long stopTimeMilli = SherbetPlayerControl.getInstance().getAssetStopTime();
            long posTimeMilli = SherbetPlayerControl.getInstance().getPosition();
            long totalTimeSecs = (stopTimeMilli - startTimeMilli) / 1000;
            // clamp elapsed and remaining times to the total duration
            long elapsedPosSecs = startTimeMilli <= posTimeMilli ? (posTimeMilli - startTimeMilli) / 1000 : 0;
            elapsedPosSecs = Math.min(totalTimeSecs, elapsedPosSecs);
            long remainingPosSecs = posTimeMilli < stopTimeMilli ? (stopTimeMilli - posTimeMilli) / 1000 : 0;
            remainingPosSecs = Math.min(totalTimeSecs, remainingPosSecs);
            if (SherbetPlayerControl.getInstance().isStreaming() && 0 < totalTimeSecs) {
                // show hours when either the total or the remaining time reaches an hour
                boolean bDisplayHrMin = 3600 <= totalTimeSecs || 3600 <= remainingPosSecs; 
                time = String.format("%s / %s", Utils.formatTimeInterval(remainingPosSecs, bDisplayHrMin), Utils.formatTimeInterval(totalTimeSecs, bDisplayHrMin));
            }
        }
        
        if (!time.contentEquals(m_ProgramTimeLabel.getText())) {
            m_ProgramTimeLabel.setText(time);
            m_ProgramTimeLabel.measure(0, 0);    
        }
    }

    /**
     * During a barker the status stays Unknown; otherwise it is On only when a player exists and
     * reports being at live TV.
     */
    protected void updateLiveTVStatus() {
        int stat = LiveTVStatus.Unknown;
        if (!isPlayingBarker()) {
            stat = SherbetPlayerControl.getInstance() != null && SherbetPlayerControl.getInstance().atLiveTV() ? LiveTVStatus.On : LiveTVStatus.Off;
        }
        if (m_LiveTVStatus != stat) {
            m_LiveTVStatus = stat;
            updatePlayingStatusContent();
            requestLayout();
        }
    }

    public boolean getResumed()
    {
        return m_Resumed;
    }
    /**
     * On a phone, entering the resumed state pauses a playing player, and leaving it resumes
     * playback only if the player was playing on entry. The status is read before pause() is
     * called, so m_ResumedPlayStatus records Playing and the later play() can fire.
     */
    public void setResumed(boolean resumed) {
        if (m_Resumed != resumed) {
            m_Resumed = resumed;
            SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            if (player != null) {
                int playStatus = player.getPlayStatus();
                if (Screen.isPhone()) {
                    if (m_Resumed && playStatus == SherbetPlayerControl.PlayStatus.Playing) {
                        player.pause();
                    } else if (!m_Resumed && m_ResumedPlayStatus == SherbetPlayerControl.PlayStatus.Playing) {
                        player.play();
                    }
                }
                m_ResumedPlayStatus = m_Resumed ? playStatus : 0; 
            }
            updatePlayingStatusContent();
            updatePlayingTimeVisibiliy();
        }
    }

    @Override
    public void onShrunkChanged() {
        super.onShrunkChanged();
        
        if (Screen.isPhone() && !m_Shrunk) {
            setBackgroundColor(BackgroundColor);
        }
    }

    @Override
    public void onShrunkFinished() {
        if (Screen.isPhone() && m_Shrunk) {
            setBackgroundColor(0xff303030);
        }
    }
    
    /**
     * The time is shown on tablets, and on phones only in landscape, and never while resumed.
     */
    protected void updatePlayingTimeVisibiliy() {
        boolean timeVisible = false;
        if (Screen.isTablet()) {
            timeVisible = !m_Resumed;
        } else {
            timeVisible = m_Orientation == Configuration.ORIENTATION_LANDSCAPE && !m_Resumed;
        }
        m_ProgramTimeLabel.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
    }

    
    @Override
    protected void updateContentData() {
        updatePlayingStatusContent();
        updatePlayingStatusStyle();
        updateProgramTitle();
        updateProgramChannel();
        updatePlayingTime();
        requestLayout();
    }

    /**
     * Every callback posts its work to the UI thread with this view, because the handlers change
     * views and shared fields. Resetting m_LiveTVStatus to Unknown makes the next
     * onCurrentPosition recompute it.
     */
    protected class PlayerControlListener extends MainPlayerBar.PlayerControlBaseListener {
        @Override
        public void onStreamFlushed() {
            Utils.runOnUiThread(MainPlayerStatusBar.this, new Runnable() {
                @Override
                public void run() {
                    // A flush only clears the live state; the labels refresh on the next event.
                    m_LiveTVStatus = LiveTVStatus.Unknown;
                }
            });
        }
        @Override
        public void onStatusChanged() {
            Utils.runOnUiThread(MainPlayerStatusBar.this, new Runnable() {
                @Override
                public void run() {
                    m_LiveTVStatus = LiveTVStatus.Unknown;
                    updatePlayingStatusContent();
                    requestLayout();
                }
            });
        }
        
        @Override
        public void onCurrentPosition() {
            Utils.runOnUiThread(MainPlayerStatusBar.this, new Runnable() {
                @Override
                public void run() {
                    // The live state is recomputed before the time is updated, so a change to LIVE
                    // TV and the new time land in the same layout pass.
                    updateLiveTVStatus();
                    updatePlayingTime();
                    requestLayout();
                }
            });
        }
        
        @Override
        public void onTimelineStarted() {
            Utils.runOnUiThread(MainPlayerStatusBar.this, new Runnable() {
                @Override
                public void run() {
                    m_LiveTVStatus = LiveTVStatus.Unknown;
                    updateProgramChannel();
                    requestLayout();
                }
            });
        }

        @Override
        public void onAssetStarted() {
            Utils.runOnUiThread(MainPlayerStatusBar.this, new Runnable() {
                @Override
                public void run() {
                    m_LiveTVStatus = LiveTVStatus.Unknown;
                    updateProgramTitle();
                    requestLayout();
                }
            });
        }
    }
    
    /**
     * Opens the content panel for the current item, but not while a barker is playing.
     */
    protected View.OnClickListener onClickProgramTitle = new View.OnClickListener() {
        @Override 
        public void onClick(View view) {
            MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
            if (mainFrame != null && !isPlayingBarker()) {
                mainFrame.setContentPanel(m_ContentSource);
            }
        }
    };
    
    /**
     * Pushes a schedule panel for the content's channel. Nothing happens when the content is null,
     * the channel is null, or the channel is a BarkerChannel.
     */
    protected View.OnClickListener onClickProgramChannel = new View.OnClickListener() {
        @Override 
        public void onClick(View view) {
            Channel channel = m_ContentSource != null ? 
                    m_ContentSource.getChannel() :
                    null;
    
            MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
            if (mainFrame != null && channel != null && !(channel instanceof BarkerChannel)) {
                mainFrame.pushContentPanel(new ChannelScheduleContentPanel(channel, getContext()), 1);
            }
        }
    };
}
