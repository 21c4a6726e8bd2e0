/*
 * Shows a list of remote players loaded from the shared Remote and moves playback to the player
 * the user taps. The constructor starts a load, and remoteListener reports when it finishes;
 * updateList then picks a header (first-use instructions, an empty-list notice with a rescan
 * button, or a title row) and refreshes the adapter rows. A tap stores m_Player and calls
 * movePlay, which starts a stopped player, pushes play data, or connects through
 * SherbetPlayerControl. Status callbacks then run movePlayStatus, which finishes, fails, or closes
 * the panel. One progress dialog is reused for every step and is dismissed when the panel leaves
 * its window.
 */
package com.galdemex.sherbet.ui.moveplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Remote;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.TimerTask;

public class RemotePlayersPanel extends ListView {

    /**
     * Row height in pixels after scaling. Every nested view below also uses it as the side margin
     * and the unit for vertical spacing.
     */
    protected static final int m_ContentHeight = Screen.ddpY(Screen.isTablet() ? 60 : 50);
    /**
     * Used as the gap between the header icon and its text, and as extra bottom space when the
     * panel measures its own height.
     */
    protected static final int m_GutterX = Screen.ddpX(10);

    /**
     * Tablets get larger type than phones throughout the panel.
     */
    protected int m_TitleTextFontSize = Screen.isTablet() ? 30 : 26;
    protected int m_TitleTextFontStyle = Font.Style.Bold;
    protected int m_ItemTextSmallFontSize = Screen.isTablet() ? 16 : 14;
    protected int m_ItemTextFontSize = Screen.isTablet() ? 20 : 18;
    protected int m_ItemTextFontStyle = Font.Style.Regular;

    /**
     * Colors are ARGB. The normal background has alpha 00, so it is fully transparent. The
     * selected background color is only used here for the header separator line.
     */
    protected int m_ItemNormalTextColor = 0xFF8A8A8A;
    protected int m_ItemSelectedTextColor = 0xFFEDEDED;
    protected int m_ItemNormalBackColor = 0x00050505;
    protected int m_ItemSelectedBackColor = 0x80808080;


    private Adapter m_Adapter;
    /**
     * Created lazily by showProgress. hideProgress only hides it so it can be reused, and
     * onDetachedFromWindow dismisses it and sets it to null.
     */
    protected ProgressDialog m_ProgressBar = null;

