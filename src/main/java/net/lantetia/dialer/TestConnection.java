/*
 * Shows and edits the test connection server settings and offers a few debug actions on one
 * screen. A single shared instance is bound to an activity by onCreate. That method inflates the
 * layout, keeps the views in fields and wires their listeners, and it must run before
 * loadCurrentStates or saveCurrentStates, which read those fields. loadCurrentStates copies the
 * stored settings from Connections and the communication control into the views. saveCurrentStates
 * writes them back only when something differs. Editing follows a two-level rule: the
 * custom-settings box gates every control, and each override box gates its own input.
 */
package net.lantetia.dialer;

import GarleLin.CLock;
import GarleLin.Connections.Connections;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;

public class TestConnection {

    /**
     * Both TestConnectionActivity and TestSettingActivity use this one object; each onCreate call
     * rebinds all view fields to the newest activity, so load and save act on whichever activity
     * called onCreate last.
     */
    public static final TestConnection instance = new TestConnection();

    /**
     * Taken from the bound activity and cast to MobileApplication, so that activity's application
     * must be of that type or onCreate throws ClassCastException.
     */
    private MobileApplication theApp;
    private Activity parentActivity;

    // Test connection server settings
    private EditText inputAddress;
    private EditText inputPort;
    private EditText inputVTPProxy;
    private CheckBox checkbox_ssl;
    private CheckBox checkbox_vtp;
    private CheckBox checkbox_address;
    private CheckBox checkbox_port;
    private CheckBox checkbox_vtp_proxy;
    /**
     * Gates checkbox_ssl and checkbox_vtp: while it is unchecked, those two stay disabled.
     */
    private CheckBox checkbox_ssl_vtp;
    /**
     * Master switch: when unchecked, every address, port and proxy input and every override
     * checkbox is disabled.
     */
    private CheckBox checkbox_use_settings;
    /**
     * Countdown length in milliseconds for the disconnect timer.
     */
    private EditText inputSetTime;

    private Button buttonTimerStart;
    private Button buttonMailLoggings;
    /**
     * Most recent disconnect countdown, kept so that the next start can cancel it.
     */
    private CountDownTimer mTimer;

    /**
     * Delay and duration sent to SetTestCallUdpDisruption; both are parsed with Integer.decode.
     */
    private EditText inputUdpDisruptionDelay;
    private EditText inputUdpDisruptionDuration;

    public void onCreate(Activity activity) {

        parentActivity = activity;
        theApp = (MobileApplication) parentActivity.getApplication();

        // The content view must be set first, because findViewById searches the activity's current
        // view hierarchy.
        parentActivity.setContentView(R.layout.testconnection);

        inputAddress = (EditText) parentActivity.findViewById(R.id.Input_Address);
        inputPort = (EditText) parentActivity.findViewById(R.id.Input_Port);
        inputVTPProxy = (EditText) parentActivity.findViewById(R.id.Input_VTP_Proxy);

        inputSetTime = (EditText) parentActivity.findViewById(R.id.inputSetTime);

        checkbox_ssl = (CheckBox) parentActivity.findViewById(R.id.SSL_checkbox);
        checkbox_vtp = (CheckBox) parentActivity.findViewById(R.id.VTP_checkbox);

        inputUdpDisruptionDelay = (EditText) parentActivity.findViewById(R.id.inputSetUdpDiruptionDelay);
        inputUdpDisruptionDuration = (EditText) parentActivity.findViewById(R.id.inputSetUdpDiruptionDuration);

        checkbox_use_settings = (CheckBox) parentActivity.findViewById(R.id.use_custom_settings_checkbox);
        checkbox_use_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Enables or disables all custom setting controls
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    inputAddress.setEnabled(false);
                    inputPort.setEnabled(false);
                    inputVTPProxy.setEnabled(false);

                    checkbox_address.setEnabled(false);
                    checkbox_port.setEnabled(false);
                    checkbox_vtp_proxy.setEnabled(false);
                    checkbox_ssl_vtp.setEnabled(false);
                    checkbox_ssl.setEnabled(false);
                    checkbox_vtp.setEnabled(false);
                } else {
                    checkbox_address.setEnabled(true);
                    checkbox_port.setEnabled(true);
                    checkbox_vtp_proxy.setEnabled(true);
                    checkbox_ssl_vtp.setEnabled(true);

                    // The inputs do not simply turn on: each one follows its own override box. For
                    // example, with the master box checked and the port box unchecked, the port
                    // field stays disabled.
                    inputAddress.setEnabled(checkbox_address.isChecked());
                    inputPort.setEnabled(checkbox_port.isChecked());
                    inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());

