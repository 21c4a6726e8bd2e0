/*
 * Shows a player window with a remote-device status panel and closed-caption images laid over it,
 * and turns raw touches into tap and swipe callbacks. Player events come in through
 * sherbetPlayerListener and are posted to the UI thread. Caption chunks are held until a group
 * ends, then applied in one pass to image views keyed by region. The touch handlers share
 * m_TouchActive and m_GestureTimer: while a timer is pending, a held touch is an undecided
 * gesture; once the timer is cleared, the touch is a swipe. activate registers the listeners and
 * deactivate removes them.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbevio.apsdk.PlayerDelegate;
import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;
import com.veldarel.android.MovePlayerWindow;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFrame extends MovePlayerWindow {

    /**
     * A black panel that stacks a status label, a separator, the device name, an icon or model
     * line, and a disconnect button in one column. The panel is shown only while a remote player
     * is attached and there is no local data player.
     */
    public static class RemoteFrame extends ViewGroup {

        /**
         * Command values double as view ids, so the click listener can tell buttons apart by
         * getId().
         */
        public class Command {
            public static final int disconnect = 0;
        }

        public static final int ButtonTextColor = 0xFF000000;
        public static final int ButtonBackColor = 0xFFC0C0C0;
        public static final int TextColor = 0xFF8D8D8D;
        public static final int TitleTextColor = 0xFFFFFFFF;

        protected TextView m_Status;
        private View m_Seperator;
        protected TextView m_DeviceName;
        protected TextView m_DeviceModel;
        private ImageView m_DeviceIcon;
        protected TextButtonControl m_DisconnectButton;
        /**
         * Vertical gap added after each visible child, both when measuring and when laying out.
         * updateSize resets it for the current size mode and device type.
         */
        protected int m_Gutter = 5;

        public RemoteFrame(Context context) {
            super(context);

            setBackgroundColor(0xFF000000);

            m_Status = Utils.createLabel(this, "CONNECTED TO YOUR", 10, TextColor);
            m_Seperator = new View(context);
            m_Seperator.setBackgroundColor(TextColor);
            addView(m_Seperator);
            m_DeviceName = Utils.createLabel(this, "", 10, TextColor);
            m_DeviceModel = Utils.createLabel(this, "", 10, TextColor);
            // The bottom padding keeps the model line away from the button when it takes the
            // icon's place.
            m_DeviceModel.setPadding(0, 0, 0, 20);

            m_DeviceIcon = new ImageView(context);
            m_DeviceIcon.setPadding(0, 20, 0, 20);
            addView(m_DeviceIcon);

            m_DisconnectButton = createButton("DISCONNECT", Command.disconnect);
        }

        /**
         * Sets the panel to VISIBLE only when a remote player exists and SherbetData has no player
         * of its own. In every other case, including when there is no SherbetPlayerControl
         * instance, the panel becomes GONE and the device fields keep their old values.
         */
        public void init() {
            SherbetData data = SherbetData.getInstance();
            SherbetPlayerControl player = SherbetPlayerControl.getInstance();
            int visible = View.GONE;
            if (player != null) {
                Remote.Player remotePlayer = player.getRemotePlayer();
                if (remotePlayer != null && data.getPlayer() == null) {
                    visible = View.VISIBLE;
                    m_DeviceName.setText(remotePlayer.getName());
                    m_DeviceModel.setText(remotePlayer.getDescription());
                    m_DeviceIcon.setImageBitmap(remotePlayer.getIcon(getContext()));
                }
            }
            setVisibility(visible);
        }

        protected TextButtonControl createButton(String title, int command) {
            TextButtonControl control = new TextButtonControl(this, title, 10, ButtonTextColor, Font.Style.Bold);
            control.setPadding(20, 10, 20, 10);
            // The button is measured with unspecified specs so that the indicator background can
            // be drawn at exactly the button's natural size.
            control.measure(0, 0);
            Drawable indicator = Utils.CreateIndicatorDrawable(control.getMeasuredWidth(), control.getMeasuredHeight(), Screen.ddpX(8), ButtonBackColor);
            control.setBackgroundDrawable(indicator);
            control.setOnClickListener(m_CommandButtonListener);
            control.setId(command);
            return control;
        }

        /**
         * Picks font sizes, gutter and icon visibility for shrunk or full mode, then measures
         * itself so the caller can read the measured size at once. Full mode on a tablet gives
         * font 16, title 22, gutter 5 and the icon shown. On a phone it gives 14, 18, gutter 4 and
         * no icon. Shrunk mode gives 14/12, 20/16, gutter 3/2 and never shows the icon.
         */
        protected void updateSize(boolean shrunk) {
            int fontSize = 10;
            int titleSize = 14;
            boolean iconVisible = true;
            if (shrunk) {
                fontSize = 14;
                if (!Screen.isTablet()) {
                    fontSize = 12;
                }
                titleSize = 20;
                if (!Screen.isTablet()) {
                    titleSize = 16;
                }
                m_Gutter = 3;
                if (!Screen.isTablet()) {
                    m_Gutter = 2;
                }
                iconVisible = false;
            } else {
                fontSize = 16;
                if (!Screen.isTablet()) {
                    fontSize = 14;
                }
                titleSize = 22;
                if (!Screen.isTablet()) {
                    titleSize = 18;
                }
                m_Gutter = 5;
                if (!Screen.isTablet()) {
                    m_Gutter = 4;
                }
                iconVisible = true;
                if (!Screen.isTablet()) {
                    iconVisible = false;
                }
            }

            Utils.initLabel(m_Status, fontSize, TextColor, Font.Style.Bold);
            Utils.initLabel(m_DeviceName, titleSize, TitleTextColor, Font.Style.Bold);
            Utils.initLabel(m_DeviceModel, fontSize, TextColor, Font.Style.Bold);
            // The model line and the icon take turns: the model text shows exactly when the icon
            // is hidden.
            m_DeviceModel.setVisibility(iconVisible ? View.GONE : View.VISIBLE);

            m_DeviceIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
            m_DisconnectButton.initTitle(titleSize, ButtonTextColor, Font.Style.Bold);
            measure(0, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Starts at 2 to make room for the 2-pixel separator, which is measured apart from the
            // loop below.
            int height = 2;
            int width = 0;

            // The separator is left out here so that the widest real child alone sets the width,
            // which is then forced onto the separator.
            View[] children = new View[] {
                    m_Status,
                    m_DeviceName,
                    m_DeviceIcon,
                    m_DeviceModel,
                    m_DisconnectButton
            };
            for (View child : children) {
                if (child.getVisibility() == View.VISIBLE) {
                    child.measure(0, 0);
                    width = Math.max(width, child.getMeasuredWidth());
                    // Example: on a full-mode tablet, the status, name, icon and button are
                    // visible with a gutter of 5, so height = 2 + the sum of each child's height
                    // plus 5.
                    height += child.getMeasuredHeight() + m_Gutter;
                }
            }
            // The separator is sized exactly: as wide as the widest visible child and 2 pixels
            // tall.
            m_Seperator.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are stacked from the top-left corner of this view. The given bounds are not
            // used, so the parent controls placement through this view's own layout.
            int y = 0;
            int x = 0;

            View[] children = new View[] {
                    m_Status,
                    m_Seperator,
                    m_DeviceName,
                    m_DeviceIcon,
                    m_DeviceModel,
                    m_DisconnectButton
            };
            for (View child : children) {
                if (child.getVisibility() == View.VISIBLE) {
                    child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                    y += child.getMeasuredHeight() + m_Gutter;
                }
            }
        }

        /**
         * Maps a button's id back to its Command value. Any exception thrown by the lookup or by
         * the call is caught and dropped here, so a click never raises it to the caller.
         */
        protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (v instanceof TextButtonControl) {
                        SherbetPlayerControl player = SherbetPlayerControl.getInstance();
                        TextButtonControl control = (TextButtonControl) v;
                        switch (control.getId()) {
                            case Command.disconnect:
                                player.remotePlayDisconnect();
                                break;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        };
    }

    /**
     * One buffered caption instruction with its target region, animation length, position, image
     * size and encoded image bytes. It is kept until the end of its group.
     */
    protected class CCChunk {
        CCChunk(int _command, int _regionId, int _animationTime, int _posFromLeft, int _posFromTop, int imageWidth, int imageHeight, int _imageSize, byte[] _imageBuffer) {
            m_command = _command;
            m_regionId = _regionId;
            m_animationTime = _animationTime;
            m_posFromLeft = _posFromLeft;
            m_posFromTop = _posFromTop;
            m_imageWidth = imageWidth;
            m_imageHeight = imageHeight;
            m_imageSize = _imageSize;
            m_imageBuffer = _imageBuffer;
        }

        public int m_command;
        public int m_regionId;
        public int m_animationTime;
        public int m_posFromLeft;
        public int m_posFromTop;
        public int m_imageWidth;
        public int m_imageHeight;
        public int m_imageSize;
        public byte[] m_imageBuffer;
    }

    /**
     * Remote status overlay. It is created GONE and later shown or hidden by RemoteFrame.init.
     */
    protected RemoteFrame m_Status = null;
    protected int m_Orientation = 0;
    protected boolean m_Shrunk = false;
    /**
     * Last size sent to the player. Both start at -1, so the first layout always sends dimensions.
     */
    protected int m_LastWidth = -1;
    protected int m_LastHeight = -1;
    protected boolean m_TouchActive = false;
    /**
     * Where the undecided gesture began, or -1 once clearGesture resets it.
     */
    protected float m_GestureStartX = -1.0f;
    protected float m_GestureStartY = -1.0f;
    /**
     * Non-null only while a touch is still deciding between a tap and a swipe. It is cancelled and
     * nulled as soon as either a tap or a swipe is chosen.
     */
    protected Timer m_GestureTimer = null;
    /**
     * How long a touch may stay still before it turns into a swipe that starts at the first touch
     * point.
     */
    public static final int GestureTapTimeout = 1000; // In milliseconds
    /**
     * Distance in pixels, on either axis, that a touch must move before it becomes a swipe early.
     */
    public static final float GestureSwipeSizeX = 16;
    public static final float GestureSwipeSizeY = 16;
    protected boolean m_SwipeEnabled = true;
    protected boolean m_TapEnabled = true;

    /**
     * Latest swipe point. fireSwipeStart and fireSwipeMove set it, and fireSwipeStop resets it to
     * -0.0.
     */
    protected float m_SwipeX = -1;
    protected float m_SwipeY = -1;

    public interface TapListener {
        abstract public void onTap();
    }

    public interface SwipeListener {
        abstract public void onSwipeStart(int x, int y);
        abstract public void onSwipeMove(int x, int y);
        abstract public void onSwipeStop(int x, int y, boolean canceled);
    }

    protected TapListener m_TapListener = null;
    protected SwipeListener m_SwipeListener = null;

    /**
     * Caption chunks of the current group, applied and cleared once a chunk marks the end of the
     * group.
     */
    protected ArrayList<CCChunk> m_CCChunks = new ArrayList<CCChunk>();
    /**
     * One image view per caption region id. Views are hidden rather than removed, so a region
     * reuses the same view later.
     */
    protected SparseArray<ImageView> m_CCViews = new SparseArray<ImageView>();
    /**
     * Holds the slide animations of the last applied group, so the next group or clearCC can
     * cancel them.
     */
    protected AnimationSet m_CCAnimationSet = null;

    public PlayerFrame(Context context) {
        super(context);

        // With no player, the surface colour shows data readiness: navy when ready, black
        // otherwise. sherbetDataListener repeats this check later.
        if (SherbetPlayerControl.getInstance() == null) {
            m_SurfaceView.setBackgroundColor(SherbetData.getInstance().isReady() ? 0xFF000080 : 0xFF000000);
        }

        m_Orientation = Screen.Orientation.currentOrientaton(context);

        m_Status = new RemoteFrame(context);
        m_Status.setVisibility(View.GONE);
        addView(m_Status);
    }

    /**
     * Registers for player events when a player exists, and otherwise for data status changes, so
     * only one listener is active. The player, which may be null, is then passed on to the base
     * window.
     */
    public void activate() {
        SherbetData data = SherbetData.getInstance();
        MovePlayerControl player = SherbetPlayerControl.getInstance();
        if (player != null) {
            player.addListener(sherbetPlayerListener);
        }
        else {
            data.addListener(sherbetDataListener);
        }
        super.activate(player);
    }

    @Override
    public void deactivate() {
        SherbetData data = SherbetData.getInstance();
        MovePlayerControl player = SherbetPlayerControl.getInstance();
        // The player listener is removed if a player exists now. The data listener is removed in
        // every case, since the player may have been created after activate.
        if (player != null) {
            player.removeListener(sherbetPlayerListener);
        }
        data.removeListener(sherbetDataListener);
        super.deactivate();
    }

    /**
     * The player gets new dimensions only when the size actually changes. The status panel is
     * re-centred on every layout pass.
     */
    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);
        MovePlayerControl player = SherbetPlayerControl.getInstance();
        if (player != null) {
            if (m_LastWidth != width || m_LastHeight != height) {
                m_LastWidth = width;
                m_LastHeight = height;
                player.setScreenDimensions(width, height);
            }
        }
        updateStatus();
    }

    public int getOrientation() {
        return m_Orientation;
    }

    public void setOrientation(int orientation) {
        // Invalid orientation values are ignored and the current one is kept.
        if (m_Orientation != orientation && Screen.Orientation.validOrientaton(orientation)) {
            m_Orientation = orientation;
        }
    }

    public boolean getShrunk() {
        return m_Shrunk;
    }

    /**
     * Only stores the flag. The panel picks it up the next time updateStatus runs.
     */
    public void setShrunk(boolean shrunk) {
        if (m_Shrunk != shrunk) {
            m_Shrunk = shrunk;
        }
    }

    public void onShrunkFinished() {
    }

    /**
     * updateSize must run before the measured size is read, since it applies the shrunk mode and
     * then measures. The panel is then centred. Example: a 1080x1920 frame and a 400x300 panel
     * give left 340 and top 810.
     */
    protected void updateStatus() {
        if (m_Status.getVisibility() != View.GONE) {
            m_Status.updateSize(m_Shrunk);
            int width = m_Status.getMeasuredWidth();
            int height = m_Status.getMeasuredHeight();
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            m_Status.layout(left, top, left + width, top + height);
        }
    }

    /**
     * init may change the panel's visibility and text, and updateStatus then resizes and
     * re-centres it only if it is visible.
     */
    protected void updateStatusContent() {
        m_Status.init();
        updateStatus();
    }

    /**
     * Chunks pile up until one with a non-zero endOfGroup arrives. Then any running slide set is
     * cancelled, every buffered chunk is applied in arrival order, the buffer is emptied, and the
     * new group's slides start together.
     */
    protected void updateClosedCaption(int _command, int _regionId, int _animationTime, int _endOfGroup, int _posFromLeft, int _posFromTop, int _imageWidth, int _imageHeight, int _imageSize, byte[] _imageBuffer) {
        m_CCChunks.add(new CCChunk(_command, _regionId, _animationTime, _posFromLeft, _posFromTop, _imageWidth, _imageHeight, _imageSize, _imageBuffer));
        if (_endOfGroup != 0) {
            if (m_CCAnimationSet != null) {
                for (Animation child : m_CCAnimationSet.getAnimations()) {
                    child.cancel();
                }
                m_CCAnimationSet.cancel();
                m_CCAnimationSet = null;
            }
            for (CCChunk chunk : m_CCChunks) {
                switch (PlayerDelegate.MoveCCCommand.getByValue(chunk.m_command)) {
                    case MoveCCShowResource: {
                        // A show chunk with no image bytes changes nothing, not even an existing
                        // view for that region.
                        if (chunk.m_imageBuffer.length > 0) {
                            ImageView imageView = m_CCViews.get(chunk.m_regionId);
                            if (imageView == null) {
                                imageView = new ImageView(getContext());
                                m_CCViews.put(chunk.m_regionId, imageView);
                                addView(imageView);
                            }
                            imageView.clearAnimation();
                            imageView.setVisibility(View.VISIBLE);
                            // The image is centred across the frame's width; only posFromTop sets
                            // the vertical place. Example: a frame 1080 wide and an image 600 wide
                            // give left 240.
                            int left = (getWidth() - chunk.m_imageWidth) / 2;
                            imageView.layout(left, chunk.m_posFromTop, left + chunk.m_imageWidth, chunk.m_posFromTop + chunk.m_imageHeight);
                            Bitmap image = BitmapFactory.decodeByteArray(chunk.m_imageBuffer, 0, chunk.m_imageBuffer.length);
                            imageView.setImageBitmap(image);
                        }
                        break;
                    }
                    case MoveCCMoveResource: {
                        ImageView imageView = m_CCViews.get(chunk.m_regionId);
                        // A move to a region with no view yet creates the view and places its
                        // image at once, without a slide.
                        if (imageView == null) {
                            imageView = new ImageView(getContext());
                            m_CCViews.put(chunk.m_regionId, imageView);
                            addView(imageView);
                            int left = (getWidth() - chunk.m_imageWidth) / 2;
                            imageView.layout(left, chunk.m_posFromTop, left + chunk.m_imageWidth, chunk.m_posFromTop + chunk.m_imageHeight);
                            Bitmap image = BitmapFactory.decodeByteArray(chunk.m_imageBuffer, 0, chunk.m_imageBuffer.length);
                            imageView.setImageBitmap(image);
                        }
                        else {
                            int left = (getWidth() - chunk.m_imageWidth) / 2;
                            imageView.layout(left, chunk.m_posFromTop, left + chunk.m_imageWidth, chunk.m_posFromTop + chunk.m_imageHeight);
                            if (chunk.m_animationTime > 0) {
                                // Slides the view up from one of its own heights below the new
                                // position to that position, over m_animationTime milliseconds.
                                TranslateAnimation animation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 1,
                                        Animation.RELATIVE_TO_SELF, 0
                                );
                                animation.setDuration(chunk.m_animationTime);
                                animation.setInterpolator(new AccelerateInterpolator());
                                // setAnimation only attaches the animation; it runs when the set
                                // is started after the loop.
                                imageView.setAnimation(animation);
                                // Each slide accelerates, and all slides of one group are kept in
                                // a single set. The set is started only after the last chunk is
                                // applied.
                                if (m_CCAnimationSet == null) {
                                    m_CCAnimationSet = new AnimationSet(true);
                                    m_CCAnimationSet.setInterpolator(new AccelerateInterpolator());
                                }
                                m_CCAnimationSet.addAnimation(animation);
                            }
                        }
                        break;
                    }
                    case MoveCCClearResource: {
                        ImageView imageView = m_CCViews.get(chunk.m_regionId);
                        if (imageView != null) {
                            imageView.clearAnimation();
                            imageView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MoveCCClearAll: {
                        // Hides every region view but keeps them in m_CCViews for reuse.
                        for (int i = 0; i < m_CCViews.size(); i++) {
                            ImageView imageView = m_CCViews.valueAt(i);
                            imageView.clearAnimation();
                            imageView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
            m_CCChunks.clear();
            if (m_CCAnimationSet != null) {
                m_CCAnimationSet.start();
            }
        }
    }

    /**
     * Cancels any running slides, hides all region views and drops any half-received group, so the
     * next caption group starts clean.
     */
    protected void clearCC() {
        if (m_CCAnimationSet != null) {
            m_CCAnimationSet.cancel();
            m_CCAnimationSet = null;
        }
        for (int i = 0; i < m_CCViews.size(); i++) {
            View view = m_CCViews.valueAt(i);
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
        m_CCChunks.clear();
    }

    public TapListener getTapListener() {
        return m_TapListener;
    }

    public void setTapListener(TapListener value) {
        m_TapListener = value;
    }

    public SwipeListener getSwipeListener() {
        return m_SwipeListener;
    }

    public void setSwipeListener(SwipeListener value) {
        m_SwipeListener = value;
    }

    public boolean getSwipeEnabled() {
        return m_SwipeEnabled;
    }

    public void setSwipeEnabled(boolean value) {
        m_SwipeEnabled = value;
    }

    public boolean getTapEnabled() {
        return m_TapEnabled;
    }

    public void setTapEnabled(boolean value) {
        m_TapEnabled = value;
    }

    /**
     * Returns true for every event, so this view keeps receiving the move, up and cancel events
     * that follow a down. Exceptions from the handlers are logged rather than thrown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTounchBegan(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onTounchUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTounchMove(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onTounchCancel(event);
                    break;
            }
        }
        catch (Exception e) {
            Log.d("Sherbet", "Exception: " + e.toString());
        }
        return true;
    }

    /**
     * With tap and swipe both enabled, the decision is put off by starting the gesture timer. With
     * only swipe enabled, the swipe starts at once. With only tap enabled, the tap fires on touch
     * down and m_TouchActive stays false, so the later move and up events are ignored. With
     * neither enabled, nothing happens.
     */
    protected void onTounchBegan(MotionEvent event) {
        if (m_TapEnabled && m_SwipeEnabled) {
            startGesture(event.getX(), event.getY());
            m_TouchActive = true;
        }
        else if (!m_TapEnabled && m_SwipeEnabled) {
            fireSwipeStart(event.getX(), event.getY());
            m_TouchActive = true;
        }
        else if (m_TapEnabled && !m_SwipeEnabled) {
            fireTapEvent();
        }
    }

    /**
     * Both checks are made on purpose: if updateGesture turns the touch into a swipe, the second
     * check then sends this same point as a swipe move.
     */
    protected void onTounchMove(MotionEvent event) {
        if (m_TouchActive && isGestureActive()) {
            updateGesture(event.getX(), event.getY());
        }
        if (m_TouchActive && !isGestureActive()) {
            fireSwipeMove(event.getX(), event.getY());
        }
    }

    /**
     * Lifting the finger while the gesture is still undecided counts as a tap; otherwise it ends
     * the swipe normally.
     */
    protected void onTounchUp(MotionEvent event) {
        if (m_TouchActive) {
            if (isGestureActive()) {
                clearGesture();
                fireTapEvent();
            }
            else {
                fireSwipeStop(event.getX(), event.getY(), false);
            }
            m_TouchActive = false;
        }
    }

    /**
     * A cancelled undecided gesture fires no tap. A cancelled swipe is reported with canceled set
     * to true.
     */
    protected void onTounchCancel(MotionEvent event) {
        if (m_TouchActive) {
            if (isGestureActive()) {
                clearGesture();
            }
            else {
                fireSwipeStop(event.getX(), event.getY(), true);
            }
            m_TouchActive = false;
        }
    }

    /**
     * Any earlier timer is cancelled first so that only one timer is pending. The timer thread
     * checks that the gesture is still pending and then posts to the UI thread. The swipe itself
     * is only fired there, through fireGestureSwipeStart.
     */
    protected void startGesture(float x, float y) {
        m_GestureStartX = x;
        m_GestureStartY = y;
        if (m_GestureTimer != null) {
            m_GestureTimer.cancel();
        }
        m_GestureTimer = new Timer();
        m_GestureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (PlayerFrame.this.isGestureActive()) {
                        Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                            @Override
                            public void run() {
                                PlayerFrame.this.fireGestureSwipeStart();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    Log.d("Sherbet", "Exception: " + e.toString());
                }
            }
        }, GestureTapTimeout);
    }

    /**
     * True while a touch is held and the tap-or-swipe decision is still pending.
     */
    public boolean isGestureActive() {
        return m_TouchActive && m_GestureTimer != null;
    }

    protected void clearGesture() {
        m_GestureStartY = -1;
        m_GestureStartX = -1;
        if (m_GestureTimer != null) {
            m_GestureTimer.cancel();
            m_GestureTimer = null;
        }
    }

    /**
     * Example: a start at (100,100) and a move to (110,120) give xDiff 10 and yDiff 20. 20 is more
     * than 16, so the timer is dropped and the swipe starts at (110,120), not at the first touch
     * point.
     */
    protected void updateGesture(float x, float y) {
        float xDiff = Math.max(m_GestureStartX, x) - Math.min(m_GestureStartX, x);
        float yDiff = Math.max(m_GestureStartY, y) - Math.min(m_GestureStartY, y);
        if (GestureSwipeSizeX < xDiff ||
                GestureSwipeSizeY < yDiff) {
            clearGesture();
            fireSwipeStart(x, y);
        }
    }

    /**
     * Also checks m_TapEnabled, so a tap is not reported when taps were turned off while a gesture
     * was pending.
     */
    protected void fireTapEvent() {
        if (m_TapEnabled && m_TapListener != null) {
            m_TapListener.onTap();
        }
    }

    /**
     * True while a touch is held and no gesture timer is pending, which is the swipe phase once
     * the decision has been made.
     */
    public boolean isSwipeActive() {
        return m_TouchActive && m_GestureTimer == null;
    }

    public float getSwipeX() {
        return m_SwipeX;
    }

    public float getSwipeY() {
        return m_SwipeY;
    }

    /**
     * The check is repeated on the UI thread because the touch may have ended, or turned into a
     * swipe, after the timer thread posted this call. The start point is copied before
     * clearGesture resets it to -1.
     */
    protected void fireGestureSwipeStart() {
        if (isGestureActive()) {
            float x = m_GestureStartX;
            float y = m_GestureStartY;
            clearGesture();
            fireSwipeStart(x, y);
        }
    }

    /**
     * The position is stored even when swipes are off or no listener is set, so getSwipeX and
     * getSwipeY follow the touch either way.
     */
    protected void fireSwipeStart(float x, float y) {
        m_SwipeX = x;
        m_SwipeY = y;
        if (m_SwipeEnabled && m_SwipeListener != null) {
            m_SwipeListener.onSwipeStart((int)x, (int)y);
        }
    }

    protected void fireSwipeMove(float x, float y) {
        m_SwipeX = x;
        m_SwipeY = y;
        if (m_SwipeEnabled && m_SwipeListener != null) {
            m_SwipeListener.onSwipeMove((int)x, (int)y);
        }
    }

    /**
     * The stored swipe point is reset, but the listener still gets the real end point, cut to
     * whole pixels.
     */
    protected void fireSwipeStop(float x, float y, boolean canceled) {
        m_SwipeY = -0.0f;
        m_SwipeX = -0.0f;
        if (m_SwipeEnabled && m_SwipeListener != null) {
            m_SwipeListener.onSwipeStop((int)x, (int)y, canceled);
        }
    }

    /**
     * Every handler does its view work through Utils.runOnUiThread. Captions are cleared whenever
     * playback stops streaming, an error is set, the heartbeat fails or the media ends.
     */
    protected SherbetPlayerControl.Listener sherbetPlayerListener = new SherbetPlayerControl.Listener() {

        @Override
        public void onRemoteStatusChanged() {
            Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                @Override
                public void run() {
                    PlayerFrame.this.updateStatusContent();
                }
            });
        }

        @Override
        public void onCCResourceDisplay(final int command, final int regionId, final int animationTime, final int endOfGroup, final int posFromLeft, final int posFromTop, final int imageWidth, final int imageHeight, final int imageSize, final byte[] imageBuffer) {
            Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                @Override
                public void run() {
                    PlayerFrame.this.updateClosedCaption(command, regionId, animationTime, endOfGroup, posFromLeft, posFromTop, imageWidth, imageHeight, imageSize, imageBuffer);
                }
            });
        }

        @Override
        public void onStatusChanged() {
            // The streaming check is made in the calling thread, before posting. Only the clearing
            // runs on the UI thread.
            if (!SherbetPlayerControl.getInstance().isPlayStatusStreaming()) {
                Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                    @Override
                    public void run() {
                        PlayerFrame.this.clearCC();
                    }
                });
            }
        }

        @Override
        public void onErrorStateChanged() {
            if (SherbetPlayerControl.getInstance().isError()) {
                Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                    @Override
                    public void run() {
                        PlayerFrame.this.clearCC();
                    }
                });
            }
        }

        @Override
        public void onHeartbeatStatusChanged() {
            if (SherbetPlayerControl.getInstance().isHeartbeatStatusFailed()) {
                Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                    @Override
                    public void run() {
                        PlayerFrame.this.clearCC();
                    }
                });
            }
        }

        @Override
        public void onMediaEnded() {
            Utils.runOnUiThread(PlayerFrame.this, new Runnable() {
                @Override
                public void run() {
                    PlayerFrame.this.clearCC();
                }
            });
        }
    };

    /**
     * Used only when there was no player at activate. It keeps the surface colour in step with
     * data readiness, and it does nothing once a player instance exists.
     */
    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {

        @Override
        public void onStatusChanged() {
            if (SherbetPlayerControl.getInstance() == null) {
                m_SurfaceView.setBackgroundColor(SherbetData.getInstance().isReady() ? 0xFF000080 : 0xFF000000);
            }
        }
    };

}
