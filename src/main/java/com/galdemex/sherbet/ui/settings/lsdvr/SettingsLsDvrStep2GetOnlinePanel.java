/*
 * Guides the user through putting an LS/DVR on the phone's current Wi-Fi network. The panel
 * remembers the network the phone is on, finds an access point whose SSID starts with the LSDVR
 * prefix, and joins it when Next is pressed. It then looks for the device, sends it the home
 * network's SSID, security and key in a background task, and switches the phone back. It looks for
 * the device again on the home network and moves to step 3 once the same id answers. The shared
 * scan counter and m_Device decide which phase each callback is in.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.LsDvrs;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.List;

public class SettingsLsDvrStep2GetOnlinePanel extends SettingsLsDvrScrollBasePanel {

    protected TextView m_TitleLabel = null;
    protected TextView m_TextLabel = null;

    protected TextView m_SubTitle2Label = null;
    protected TextView m_SubText2Label = null;

    protected TextView m_HintLabel = null;

    protected TextView m_KeyLabel = null;
    protected EditText m_KeyEdit = null;

    protected Button m_ConnectButton = null;

    protected WifiManager m_Wifi = null;
    /**
     * Network id the phone was joined to at construction; onLsDvrSetWifiComplete re-enables it to
     * return to the home network.
     */
    protected int m_NetworkId = -1;
    protected String m_NetworkSSID = null;
    /**
     * One of OPEN, WEP, WPA or WPA2, or null while the home SSID has not shown up in scan results;
     * anything other than null or OPEN adds the key entry.
     */
    protected String m_NetworkSecurity = null;

    protected String m_LsdvrSSID = null;
    /**
     * Counts device searches in the current phase; onLsDvrScanComplete and checkScanProgress both
     * advance it, and setupLsdvr and onLsDvrSetWifiComplete reset it to zero.
     */
    protected int m_LsdvrsScanCount = 0;

    /**
     * Re-checks the Next button on each key edit, so the button appears as soon as the key field
     * is no longer empty.
     */
    private TextWatcher m_Listener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (createConnectButton()) {
                doLayout(getWidth(), getHeight());
            }
        }
    };

    public static final String OPEN = "Open";
    public static final String WEP = "WEP";
    public static final String WPA = "WPA";
    public static final String WPA2 = "WPA2";

    public SettingsLsDvrStep2GetOnlinePanel(Context context) {
        super(context);

        m_Wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = m_Wifi.getConnectionInfo();
        m_NetworkId = info.getNetworkId();
        // getSSID can return the name wrapped in double quotes; the regex strips one leading and
        // one trailing quote, so "Home" with quotes becomes Home and matches ScanResult.SSID.
        m_NetworkSSID =  info.getSSID().replaceAll("^\"|\"$", "");
        List<ScanResult> results = m_Wifi.getScanResults();
        for (ScanResult entry : results) {
            if (entry.SSID.compareTo(m_NetworkSSID) == 0) m_NetworkSecurity = getScanResultSecurity(entry);
            // Only the first matching access point is kept, because m_LsdvrSSID stops being null
            // after the first hit.
            if ((m_LsdvrSSID == null) && (entry.SSID.startsWith("LSDVR_"))) m_LsdvrSSID = entry.SSID;
        }

        m_TitleLabel = Utils.createLabel(m_ContentView, "Getting Your LS/DVR Online 2", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);

        m_TextLabel = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
        m_TextLabel.setText("First, plug-in the power cable of your LS/DVR and wait until both lights on the front of the device are off.");

        m_SubTitle2Label = Utils.createLabel(m_ContentView, "Connect via WiFi", m_SubTitleFontSize, m_SubTitleTextColor, m_SubTitleFontStyle);
        m_SubText2Label = Utils.createLabel(m_ContentView, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
        m_SubText2Label.setText("Push the Wifi button to make the LSDVR discoverable.");

        m_HintLabel = Utils.createLabel(m_ContentView, "", m_HintFontSize, m_HintTextColor, m_HintFontStyle, false);
        m_HintLabel.setText("Note: The LSDVR does not support running ethernet and wifi simultaneously. You should not have the ethernet cable plugged in right now.");

        // Only creates Next if an LSDVR access point was already in the cached scan results and no
        // key field exists yet.
        createConnectButton();

        if ((m_NetworkSecurity != null) && (m_NetworkSecurity.compareTo(OPEN) != 0)) createKeyEntry();

        Log.d("LSDVR", String.format("Connected To: %s (%d) Using %s", info.getSSID(), m_NetworkId, m_NetworkSecurity));
        // Starts a fresh Wi-Fi scan, since the cached results read above may be stale.
        m_Wifi.startScan();
    }

    /**
     * Adds the key label and password field at most once each and returns true only when something
     * was added, so the caller knows to lay out again.
     */
    private boolean createKeyEntry() {
        boolean changed = false;
        if (m_KeyLabel == null) {
            m_KeyLabel = Utils.createLabel(m_ContentView, "Entry Key for Network: " + m_NetworkSSID, m_SubTitleFontSize, m_TextTextColor, Typeface.BOLD_ITALIC);
            changed = true;
        }
        if (m_KeyEdit == null) {
            m_KeyEdit = Utils.createEdit(m_ContentView, "", m_SubTitleFontSize, Color.WHITE, Typeface.BOLD_ITALIC);
            m_KeyEdit.setBackgroundColor(0xFF4D4D4D);
            m_KeyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_KeyEdit.addTextChangedListener(m_Listener);
            // The keyboard is forced visible only if the new field actually took focus.
            if (m_KeyEdit.requestFocus()) MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            changed = true;
        }
        return changed;
    }

    private boolean createConnectButton() {
        boolean created = false;
        // Next needs a found LSDVR SSID and, when a key field exists, a non-empty key; once
        // created the button is never removed.
        if ((m_ConnectButton == null) && (m_LsdvrSSID != null) && ((m_KeyEdit == null) || (m_KeyEdit.getText().length() > 0))) {
            m_ConnectButton = Utils.createButton(m_ContentView, "Next", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
            m_ConnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNext();
                }
            });
            created = true;
        }
        return created;
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width,height);
    }

    /**
     * Stacks the views from top to bottom, measuring and/or placing each, and returns the total
     * height used; the key label, key field and button add height only when they exist.
     */
    @Override
    protected int measureContentView(int width, int height, boolean measure, boolean layout) {
        int outerGutterT = Screen.ddpY(m_OuterGutterT);
        int outerGutterB = Screen.ddpY(m_OuterGutterB);
        int innerGutterY = Screen.ddpY(m_InnerGutterV);
        int buttonH = Screen.ddpY(m_ButtonHeight);

        int x = Screen.ddpX(m_OuterGutterL);
        int w = Math.max(width-Screen.ddpX(m_OuterGutterL+m_OuterGutterR), 0);
        int y = 0;

        y += outerGutterT;
        if (measure)  m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int controlWidth = m_TitleLabel.getMeasuredWidth();
        int controlHeight = m_TitleLabel.getMeasuredHeight();
        if (layout) m_TitleLabel.layout(x, y, x+controlWidth, y+controlHeight);
        y += controlHeight;

        if (measure)  m_TextLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        controlWidth = m_TextLabel.getMeasuredWidth();
        controlHeight = m_TextLabel.getMeasuredHeight();
        if (layout) m_TextLabel.layout(x, y, x + controlWidth, y + controlHeight);
        y += controlHeight;

        y += innerGutterY * 2;
        y += innerGutterY * 2;

        if (measure)  m_SubTitle2Label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        controlWidth = m_SubTitle2Label.getMeasuredWidth();
        controlHeight = m_SubTitle2Label.getMeasuredHeight();
        if (layout) m_SubTitle2Label.layout(x, y, x+controlWidth, y+controlHeight);
        y += controlHeight;

        if (measure)  m_SubText2Label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        controlWidth = m_SubText2Label.getMeasuredWidth();
        controlHeight = m_SubText2Label.getMeasuredHeight();
        if (layout) m_SubText2Label.layout(x, y, x+controlWidth, y+controlHeight);
        y += controlHeight;

        y += innerGutterY * 2;

        if (measure)  m_HintLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        controlWidth = m_HintLabel.getMeasuredWidth();
        controlHeight = m_HintLabel.getMeasuredHeight();
        if (layout) m_HintLabel.layout(x, y, x+controlWidth, y+controlHeight);
        y += controlHeight;

        y += innerGutterY * 2;

        if (m_KeyLabel != null){
            if (measure)  m_KeyLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            controlWidth = m_KeyLabel.getMeasuredWidth();
            controlHeight = m_KeyLabel.getMeasuredHeight();
            if (layout) m_KeyLabel.layout(x, y, x + controlWidth, y + controlHeight);
            y += controlHeight;

            y += innerGutterY * 2;
        }

        if (m_KeyEdit != null) {
            if (measure)  m_KeyEdit.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            // The key field fills the width between the left and right margins, whatever its
            // measured width.
            controlWidth = width-x-x;
            controlHeight = m_KeyEdit.getMeasuredHeight();
            if (layout) m_KeyEdit.layout(x, y, x + controlWidth, y + controlHeight);
            y += controlHeight;

            y += innerGutterY * 2;
        }

        if (m_ConnectButton != null) {
            // The button is three button-heights wide and right-aligned. For example, with buttonH
            // 40, x 20 and w 300, it is 120 wide and starts at 200.
            controlWidth = buttonH*3;
            int controlX = x+w-controlWidth;
            if (measure) m_ConnectButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));
            if (layout) m_ConnectButton.layout(controlX, y, controlX+controlWidth, y+buttonH);
            y += buttonH;

            // The bottom gutter is added only below the button, so without a button the height
            // ends after the gutter below the last field.
            y += outerGutterB;
        }

        return y;
    }

    @Override
    public void onWifiScanComplete() {
        // Cleared before each pass so that an access point that has vanished is not kept; the
        // first matching SSID in this scan wins.
        m_LsdvrSSID = null;
        boolean reLayout = false;
        List<ScanResult> results = m_Wifi.getScanResults();
        for (ScanResult entry : results) {
            if ((m_LsdvrSSID == null) && (entry.SSID.startsWith("LSDVR"))) m_LsdvrSSID = entry.SSID;
            if (entry.SSID.compareTo(m_NetworkSSID) == 0) m_NetworkSecurity = getScanResultSecurity(entry);
        }
        if (m_LsdvrSSID == null) {
            // Keeps rescanning until an LSDVR access point appears.
            m_Wifi.startScan();
        } else if (createConnectButton()) {
            reLayout = true;
        }
        // The security of the home network may become known only in a later scan, so the key field
        // can appear here after construction.
        if ((m_NetworkSecurity != null) && (m_NetworkSecurity.compareTo(OPEN) != 0) && createKeyEntry()) reLayout = true;
        if (reLayout) doLayout(getWidth(),getHeight());
    }

    /**
     * Checks the capabilities string from WPA2 down to WEP. Order matters because "WPA2" contains
     * "WPA". For example, "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA2, and a string with none of
     * the three gives OPEN.
     */
    public static String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = { WEP, WPA, WPA2 };
        String ret;
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                ret = securityModes[i];
                return ret;
            }
        }
        ret = OPEN;
        return ret;
    }

    /**
     * Saved configurations store SSIDs in quotes, so the name is quoted before a case-insensitive
     * compare; if several match, the last one is removed.
     */
    protected void removeNetwork(String ssid) {
        List<WifiConfiguration> netWorkList = m_Wifi.getConfiguredNetworks();
        WifiConfiguration wifiCong = null;
        if (netWorkList != null) {
            for (WifiConfiguration item : netWorkList) {
                if (item.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    wifiCong = item;
                }
            }
        }
        if (wifiCong != null) m_Wifi.removeNetwork(wifiCong.networkId);
    }

    protected void setupLsdvr() {
        Log.d("LSDVR", String.format("Connected to %s", m_LsdvrSSID));
        showProgress("Connecting to " + m_LsdvrSSID);
        m_LsdvrsScanCount = 0;

        // Drops any earlier saved entry for this SSID before adding the new one.
        removeNetwork(m_LsdvrSSID);

        // Describes a WPA/WPA2 personal network that allows TKIP or CCMP, with the device's fixed
        // pre-shared key.
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + m_LsdvrSSID + "\"";
        conf.preSharedKey = "\"12345678\"";
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        int networkId = m_Wifi.addNetwork(conf);
        // Passing true disables the other configured networks, so the phone moves to the LSDVR
        // access point; the change is handled in onWifiChanged.
        m_Wifi.enableNetwork(networkId, true);
        m_Wifi.saveConfiguration();
    }

    protected void onSkip() {
        pushContentPanel(new SettingsLsDvrStep3BestReception1Panel(getContext()));
    }

    protected void onNext() {
        setupLsdvr();
    }

    /**
     * Handles two phases. When the phone is on the LSDVR access point, it searches for the device
     * to configure. When m_Device is set after the Wi-Fi settings were sent, it searches the home
     * network for that device.
     */
    @Override
    public void onWifiChanged(boolean connected) {
        if (connected) {
            WifiInfo info = m_Wifi.getConnectionInfo();
            Log.d("LSDVR", String.format("Now connected to %s", info.getSSID()));
            String wifi_ssid = info.getSSID().replaceAll("^\"|\"$", "");
            if (m_LsdvrSSID != null && wifi_ssid.compareTo(m_LsdvrSSID) == 0) {
                showProgress("Query " + m_LsdvrSSID + " for data");
                hideProgress();
                scanLsDvrs();
            }
            if (m_Device != null) {
                Log.d("LSDVR", String.format("Searching for LSDVR %s on %s", m_Device.getId(), info.getSSID()));
                showProgress("Waiting for LSDVR connection to " + info.getSSID());
                hideProgress();
                scanLsDvrs();
            }
        }
    }

    /**
     * Shared limit for the second phase and for the final step of the first phase. After more than
     * 10 counts it shows an alert, restarts the Wi-Fi scan and clears m_Device, which returns the
     * flow to the first phase.
     */
    protected void checkScanProgress() {
        m_LsdvrsScanCount++;
        if (m_LsdvrsScanCount > 10) {
            hideProgress();
            Log.d("LSDVR", "SSDP Scan count exceeded and for LSDVR Access point");
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(App.appTitle);
            messageAlert.setMessage("The LSDVR did not come online.");
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
            messageAlert.show();
            m_Wifi.startScan();
            m_Device = null;
        } else {
            scanLsDvrs();
        }
    }

    @Override
    protected void onLsDvrScanComplete() {
        if (m_Device != null) {
            if (m_Lsdvrs.devices().size() > 0) {
                boolean foundIt = false;
                for (LsDvrs.LsDvr entry : m_Lsdvrs.devices()) {
                    Log.d("LSDVR", String.format("Found LsDvr: %s", entry.getId()));
                    if (entry.getId().compareTo(m_Device.getId()) == 0) {
                        foundIt = true;
                        m_Device.copyData(entry);
                    }
                }
                if (foundIt) {
                    Log.d("LSDVR", String.format("Found the one we are looking for: %s", m_Device.getId()));
                    hideProgress();
                    pushContentPanel(new SettingsLsDvrStep3BestReception1Panel(getContext()));
                } else {
                    checkScanProgress();
                }
            } else {
                checkScanProgress();
            }
        } else {
            if (m_Lsdvrs.devices().size() > 0) {
                for (LsDvrs.LsDvr entry : m_Lsdvrs.devices()) {
                    Log.d("LSDVR", String.format("Found LsDvr: %s", entry.getId()));
                }
                showProgress("Setup wifi on " + m_LsdvrSSID);
                hideProgress();
                String key = null;
                if (m_KeyEdit != null) key = m_KeyEdit.getText().toString();
                // Only the first discovered device is configured; the key stays null when no key
                // field was shown.
                SetWifiTask task = new SetWifiTask(m_Lsdvrs.devices().get(0), m_NetworkSSID, m_NetworkSecurity, key);
                task.execute();
            } else {
                // Trace for the first phase: counts 1 to 10 search again, count 11 queries the
                // gateway address directly through LoadTask, and if that still finds nothing,
                // count 12 calls checkScanProgress, which raises it to 13 and shows the alert.
                m_LsdvrsScanCount++;
                if (m_LsdvrsScanCount > 11) {
                    checkScanProgress();
                } else if (m_LsdvrsScanCount > 10) {
                    Log.d("LSDVR", "SSDP Scan count exceeded try direct query");
                    LoadTask task = new LoadTask(m_Wifi.getConnectionInfo().getIpAddress());
                    task.execute();
                } else {
                    scanLsDvrs();
                }
            }
        }
    }

    /**
     * Runs on the UI thread after the settings were sent. It rejoins the original network, removes
     * the LSDVR entry and stores the device, so the next connect event starts the second-phase
     * search.
     */
    protected void onLsDvrSetWifiComplete(LsDvrs.LsDvr device) {
        Log.d("LSDVR", "Reset wifi back to " + m_NetworkSSID);
        showProgress("Resetting Wifi");
        hideProgress();
        m_Wifi.enableNetwork(m_NetworkId, true);
        m_Wifi.saveConfiguration();
        removeNetwork(m_LsdvrSSID);
        m_LsdvrsScanCount = 0;
        m_Device = device;
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        int m_Address;

        public LoadTask(int address) {
            m_Address = address;
        }

        protected Void doInBackground(Void... params) {
            LsDvrs.LsDvr device = new LsDvrs.LsDvr(String.format("http://%d.%d.%d.1/description.xml", m_Address & 0xFF, (m_Address >> 8) & 0xFF, (m_Address >> 16) & 0xFF));
            // A non-null id means the description loaded, so the device gets the api URL at the
            // same address and is added to the list that onLsDvrScanComplete reads.
            if (device.getId() != null) {
                device.setApplicationUrl(String.format("http://%d.%d.%d.1/api", m_Address & 0xFF, (m_Address >> 8) & 0xFF, (m_Address >> 16) & 0xFF));
                m_Lsdvrs.devices().add(device);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the UI thread and re-enters the scan handler, which then sees either the
            // added device or an empty list at count 11.
            onLsDvrScanComplete();
        }
    }

    /**
     * Sends the Wi-Fi details to the device off the UI thread, then reports back through
     * onLsDvrSetWifiComplete.
     */
    private class SetWifiTask extends AsyncTask<Void, Void, Void> {

        LsDvrs.LsDvr m_Device;
        String m_Ssid;
        String m_Security;
        String m_Key;

        public SetWifiTask(LsDvrs.LsDvr device, String ssid, String security, String key) {
            m_Device = device;
            m_Ssid = ssid;
            m_Security = security;
            m_Key = key;
        }

        protected Void doInBackground(Void... params) {
            m_Device.setWifiData(m_Ssid, m_Security, m_Key);
            return null;
        }

        protected void onPostExecute(Void result) {
            onLsDvrSetWifiComplete(m_Device);
        }
    }
}