                    // SSL and VTP become editable only if checkbox_ssl_vtp is also checked.
                    checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
                    checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
                }
            }
        });
        // Each override listener below toggles only its own control and ignores the master box, so
        // the combined rule is restored by the master listener and by the end of
        // loadCurrentStates.
        checkbox_address = (CheckBox) parentActivity.findViewById(R.id.Input_Address_checkbox);
        checkbox_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    inputAddress.setEnabled(false);
                } else {
                    inputAddress.setEnabled(true);
                }
            }
        });


        checkbox_port = (CheckBox) parentActivity.findViewById(R.id.Input_Port_checkbox);
        checkbox_port.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    inputPort.setEnabled(false);
                } else {
                    inputPort.setEnabled(true);
                }
            }
        });

        checkbox_vtp_proxy = (CheckBox) parentActivity.findViewById(R.id.Input_VTP_Proxy_checkbox);
        checkbox_vtp_proxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    inputVTPProxy.setEnabled(false);
                } else {
                    inputVTPProxy.setEnabled(true);
                }
            }
        });

        checkbox_ssl_vtp = (CheckBox) parentActivity.findViewById(R.id.Input_SSL_VTP_checkbox);
        checkbox_ssl_vtp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    checkbox_ssl.setEnabled(false);
                    checkbox_vtp.setEnabled(false);
                } else {
                    checkbox_ssl.setEnabled(true);
                    checkbox_vtp.setEnabled(true);
                }
            }
        });


        buttonTimerStart = (Button) parentActivity.findViewById(R.id.ButtonTimerStart);
        buttonTimerStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                CLock.getInstance().myLock();
                try {
                    // Integer.decode accepts decimal, hex with 0x or #, and octal with a leading
                    // 0, so "010" gives 8 ms. For non-numeric text it throws, so the click returns
                    // after unlocking without touching the timer or the flag, and any earlier
                    // countdown keeps running.
                    int iDelay = Integer.decode(inputSetTime.getText().toString()).intValue();
                    // A countdown still running is cancelled, so its finish can't clear the flag
                    // early or cancel the new one.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // Counts down iDelay milliseconds with a 1 ms tick. onTick does nothing, so
                    // only onFinish has an effect; for example, 5000 keeps the disconnect flag
                    // raised for about five seconds.
                    mTimer = new CountDownTimer(iDelay, 1) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            // onFinish runs later, outside the click's locked section, so it takes
                            // the lock itself before lowering the flag.
                            CLock.getInstance().myLock();
                            try {
                                theApp.mConnectivityControl.SetDisconnectTimerBoolean(false);
                                mTimer.cancel();
                            } catch (Throwable t) {
                                return;
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    };
                    mTimer.start();
                    // The flag is raised only after the new countdown has started, so a failure
                    // earlier in this block leaves it unchanged.
                    theApp.mConnectivityControl.SetDisconnectTimerBoolean(true);
                } catch (Throwable t) {
                    return;
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        buttonMailLoggings = (Button) parentActivity.findViewById(R.id.ButtonMailLoggings);
        buttonMailLoggings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                CLock.getInstance().myLock();
                try {
                    // Unlike the other buttons, nothing is caught here: an exception propagates to
                    // the caller after finally has released the lock.
                    Debug.MailLoggings(parentActivity);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // Wiring this button inside its own try means a failure is only logged with Log.wtf, and
        // the UDP disruption buttons below are still set up.
        try {
            Button ShowOverviewButton;
            ShowOverviewButton = (Button) parentActivity.findViewById(R.id.ButtonShowOverview);

            ShowOverviewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        Intent i = new Intent(parentActivity, Overview.class);
                        parentActivity.startActivity(i);
                    } catch (Throwable t) {
                        Log.e("MobileVoip", "", t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.wtf("mobilevoip", t);
        }

        Button SetUdpDisruptionButton;
        SetUdpDisruptionButton = (Button) parentActivity.findViewById(R.id.ButtonetUdpDiruptionSet);

        SetUdpDisruptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                CLock.getInstance().myLock();
                try {
                    // Both texts are decoded before the call. If either is not a number, the call
                    // is skipped and the error is logged under this tag.
                    theApp.mCommunicationControl.SetTestCallUdpDisruption(Integer.decode(inputUdpDisruptionDelay.getText().toString()), Integer.decode(inputUdpDisruptionDuration.getText().toString()));
                } catch (Throwable t) {
                    Log.wtf("SetTestCallUdpDisruption", t);
                    return;
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        Button ClearUdpDisruptionButton;
        ClearUdpDisruptionButton = (Button) parentActivity.findViewById(R.id.ButtonetUdpDiruptionClear);

        ClearUdpDisruptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                CLock.getInstance().myLock();
                try {
                    // A zero delay and a zero duration clear the disruption; loadCurrentStates
                    // also shows 0 and 0 when no setting exists.
                    theApp.mCommunicationControl.SetTestCallUdpDisruption(0, 0);
                } catch (Throwable t) {
                    Log.wtf("SetTestCallUdpDisruption CLEAR", t);
                    return;
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

    }    // OnCreate

    /**
     * Compares every view value with the stored server settings and calls SetTestConnectionServer
     * only if at least one differs, so an unchanged screen causes no write. The port text is
     * decoded in both the check and the write. A non-numeric port therefore makes Integer.decode
     * throw NumberFormatException out of this method, after the lock is released, and nothing is
     * saved.
     */
    public void saveCurrentStates() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();

            // Addresses are compared with compareTo, so even a change in letter case counts as a
            // difference.
            if ((checkbox_use_settings.isChecked() != Server.use_custom_settings ||
                    (inputAddress.getText().toString()).compareTo(Server.address) != 0) ||
                    checkbox_address.isChecked() != Server.overrule_address ||
                    (Integer.decode(inputPort.getText().toString())) != Server.port ||
                    checkbox_port.isChecked() != Server.overrule_port ||
                    (inputVTPProxy.getText().toString()).compareTo(Server.vtpProxy) != 0 ||
                    checkbox_vtp_proxy.isChecked() != Server.overrule_vtpProxy ||
                    (checkbox_ssl.isChecked() != Server.ssl) ||
                    (checkbox_vtp.isChecked() != Server.vtp) ||
                    (checkbox_ssl_vtp.isChecked() != Server.overrule_ssl_vtp))
            {

                Connections.getInstance()
                        .SetTestConnectionServer(checkbox_use_settings.isChecked(),
                                inputAddress.getText().toString(),
                                checkbox_address.isChecked(),
                                Integer.decode(inputPort.getText().toString()),
                                checkbox_port.isChecked(),
                                inputVTPProxy.getText().toString(),
                                checkbox_vtp_proxy.isChecked(),
                                checkbox_ssl.isChecked(),
                                checkbox_vtp.isChecked(),
                                checkbox_ssl_vtp.isChecked());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

    }


    /**
     * Fills the views from the stored test server settings and from the current UDP disruption
     * setting, then reapplies the enable rule.
     */
    public void loadCurrentStates() {
        CLock.getInstance().myLock();
        try {
            // set indicator states
            Connections.TestConnectionServer Server = Connections.getInstance().GetTestConnectionServer();

            checkbox_use_settings.setChecked(Server.use_custom_settings);
            inputAddress.setText(Server.address);

            checkbox_address.setChecked(Server.overrule_address);
            inputPort.setText(Integer.toString(Server.port));

            checkbox_port.setChecked(Server.overrule_port);
            inputVTPProxy.setText(Server.vtpProxy);

            checkbox_vtp_proxy.setChecked(Server.overrule_vtpProxy);

            checkbox_ssl.setChecked(Server.ssl);
            checkbox_vtp.setChecked(Server.vtp);

            checkbox_ssl_vtp.setChecked(Server.overrule_ssl_vtp);

            CommunicationControl.CallUdpDisruptionSetting Setting = theApp.mCommunicationControl.GetTestCallUdpDisruptionSetting();

            // A null setting means none is stored, and both fields then show 0, the same values
            // the clear button sends.
            if (Setting != null) {
                inputUdpDisruptionDelay.setText(Integer.toString(Setting.GetDelay()));
                inputUdpDisruptionDuration.setText(Integer.toString(Setting.GetDuration()));
            } else {
                inputUdpDisruptionDelay.setText("0");
                inputUdpDisruptionDuration.setText("0");
            }

        } finally {
            CLock.getInstance().myUnlock();
        }

        // This runs after all the setChecked calls because each setChecked that changes a box
        // fires that box's listener, which can enable a field whatever the master box says. This
        // block restores the combined rule.
        if (checkbox_use_settings.isChecked()) {
            inputAddress.setEnabled(checkbox_address.isChecked());
            inputPort.setEnabled(checkbox_port.isChecked());
            inputVTPProxy.setEnabled(checkbox_vtp_proxy.isChecked());

            checkbox_ssl.setEnabled(checkbox_ssl_vtp.isChecked());
            checkbox_vtp.setEnabled(checkbox_ssl_vtp.isChecked());
        } else {
            inputAddress.setEnabled(false);
            inputPort.setEnabled(false);
            inputVTPProxy.setEnabled(false);

            checkbox_address.setEnabled(false);
            checkbox_port.setEnabled(false);
            checkbox_vtp_proxy.setEnabled(false);
            checkbox_ssl_vtp.setEnabled(false);
            checkbox_ssl.setEnabled(false);
            checkbox_vtp.setEnabled(false);
        }

    }
}