    /**
     * Set by a row tap and read by movePlay and by onStarted. It is cleared when a started player
     * forces a reload.
     */
    protected Remote.Player m_Player = null;
    /**
     * Receives load and start results from the shared Remote while the panel is attached.
     */
    private Remote.Listener remoteListener = new Remote.Listener() {
        @Override
        public void onComplete() {
            // devicesLoaded touches views and the dialog, so the callback is posted to the UI
            // thread.
            Utils.runOnUiThread(RemotePlayersPanel.this, new Runnable() {
                @Override
                public void run() {
                    devicesLoaded();
                }
            });
        }

        @Override
        public void onStarted(boolean noWait) {

            // This deeplink test comes before the noWait test. A player started with startNoWait
            // for a deeplink is therefore handed off here and never reaches movePlay.
            if ((SherbetData.getInstance().getDeeplinkUri() != null) &&
                    (m_Player.getType() == Remote.Player.Type.Samsung)) {

                // a deeplink is handed off: close the panel and exit
                hideProgress();

                MainFrame.getInstance().showRemotePlayersPanel(false);
                MainFrame.getInstance().exit(true);

            } else if (noWait) {
                hideProgress();
                movePlay();
            } else {
                // For a normal start the list is loaded again and m_Player is cleared, so the next
                // action needs a new tap on the reloaded rows.
                showProgress("Refreshing...");
                m_Player = null;
                SherbetData.getInstance().getRemote().load();
            }
        }


    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps the Remote from calling into a panel
        // that is no longer in a window.
        SherbetData.getInstance().getRemote().addListener(remoteListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        SherbetData.getInstance().getRemote().removeListener(remoteListener);
        // The dialog belongs to the activity window, so it is dismissed here rather than left
        // showing after the panel is gone.
        if (m_ProgressBar != null) {
            m_ProgressBar.dismiss();
            m_ProgressBar = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Added only while a connect or push is pending. movePlayStatus removes it at the first status
     * change it sees.
     */
    private SherbetPlayerControl.Listener m_MovePlayListener = new SherbetPlayerControl.Listener() {
        @Override
        public void onRemoteStatusChanged() {
            Utils.runOnUiThread(RemotePlayersPanel.this, new Runnable() {
                @Override
                public void run() {
                    movePlayStatus();
                }
            });
        }
    };

    private boolean m_NotFirstTime;
    private LinearLayout m_Header;

    public RemotePlayersPanel(Context context) {
        super(context);

        // Discovery starts right away. Its result reaches devicesLoaded through remoteListener
        // once that listener is registered on attach.
        SherbetData.getInstance().getRemote().load();

        setBackgroundColor(0x80252525);
        setDivider(null);
        setDividerHeight(0);
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This flag is written by onFirstTimeDone and decides whether the instructions are shown
        // instead of the player list.
        m_NotFirstTime = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("moveplay_shown", false);

        m_Adapter = new Adapter();

        m_Header = new LinearLayout(context);
        m_Header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_Header.setOrientation(LinearLayout.VERTICAL);
        // The wrapper is a non-selectable header at list position 0. On older Android versions a
        // header must be added before setAdapter, so this order matters.
        this.addHeaderView(m_Header, null, false);

        setAdapter(m_Adapter);

        View header;

        // On first use the adapter is given no Remote, so getCount returns 0 and only the
        // instructions show.
        if (m_NotFirstTime) {
            m_Adapter.setRemote(SherbetData.getInstance().getRemote());
            if (m_Adapter.getCount() <= 0) {
                header = new ListEmpty(context);
            } else {
                header = new Header(context);
            }
        }
        else {
            header = new FirstTimeInstructions(context);
        }

        m_Header.addView(header);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header wrapper, so players are indexed at position - 1. For
                // example, tapping position 3 selects players().get(2).
                if (position > 0) {
                    m_Player = SherbetData.getInstance().getRemote().players().get(position - 1);
                    movePlay();
                }
                Log.d("Sherbet", "RemotePlayersPanel.onItemClick " + position);
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int Width = getMeasuredWidth();
        int Height = getMeasuredHeight();

        // If the height is not exact, it is derived from the content. For example, a 200 px
        // header, 3 players, a 50 px row and a 10 px gutter give 360. Under AT_MOST with a limit
        // of 300, the height is clamped to 300.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            Height = m_Header.getMeasuredHeight() + (m_Adapter.getCount() * m_ContentHeight) + m_GutterX;
            if ((MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) && (Height > MeasureSpec.getSize(heightMeasureSpec)))
                Height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(Width, Height);
    }

    /**
     * Centers the view vertically inside a band of ItemHeight. For example, a band of 50 and a
     * view 30 high gives Y = Top + 10. The view keeps its measured size.
     */
    private static void PositionView(View view, int Left, int Top, int ItemHeight) {
        int Y = Top + ((ItemHeight - view.getMeasuredHeight()) /2);
        view.layout(Left, Y, Left + view.getMeasuredWidth(), Y + view.getMeasuredHeight());
    }

    /**
     * commit writes synchronously, so the flag is stored before updateList swaps the instructions
     * for the list.
     */
    private void onFirstTimeDone() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefsEditor.putBoolean("moveplay_shown", true);
        prefsEditor.commit();
        m_NotFirstTime = true;
        updateList();
    }

    /**
     * Does nothing until first use is done. Otherwise it rebinds the adapter and replaces the
     * header: the empty notice when there are no players, the title row when there are some.
     */
    private void updateList() {
        if (m_NotFirstTime) {
            m_Adapter.setRemote(SherbetData.getInstance().getRemote());
            View HeaderView;
            if (m_Adapter.getCount() <= 0)
                HeaderView = new ListEmpty(getContext());
            else
                HeaderView = new Header(getContext());

            m_Header.removeAllViews();
            m_Header.addView(HeaderView);

            // The header content may have changed size, so the popup that holds this panel is laid
            // out again when a main frame exists.
            MainFrame mf = MainActivity.getInstanceMainFrame(getContext());
            if (mf != null)
                mf.layoutRemotePlayersPopup();

            m_Adapter.notifyDataSetChanged();
            // The panel's own height depends on the row count through onMeasure, so its parent
            // must re-measure it.
            getParent().requestLayout();
        }
    }

    protected void showProgress(String Message) {
        if (m_ProgressBar == null) {
            m_ProgressBar = new ProgressDialog(getContext());
            // Cancelable, so the back key can dismiss the spinner.
            m_ProgressBar.setCancelable(true);
            m_ProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        m_ProgressBar.setMessage(Message);
        m_ProgressBar.show();
    }

    protected void hideProgress() {
        if (m_ProgressBar != null) {
            // hide keeps the dialog instance for the next showProgress call. The panel is also
            // made visible again.
            m_ProgressBar.hide();
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner stays up until remoteListener's onComplete reaches devicesLoaded, which hides
     * it.
     */
    private void onRescan() {
        showProgress("Searching...");
        SherbetData.getInstance().getRemote().load();
    }

    private void devicesLoaded() {
        hideProgress();
        updateList();
    }

    /**
     * Hides any spinner and shows a simple alert with one OK button that has no action.
     */
    private void movePlayFailed() {
        hideProgress();
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(App.appTitle);
        alertDialog.setMessage("Operation Failed");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }
    private void movePlayStatus() {

        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        // Removed at the first status, so each connect or push attempt is handled once. A new
        // attempt must add the listener again.
        player.removeListener(m_MovePlayListener); // get one off notification

        switch (player.getRemoteEventStatus()) {
            // The play data is sent, then movePlayDone runs on the UI thread 250 ms later.
            case SherbetPlayerControl.RemoveEventStatus.PushedToTv: {
                player.sendMovePlayData();

                // play done in 250ms
                Utils.scheduleOnce(new TimerTask() {
                    public void run() {

                        Utils.runOnUiThread(RemotePlayersPanel.this, new Runnable() {
                            @Override
                            public void run() {
                                movePlayDone();
                            }
                        });
                    }
                }, 250);
                break;
            }
            // Both failure statuses share the same alert.
            case SherbetPlayerControl.RemoveEventStatus.PushToTvFailed:
            case SherbetPlayerControl.RemoveEventStatus.ConnectionToTvFailed: {
                movePlayFailed();
                break;
            }
            // Once connected, the spinner is hidden and the panel is closed through the main
            // frame, if one exists.
            case SherbetPlayerControl.RemoveEventStatus.ConnectedToTv: {
                hideProgress();

                MainFrame frame = MainActivity.getInstanceMainFrame(getContext());
                if (frame != null)
                    frame.showRemotePlayersPanel(false);
                break;
            }
            // Other statuses are ignored. The listener has already been removed, so no later
            // status is handled for this attempt.
            default: {
                break;
            }
        }
    }

    /**
     * Disconnects the remote session and then exits through the main activity.
     */
    private void movePlayDone() {
        hideProgress();
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        player.remotePlayDisconnect();
        MainActivity.getInstance().exit(true);
    }

    /**
     * The listener is added before the connect call so a status raised during the call is not
     * missed. A non-zero return counts as failure; the listener is removed and the alert is shown
     * at once.
     */
    private void movePlayConnect() {
        SherbetPlayerControl player = SherbetPlayerControl.getInstance();

        player.addListener(m_MovePlayListener); // get continuous notification
        showProgress("Connecting...");

        if (player.remotePlayConnect(m_Player) != 0) {
            player.removeListener(m_MovePlayListener);
            movePlayFailed();
        }
    }


    /**
     * Chooses an action for m_Player. If it has an id, play data is pushed when a deeplink is set
     * and the player type matches, and otherwise the player is connected. With no id, a "stopped"
     * player is started. A player with no id in any other state gets no action.
     */
    protected void movePlay() {

        SherbetData SD = SherbetData.getInstance();
        if (m_Player != null) {

            if (m_Player.getId() != null) {
                SherbetPlayerControl player = SherbetPlayerControl.getInstance();

                if ((SD.getDeeplinkUri() != null) &&
                        (m_Player.getType() == Remote.Player.Type.Samsung)) {

                    // for a deeplink we try to push the play data
                    showProgress("Pushing...");

                    player.addListener(m_MovePlayListener); // get continuous notification
                    // A non-zero return from the push call means immediate failure, handled the
                    // same way as in movePlayConnect.
                    if (player.remotePlayPush(m_Player) != 0) {
                        player.removeListener(m_MovePlayListener);
                        movePlayFailed();
                    }

                    return;
                }

                movePlayConnect();

                return;
            }

            // start a stopped remote player
            if (m_Player.getState().equals("stopped")) {

                showProgress("Starting...");

                // Which start method is used decides the noWait flag that the Remote later passes
                // back to onStarted.
                if ((SD.getDeeplinkUri() != null) &&
                        (m_Player.getType() == Remote.Player.Type.Samsung)) {

                    // for a deeplink the player is started without waiting
                    SD.getRemote().startNoWait(m_Player);

                } else {
                    SD.getRemote().start(m_Player);
                }

                return;
            }
        }

        if (m_Player != null)
		{
		   if (m_Player.getId() != null)
		   {
              movePlayConnect();
		   }
		}

    }

    /**
     * First-use screen: a title, two text blocks, and a button that calls onFirstTimeDone, stacked
     * vertically with margins of m_ContentHeight.
     */
    private class FirstTimeInstructions extends ViewGroup {
        private TextView m_Title;
        private TextView m_Description;
        private TextView m_Text;
        private TextButtonControl m_Button;
        public FirstTimeInstructions(Context context) {
            super(context);

            setBackgroundColor(m_ItemNormalBackColor);

            m_Title = Utils.createLabel(this, Screen.isTablet() ? "Use your tablet to control your TV!" : "Use your phone to control your TV!", m_TitleTextFontSize, m_ItemNormalTextColor, m_TitleTextFontStyle, false);
            m_Description = Utils.createLabel(this, "Pause, rewind and fast foward right to the scene you're looking for. Easy!", m_ItemTextFontSize, m_ItemSelectedTextColor, m_ItemTextFontStyle, false);
            m_Text = Utils.createLabel(this, "Works with Blockbuster Instant Video on Roku and Samsung Smart TVs and Blu-ray Players.", m_ItemTextSmallFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle, false);
            m_Button = new TextButtonControl(this, "GET STARTED!", m_TitleTextFontSize, m_ItemNormalTextColor, m_TitleTextFontStyle);
            m_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFirstTimeDone();
                }
            });

            m_Button.setBackgroundColor(0x80C0C0C0);
            m_Button.setTitleGradientColors(Utils.scheduleGradientColors());
            m_Button.setPadding(20, 10, 20, 10);

        }

        /**
         * With an exact width of 400 and a 50 px row, the children are measured at exactly 300
         * wide. The height is 150 plus the four child heights. Layout uses 50 on top and three
         * gaps of 25, leaving 25 below the button.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int SpecWidth = 0;
            int Width = 0;
            int Height = m_ContentHeight * 3;

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                Width = MeasureSpec.getSize(widthMeasureSpec);
                SpecWidth = MeasureSpec.makeMeasureSpec(Width - (m_ContentHeight *2), MeasureSpec.EXACTLY);
            }

            // A spec of 0 is UNSPECIFIED with size 0, so without an exact width the labels and the
            // button measure at their natural size.
            m_Title.measure(SpecWidth, 0);
            m_Description.measure(SpecWidth, 0);
            m_Text.measure(SpecWidth, 0);
            m_Button.measure(0, 0);

            // Without an exact width, the widest label plus a margin on each side sets the width.
            if (Width == 0)
                Width = Math.max(Math.max(m_Title.getMeasuredWidth(), m_Description.getMeasuredWidth()), m_Text.getMeasuredWidth()) + (m_ContentHeight * 2);

            Height = Height + m_Title.getMeasuredHeight() + m_Description.getMeasuredHeight() + m_Text.getMeasuredHeight()+ m_Button.getMeasuredHeight();

            setMeasuredDimension(Width, Height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Work happens only when the bounds change. This includes rebuilding the title's
            // gradient shader across the current text width.
            if(changed) {
                int Y = m_ContentHeight;
                int X = m_ContentHeight;

                int Width = (right-left) - (m_ContentHeight*2);

                m_Title.layout(X, Y, X + Width, Y + m_Title.getMeasuredHeight());

                Y += m_Title.getMeasuredHeight() + (m_ContentHeight / 2);
                LinearGradient gradient = new LinearGradient(0, 0, Width, 0, Utils.scheduleGradientColors(), new float[]{0,1}, Shader.TileMode.CLAMP);
                m_Title.getPaint().setShader(gradient);

                m_Description.layout(X, Y, X + Width, Y + m_Description.getMeasuredHeight());

                Y += m_Description.getMeasuredHeight() + (m_ContentHeight / 2);
                m_Text.layout(X, Y, X + Width, Y + m_Text.getMeasuredHeight());

                Y += m_Text.getMeasuredHeight() + (m_ContentHeight / 2);
                // Centers the button. For example, a Width of 300 and a button 120 wide give X =
                // 50 + 90 = 140 with a 50 px row.
                X += ((Width - m_Button.getMeasuredWidth()) / 2);
                m_Button.layout(X, Y, X + m_Button.getMeasuredWidth(), Y +m_Button.getMeasuredHeight());
            }
        }

    }

    /**
     * Shown when the list is empty. Its button calls onRescan to search again.
     */
    private class ListEmpty extends ViewGroup {
        private TextView m_Title;
        private TextButtonControl m_Button;
        public ListEmpty(Context context) {
            super(context);

            setBackgroundColor(m_ItemNormalBackColor);
            m_Title = Utils.createLabel(this, "No Devices Found.", m_TitleTextFontSize, m_ItemNormalTextColor, m_TitleTextFontStyle);
            m_Button = new TextButtonControl(this, "CHECK AGAIN", m_TitleTextFontSize, m_ItemSelectedTextColor, m_TitleTextFontStyle);
            m_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRescan();
                }
            });
            m_Button.setBackgroundColor(0xFF606060);
            m_Button.setTitlePadding(20, 10, 20, 10);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int SpecWidth = 0;
            int Width = 0;
            // The height is two row heights plus the title and button heights. Layout uses one row
            // height on top and half a row as the gap, leaving half a row below the button.
            int Height = m_ContentHeight * 2;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                Width = MeasureSpec.getSize(widthMeasureSpec);
                SpecWidth = MeasureSpec.makeMeasureSpec(Width - (m_ContentHeight *2), MeasureSpec.EXACTLY);
            }

            m_Title.measure(0, 0);
            m_Button.measure(0, 0);

            if (Width == 0)
                Width = m_Title.getMeasuredWidth() + (m_ContentHeight * 2);

            Height = Height + m_Title.getMeasuredHeight() + m_Button.getMeasuredHeight();

            setMeasuredDimension(Width, Height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if(changed) {
                int Y = m_ContentHeight;
                int X = m_ContentHeight;

                int Width = (right-left) - (m_ContentHeight*2);

                // The title is centered inside the width left after the side margins.
                X += ((Width - m_Title.getMeasuredWidth()) / 2);
                m_Title.layout(X, Y, X + Width, Y + m_Title.getMeasuredHeight());

                Y += m_Title.getMeasuredHeight() + (m_ContentHeight/2);
                X = m_ContentHeight;
                X += ((Width - m_Button.getMeasuredWidth()) / 2);
                m_Button.layout(X, Y, X + m_Button.getMeasuredWidth(), Y + m_Button.getMeasuredHeight());
            }
        }

    }
    /**
     * Title row shown above a non-empty list: an icon and a short text in the first row band, with
     * a thin separator below.
     */
    private class Header extends ViewGroup {
        private TextView m_Text;
        private ImageView m_Icon;
        private View m_Seperator;

