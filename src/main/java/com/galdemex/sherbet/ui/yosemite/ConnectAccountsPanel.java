/*
 * Offers to link the user's account to a second account id held in SherbetData, showing both
 * e-mail addresses under an icon through the nested ConnectView. Connect posts that id to the
 * server, and linkContentListener parses the reply. On success it either sets the next status at
 * once or, when no matching payment method is known yet, reloads the payment types and lets
 * sherbetDataListener set the status. A failed link shows an error popup, and its EXIT button or
 * its dismissal exits MainActivity. No Thanks clears the stored ids and sets status 100.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.shared.PopupPanel;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ConnectAccountsPanel extends YosemiteBase {
    public ConnectAccountsPanel(Context context) {
        super(context);

        LinearLayout content = new LinearLayout(context);

        createTitle("CONNECT ACCOUNTS", Utils.scheduleGradientColors());

        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Content goes into a vertical child layout so the graphic, the message and the command
        // bar stack centred.
        m_ContentLayoutView.addView(content);

        // Add Connect Accountr graphics.
        content.addView(new ConnectView(context));

        // Add informational message(s).
        TextView content1View = createInfomation(content, "Connect your Samsung Account for one-click Samsung WatchON rentals on Samsung devices." );
        content1View.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        content1View.setPadding(0, 64, 0, 32);

        // Add Command Buttons.
        ViewGroup commandBar = createCommandBar(content);
        // The ids 1 and 2 are the cases OnButtonClick dispatches on.
        createCommandButton(commandBar, "Connect", Utils.scheduleGradientColors(), 1);

        createCommandButton(commandBar, "No Thanks", 2);

    }

    @Override
    public int getType() {
        return 2;
    }

    protected void OnButtonClick(TextButtonControl view) {
        switch (view.getId()) {
        case 1:
            // Add account to SherbetData.
            LinkAccount();
            break;

        case 2:
            // User declined: forget the Samsung ids and move on
            SherbetData sherbetData = SherbetData.getInstance();
            sherbetData.clearSamsungIds();
            sherbetData.setStatus(100);
            break;
        }
        Log.d("Yosemite", "ConnectAccountsPanel onClick " + view.getId());
    }

    private void LinkAccount() {
        // m_LinkRequest is cleared only in onComplete, so clicks while a link request is running
        // are ignored; the progress shown here is hidden by whichever path finishes the flow.
        if (m_LinkRequest == null) {
            showProgress();
            SherbetData sherbetData = SherbetData.getInstance();
            String linkURL = sherbetData.makeServerUrl("/v2/user/samsung_account.json");
            m_LinkRequest = new ContentRequest(linkURL, linkContentListener);
            m_LinkRequest.setMethod("POST");
            // The stored account id is posted as a single form field.
            m_LinkRequest.setPostData(new ContentRequest.PostData(new BasicNameValuePair("samsung_account_id", sherbetData.getSamsungId())));
            m_LinkRequest.execute();
        }
    }

    private ContentRequest m_LinkRequest = null;
    /**
     * This is set once the error popup exists; m_CommandButtonListener does nothing while it is
     * null.
     */
    protected PopupWindow m_CommandPopup = null;

    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
        public void onPaymentTypesUpdated() {
            SherbetData data = SherbetData.getInstance();
            // Removing itself first makes each registration handle just one payment-types update.
            data.removeListener(sherbetDataListener);

            hideProgress();
            // The reloaded payment types decide between status 8 and status 6.
            if (data.getHasSamsungMOP()) {
                data.setStatus(8);
            } else {
                data.setStatus(6);
            }
        }
    };

    private ContentRequest.Listener linkContentListener = new ContentRequest.Listener() {
        // This flag is shared between onPostExecute and onComplete of the listener and is set only
        // in onPostExecute.
        private boolean linkDone = false;
        public void onPostExecute(ContentRequest request) {
            try {
                JSONObject response = request.getObjectResponse();
                JSONObject user = response.getJSONObject("user");
                // Linking counts as done only when the reply holds a user object with a non-empty
                // guid.
                linkDone = user.getString("guid").length() > 0;
                if (linkDone) {
                    // If method_of_payment is missing or malformed, the exception is caught after
                    // linkDone was already set true, so onComplete still treats the link as done.
                    JSONObject mop = response.getJSONObject("method_of_payment");
                    SherbetData.getInstance().getPaymentTypes().addPayment(mop);
                }
            } catch (Exception e) {
                Log.d("Yosemite", "Link account failed");
            }
        }

        public void onComplete(ContentRequest request) {
            Log.d("Yosemite", "Link account Done");
            // It is cleared before branching so a later Connect click can start a new request.
            m_LinkRequest = null;

            if (linkDone) {
                SherbetData data = SherbetData.getInstance();
                // When the payment method is not known yet, progress stays visible until
                // sherbetDataListener receives the reloaded payment types.
                if (!data.getHasSamsungMOP()) {
                    data.addListener(sherbetDataListener);
                    data.reloadPaymentTypes();
                } else {
                    data.setStatus(8);
                    hideProgress();
                }
            } else {
                PopupPanel panel = new PopupPanel(getContext());
                ViewGroup contentLayout = panel.layout();

                hideProgress();
                contentLayout.setPadding(10, 25, 10, 25);
                // Dismissing the popup by any means exits MainActivity, the same end as the EXIT
                // button.
                panel.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        MainActivity.getInstance().exit(false);
                    }
                });
                Utils.createLabel(contentLayout, "Link Accounts."
                        , ErrorHeadingFontSize, ErrorHeadingTextColor, Gravity.RIGHT, false).setPadding(0,0,0,10);
                Utils.createLabel(contentLayout, "An error occurred while trying to link your Samsung account to your " + App.appTitle + " account."
                        , ErrorMessageFontSize, ErrorMessageTextColor, Gravity.LEFT, false).setPadding(0,0,0,10);
                Utils.createLabel(contentLayout, "Select Exit to return to Yosemite." // TODO: String
                        , ErrorMessageFontSize, ErrorMessageTextColor, Gravity.LEFT, false).setPadding(0,0,0,10);

                MultilineLinearLayout commandBar = new MultilineLinearLayout(getContext());
                commandBar.setPadding(0, 0, 0, 10);
                commandBar.setGutter(10, 10);
                contentLayout.addView(commandBar);

                Button exitButton = Utils.createButton(commandBar, "EXIT", ErrorButtonBackColor, ErrorButtonFontSize, ErrorButtonTextColor);
                exitButton.setId(2);
                // EXIT goes to m_CommandButtonListener, which clears the stored ids before
                // exiting.
                exitButton.setOnClickListener(m_CommandButtonListener);

                // It is assigned before show so that the EXIT handler finds it non-null.
                m_CommandPopup = panel;

                panel.show(m_ContentLayoutView, m_ContentLayoutView.getWidth());
            }
        }
    };

    protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_CommandPopup != null) {
                SherbetData data = SherbetData.getInstance();
                data.clearSamsungIds();
                MainActivity.getInstance().exit(false);
            }
        }
    };

    /**
     * Lays out the icon centred at the top, with the two e-mail labels on one row below it,
     * mirrored around the centre line.
     */
    public static class ConnectView extends ViewGroup {
        public ConnectView(Context context) {
            super(context);

            SherbetData data = SherbetData.getInstance();

            m_Icon = new ImageView(context);
            m_Icon.setImageResource(R.drawable.connect_accounts_icons);
            // Children are measured once here with unspecified specs, so their natural sizes,
            // fixed at construction, drive both onMeasure and onLayout.
            m_Icon.measure(
                    MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED
            );
            addView(m_Icon);

            m_BlockBusterEmail = Utils.createLabel(this, data.getUser().email(), 16, 0xFFA0A0A0);
            m_BlockBusterEmail.measure(
                    MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED
            );

            m_SamsungEmail = Utils.createLabel(this, data.getSamsungLoginName(), 16, 0xFFA0A0A0);
            m_SamsungEmail.measure(
                    MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED
            );
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Despite its name, width is the horizontal centre, half the view's width.
            int width = (r - l) / 2;

            int imageWidth = m_Icon.getMeasuredWidth();
            int imageHeight = m_Icon.getMeasuredHeight();

            m_Icon.layout(width - (imageWidth / 2), 0, (width - (imageWidth / 2)) + imageWidth, imageHeight);

            int top = imageHeight;

            // The two e-mail labels sit on either side of the center, half the separator apart from it.
            imageWidth = m_BlockBusterEmail.getMeasuredWidth();
            // For example, a 400-pixel view gives a centre of 200; with the 66-pixel separator, a
            // first label 120 wide spans 47 to 167 and the second label starts at 233.
            m_BlockBusterEmail.layout(
                    (width - m_TextSeperator / 2) - imageWidth,
                    top,
                    ((width - m_TextSeperator / 2)) - imageWidth + imageWidth,
                    top + Math.max(m_BlockBusterEmail.getMeasuredHeight(), m_SamsungEmail.getMeasuredHeight())
            );

            // Both labels take the taller of the two measured heights so that their row has a
            // single height.
            imageWidth = m_SamsungEmail.getMeasuredWidth();
            m_SamsungEmail.layout(
                    (width + m_TextSeperator / 2),
                    top,
                    ((width + m_TextSeperator / 2)) + imageWidth,
                    top + Math.max(m_BlockBusterEmail.getMeasuredHeight(), m_SamsungEmail.getMeasuredHeight())
            );
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure specs passed in are ignored; the size comes only from the children's
            // stored measurements.
            int width = m_Icon.getMeasuredWidth();

            int height = m_Icon.getMeasuredHeight();

            // Each half of the text row must fit the wider label: labels 120 and 150 wide give 2 ×
            // 150 + 66 = 366 pixels, which keeps the row symmetric.
            int textWidth = Math.max(m_BlockBusterEmail.getMeasuredWidth(), m_SamsungEmail.getMeasuredWidth()) * 2
                    + m_TextSeperator;

            setMeasuredDimension(
                    Math.max(width, textWidth),
                    height
                            + Math.max(m_BlockBusterEmail.getMeasuredHeight(), m_SamsungEmail.getMeasuredHeight())
            );
        }

        protected ImageView m_Icon = null;
        protected TextView m_BlockBusterEmail = null;
        protected TextView m_SamsungEmail = null;
        public static final int m_TextSeperator = 66; // in pixels
    };


    /**
     * Font sizes and colors for the link-error popup built in linkContentListener.
     */
    public static final int ErrorHeadingFontSize = 22;
    public static final int ErrorHeadingTextColor = 0xFFC3C3C3;

    public static final int ErrorMessageFontSize = 22;
    public static final int ErrorMessageTextColor = 0xFFFF6600;

    public static final int ErrorButtonFontSize = 20;
    public static final int ErrorButtonBackColor = 0xFF5E5E5E;
    public static final int ErrorButtonTextColor = 0xFFA0A0A0;
}
