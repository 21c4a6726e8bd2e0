/*
 * Builds the account-creation screen, which greets the user by a stored given or family name and,
 * on Next, posts the email and password to the server's /v3/user.json in a background AsyncTask.
 * CreateUser starts a CreateUserTask whose onPreExecute records it in m_CreateUserTask; isBusy
 * checks that field to block a second submission, and goBack cancels it. doInBackground signs and
 * sends the form, keeps the status code and pulls a message out of the reply. onPostExecute runs
 * on the UI thread: on a 201 it starts a login with the same credentials, and otherwise it shows a
 * PopupMessagePanel chosen by the message text, whose buttons all go through
 * m_CommandButtonListener.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccountPanel extends YosemiteBase
{
    public EditText m_UserEmailEdit;
    public EditText m_UserPasswordEdit;

    protected TextButtonControl m_NextButton;
    protected TextView m_StatusView;
    /**
     * Set only in the task's onPreExecute and cleared in onPostExecute or goBack; while it is
     * non-null, isBusy reports true and Next does nothing.
     */
    private CreateUserTask m_CreateUserTask = null;

    public CreateAccountPanel(Context context)
    {
        super(context);

        SherbetData sherbetData = SherbetData.getInstance();

        // The given name wins and the family name is the fallback, so with a given name of Ann the
        // greeting reads "Hello, Ann!", and with neither name stored it reads "Hello!".
        String nameAdd;

        if (sherbetData.getSamsungGivenName() != null) {
            nameAdd = sherbetData.getSamsungGivenName();
        } else {
            nameAdd = sherbetData.getSamsungFamilyName();
        }
        // An empty string here keeps the leading comma out of the greeting when no name is known.
        if (nameAdd == null) {
            nameAdd = "";
        } else {
            nameAdd = String.format(", %s", nameAdd);
        }

        createTitle("WELCOME", Utils.scheduleGradientColors());
        createInfomation("<b>Hello" + nameAdd + "!</b> Create your " + App.appTitle + " account." +
                " We've pre-filled the email address used for your Samsung login." +
                " You'll need to create a password.").setPadding(0, 0, 0, 32);

        createLoginFields();

        m_StatusView = createStatus("");
        // The value is 24 on a tablet and 6 otherwise, passed through Screen.ddpY and then used as
        // both top and bottom padding of the status line.
        int nPadding = Screen.ddpY(Screen.isTablet() ? 24 : 6);
        m_StatusView.setPadding(0, nPadding, 0, nPadding);

        ViewGroup commandBar = createCommandBar();
        // Ids 1 and 2 given to these buttons are the values OnButtonClick switches on.
        m_NextButton = createCommandButton(commandBar, "Next", Utils.scheduleGradientColors(), 1);
        createCommandButton(commandBar, "Back", 2);
    }

    public int getType()
    {
        return 5;
    }

    protected void OnButtonClick(TextButtonControl button)
    {
        switch (button.getId())
        {
        case 1:
            // Ignored while a create request is running, a popup is open or SherbetData reports a
            // login in progress, so repeated taps can't start overlapping requests.
            if (!isBusy()) {
                CreateUser();
            }
            break;
        case 2:
            goBack();
            break;
        }
        
        Log.d("Yosemite", "ConnectAccountsPanel onClick "+ button.getId());
    }

    public boolean goBack()
    {
        // cancel(false) does not interrupt the request. Because the task was cancelled, AsyncTask
        // calls onCancelled instead of onPostExecute, so no result popup or login follows once the
        // user has left.
        if (m_CreateUserTask != null) {
            m_CreateUserTask.cancel(false);
            m_CreateUserTask = null;
        }
        PopupMessagePanel.dismissActivePanel();
        SherbetData.getInstance().setStatus(1);
        return(true);
    }

    /**
     * Shared by every popup this panel shows. Any button dismisses the popup, but only id 1, which
     * is used solely by the Continue button of the account-exists popup, moves to status 2; id 2
     * leaves the user on this panel to try again.
     */
    protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            PopupMessagePanel.dismissActivePanel();
            if (view.getId() == 1) {
                SherbetData.getInstance().setStatus(2);
            }
        }
    };

    /**
     * The email and password come from user() and password(). If either is empty, nothing happens
     * and no message is shown.
     */
    private void CreateUser()
    {
        String userEmail = user();
        String userPassword = password();
        if (userEmail.length() > 0 && userPassword.length() > 0) {
            new CreateUserTask(userEmail, userPassword).execute();
        }
    }

    private boolean isBusy()
    {
        return(m_CreateUserTask != null || PopupMessagePanel.activePanel() != null ||
            SherbetData.getInstance().loggingIn());
    }

    private class CreateUserTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * True only when the server answers 201. It stays false on any exception, which sends
         * onPostExecute to the error popup.
         */
        private boolean m_Succeeded = false;
        /**
         * Stays null when an exception stops doInBackground before parsing; onPostExecute turns
         * null into an empty string before matching on it.
         */
        private String m_Message = null;
        private String m_UserEmail = null;
        private String m_UserPassword = null;

        private int m_ResponseCode = 0;

        public CreateUserTask(String userEmail, String userPassword)
        {
            super();
            m_UserEmail = userEmail;
            m_UserPassword = userPassword;
        }

        protected void onPreExecute()
        {
            // Runs on the UI thread inside execute(), so the busy state is in place before another
            // click can be handled.
            m_CreateUserTask = this;
            m_NextButton.setProgress(true);
            m_StatusView.setText("Creating account...");
            requestLayout();
        }

        protected Void doInBackground(Void... values)
        {
            HttpClient httpclient = null;
            try {

                SherbetData sherbetData = SherbetData.getInstance();

                CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                        sherbetData.getConsumerKey(), sherbetData.getConsumerSecret());
                httpclient = new DefaultHttpClient();

                HttpPost httppost = new HttpPost(sherbetData.makeServerUrl("/v3/user.json"));

                // The panel collects the password once, so the same value fills both password and
                // password_confirmation.
                ContentRequest.PostData params = new ContentRequest.PostData(new BasicNameValuePair("email", m_UserEmail));
                params.add(new BasicNameValuePair("password", m_UserPassword));
                params.add(new BasicNameValuePair("password_confirmation", m_UserPassword));

                // Both names give "Ann Lee", a single name is sent alone, and with neither name
                // stored the name field is left out.
                String userName = sherbetData.getSamsungGivenName();
                if (userName == null) {
                    userName = sherbetData.getSamsungFamilyName();
                } else if (sherbetData.getSamsungFamilyName() != null) {
                    userName += " " + sherbetData.getSamsungFamilyName();
                }
                if (userName != null) {
                    params.add(new BasicNameValuePair("name", userName));
                }

                httppost.setEntity(new UrlEncodedFormEntity(params));

                synchronized (consumer) {
                    // Signing happens after setEntity so the form parameters are already on the
                    // request when it is signed.
                    consumer.sign(httppost);
                }

                HttpResponse response = httpclient.execute(httppost);
                m_ResponseCode = response.getStatusLine().getStatusCode();

                InputStream inStream = null;
                try {
                    // A failure to open the body is only logged; result then stays null and the
                    // message ends up empty.
                    inStream = response.getEntity().getContent();
                } catch (Exception e) {
                    Log.d("Yosemite", "Create user: HttpPost failed: " + e.toString());
                }

                String result = null;
                // A cancelled task skips reading the body.
                if (inStream != null && !isCancelled()) {
                    result = Utils.convertStreamToString(inStream).trim();
                }

                response.getEntity().consumeContent();

                Log.d("Yosemite", "Create user: HttpPost succeeded: " + result);

                // Only 201 counts as success. Any other code, including 200, leads to an error
                // popup.
                m_Succeeded = m_ResponseCode == 201;

                // A JSON object's "message" may be a string, used as is, or an object of field
                // errors, where the first key and its value are joined: {"message":{"email":"has
                // already been taken"}} gives "email has already been taken". A body that is not
                // JSON is used whole. A missing key or a parse error gives an empty message.
                if (result != null && result.length() > 0) {
                    try {
                        if (result.startsWith("{")) {
                            JSONObject json = new JSONObject(result);
                            Object messageObject = json.get("message");
                            if (messageObject instanceof String) {
                                m_Message = (String)messageObject;
                            } else
                            if (messageObject instanceof JSONObject) {
                                JSONObject messageJSON = (JSONObject)messageObject;
                                JSONArray messageKeys = messageJSON.names();
                                if (messageKeys != null) {
                                    m_Message = messageKeys.getString(0);
                                    m_Message += " " + messageJSON.getString(m_Message);
                                }
                            }
                        } else {
                            m_Message = result;
                        }
                    } catch (Exception e) {
                        m_Message = "";
                    }
                } else {
                    m_Message = "";
                }
            } catch (Exception e) {
                // A network, signing or parsing failure outside the inner handlers leaves
                // m_Succeeded false, so the user gets an error popup.
                Log.d("Yosemite", "Create user: exception: " + e.toString());
            } finally {
                if (httpclient != null) {
                    // The client is created per request, and this releases its connections on
                    // every path, including after exceptions.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return(null);
        }
            
        protected void onPostExecute(final Void arg)
        {
            // Clearing the reference first lets Next work again once an error popup is dismissed.
            m_CreateUserTask = null;
            if (m_Succeeded) {
                m_StatusView.setText("Logging in ...");
                // The progress indicator on Next stays on while the login proceeds.
                SherbetData.getInstance().loginSubscriber(m_UserEmail, m_UserPassword, true);
            } else {
                m_NextButton.setProgress(false);
                m_StatusView.setText("");
                if (m_Message == null) {
                    m_Message = "";
                }
                PopupMessagePanel messagePanel = new PopupMessagePanel(getContext());
                // The popup is chosen by substring of the server message. "has already been taken"
                // offers Continue (id 1), which goes to status 2, and Back (id 2). "should look
                // like" and every other message offer only Continue with id 2, which closes the
                // popup.
                String accountExists = "has already been taken";
                String invalidEmail = "should look like"; 
                if (m_Message.contains(accountExists)) {
                    messagePanel.create(messagePanel.createTitleView("Create Account"), new View[] {
                        messagePanel.createMessageView(String.format("The %s account %s already exists.", App.appTitle, m_UserEmail)),
                        messagePanel.createMessage2View("Select Continue to login using this " + App.appTitle + " account or Back to create a new account."),
                        }, new TextButtonControl[] { messagePanel.createConfirmButton("CONTINUE", 1, m_CommandButtonListener),
								messagePanel.createDenyButton("BACK", 2, m_CommandButtonListener),});
                } else
                if (m_Message.contains(invalidEmail)) {
                    messagePanel.create(messagePanel.createTitleView("Create Account"), new View[] {
                        messagePanel.createMessageView(String.format("Invalid email address: %s", m_UserEmail)),
                        messagePanel.createMessage2View("Select Continue to create a new " + App.appTitle + " account."),
                        }, new TextButtonControl[] { messagePanel.createDenyButton("CONTINUE", 2, m_CommandButtonListener),});
                } else {
                    messagePanel.create(messagePanel.createTitleView("Create Account."), new View[] {
                        messagePanel.createMessageView("An error occurred trying to create this " + App.appTitle + " account."),
                        messagePanel.createMessageView(String.format("   Error: %s", m_Message)),
                        messagePanel.createMessage2View("Select Continue to create a new " + App.appTitle + " account."),
                        }, new TextButtonControl[] { messagePanel.createDenyButton("CONTINUE", 2, m_CommandButtonListener),});
                }
                // The popup is placed over the panel's content layout at that layout's current
                // width.
                messagePanel.show(m_ContentLayoutView, m_ContentLayoutView.getWidth());
            }
        }
    }
}