        public Header(Context context) {
            super(context);

            setBackgroundColor(m_ItemNormalBackColor);

            m_Text = Utils.createLabel(this, "Control your...", m_ItemTextFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle);
            m_Icon  = new ImageView(context);

            m_Icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_player_remote));
            addView(m_Icon);

            m_Seperator = new View(context);
            m_Seperator.setBackgroundColor(m_ItemSelectedBackColor);
            addView(m_Seperator);



        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int Width = 0;
            // With a 60 px row, the header is 90 high and the separator is drawn from 74 to 76,
            // centered on 75.
            int Height = (m_ContentHeight * 3)/2;

            m_Text.measure(0, 0);
            m_Icon.measure(0, 0);

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                Width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(Width, Height);
            } else {
                // With no exact width, the header needs a margin on each side plus the icon, the
                // gutter and the text.
                Width = m_Icon.getMeasuredWidth() + m_Text.getMeasuredWidth() + m_GutterX + (m_ContentHeight *2);
                setMeasuredDimension(Width, Height);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if(changed) {
                // Both icon and text are centered vertically in the top band one row high, with
                // the text placed after the icon and gutter.
                PositionView(m_Icon, m_ContentHeight, 0, m_ContentHeight);
                PositionView(m_Text, m_Icon.getMeasuredWidth() + m_GutterX + m_ContentHeight, 0, m_ContentHeight);

                int Y = (m_ContentHeight*5)/4;
                m_Seperator.layout(m_ContentHeight, Y -1, (right-left) - m_ContentHeight, Y +1);
            }
        }
    }


    /**
     * One list row: the player name above its description, inset from the left by one row height.
     */
    private class Item extends ViewGroup {
        private TextView m_Name;
        private TextView m_Device;


        public Item(Context context) {
            super(context);

            m_Name = Utils.createLabel(this, "", m_ItemTextFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle);
            m_Device = Utils.createLabel(this, "", m_ItemTextSmallFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle);
        }

        /**
         * Called for both new and recycled rows, so it resets both labels and requests a new
         * layout for the new text.
         */
        public void init(Remote.Player Player) {
            m_Name.setText(Player.getName());
            m_Device.setText(Player.getDescription());
            requestLayout();
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int Width = 0;

            m_Name.measure(0, 0);
            m_Device.measure(0, 0);

            // Rows always have a fixed height of m_ContentHeight. Only the width varies, taking
            // the exact width or the wider label plus side margins.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                Width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(Width, m_ContentHeight);
            } else {
                Width  = Math.max(m_Device.getMeasuredWidth(), m_Name.getMeasuredWidth());
                setMeasuredDimension(Width + (m_ContentHeight * 2), m_ContentHeight);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The two labels are centered as a block. For example, a row 50 high with labels 20
            // and 16 high gives Y = 7, and the description starts at 27.
            int Y = (bottom - top) - m_Name.getMeasuredHeight() - m_Device.getMeasuredHeight();
            Y = Y / 2;
            m_Name.layout(m_ContentHeight, Y, m_ContentHeight + m_Name.getMeasuredWidth(), Y + m_Name.getMeasuredHeight());
            Y += m_Name.getMeasuredHeight();

            m_Device.layout(m_ContentHeight, Y, m_ContentHeight + m_Device.getMeasuredWidth(), Y + m_Device.getMeasuredHeight());

        }
    }

    /**
     * Supplies one Item row per player of the bound Remote. Until setRemote is called it reports
     * no rows.
     */
    private class Adapter extends BaseAdapter {

        private Remote        m_Remote = null;

        @Override
        public int getCount() {
            return (m_Remote == null) ? 0 : m_Remote.players().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        public void setRemote(Remote Remote) {
            m_Remote = Remote;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Log.d("Sherbet", "RemotePlayersPanel.getView " + position);

            Item item;
            // Every row this adapter creates is an Item, so a recycled view is cast back and
            // filled again.
            if (view == null) {
                item = new Item(getContext());
            } else {
                item = (Item) view;
            }

            item.init(m_Remote.players().get(position));
            return item;
        }
    }

}
