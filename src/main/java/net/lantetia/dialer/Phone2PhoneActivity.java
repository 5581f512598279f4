/*
 * Starts a call back between the A and B numbers given as intent extras and shows each leg's
 * state, connected time and charge. Polling runs as mTick on mHandler: each run posts itself again
 * after 1000 ms as long as GetPhone2PhoneInformation returns non-null. An UPDATE broadcast forces
 * an immediate run, while END and onDestroy remove the pending run. END also shows the parsed end
 * cause and changes the end button's label to close.
 */
package net.lantetia.dialer;

import GarleLin.CLock;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;

/**
 * Call back: the server rings the own number (A) and then the destination (B). Shows both legs'
 * states, connected time and charge, and the end cause.
 */
public class Phone2PhoneActivity extends MobileApplicationActivity {

    /**
     * Prefix for the extra and broadcast action names; for example the A number is read from P2P +
     * "ANR".
     */
    private static final String P2P = "net.lantetia.dialer.Phone2Phone.";

    Button mButtonEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated with the context of the activity returned by getParent().
        View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.phone2phone, null);
        this.setContentView(viewToLoad);

        String aNr = getIntent().getStringExtra(P2P + "ANR");
        String bNr = getIntent().getStringExtra(P2P + "BNR");
        ((TextView)findViewById(R.id.Phone2PhoneTextViewANr)).setText(aNr);
        ((TextView)findViewById(R.id.Phone2PhoneTextViewBNr)).setText(bNr);

        mButtonEnd = (Button)findViewById(R.id.Phone2PhoneButtonEnd);
        mButtonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing in the engine once the call has ended.
                getApp().mCommunicationControl.EndPhone2PhoneCall();
                finish();
            }
        });

        getApp().mCommunicationControl.StartPhone2PhoneCall(aNr, bNr);
        // The call is requested first, and the first tick then runs at once instead of a second
        // later.
        mTick.run();
    }

    /** Shows the engine's current information of the call once a second, until it ends. */
    private Runnable mTick = new Runnable() {
        public void run() {
            IPhone2PhoneControl.CallInformation info = getApp().mCommunicationControl.GetPhone2PhoneInformation();
            // A null result stops the chain, because nothing is posted again.
            if (info != null) {
                showLeg(R.id.Phone2PhoneTextViewAState, R.id.Phone2PhoneTextViewATime, R.id.Phone2PhoneTextViewACharge, info.ASideInfo);
                showLeg(R.id.Phone2PhoneTextViewBState, R.id.Phone2PhoneTextViewBTime, R.id.Phone2PhoneTextViewBCharge, info.BSideInfo);
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    private Handler mHandler = new Handler();

    @Override
    protected void onDestroy() {
        // Removes the pending run so the tick no longer updates views after the activity is
        // destroyed.
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    private void showLeg(int stateId, int timeId, int chargeId, IPhone2PhoneControl.SideInfo side) {
        // The time is formatted as h:mm:ss. For example 3725 gives 1:02:05 (3725/3600=1,
        // 3725/60%60=2, 3725%60=5), and the hours do not wrap.
        int connectedSecs = side.ConnectedSecs;
        ((TextView)findViewById(stateId)).setText(side.State.toString());
        ((TextView)findViewById(timeId)).setText(String.format("%d:%02d:%02d", connectedSecs / 3600, connectedSecs / 60 % 60, connectedSecs % 60));
        // Stays empty when the leg has no charge, which clears any charge shown before.
        String charge = "";
        if (side.Charge != null) {
            CLock.getInstance().myLock();
            try {
                // The communication control formats the setup charge and the tariff per interval
                // while the lock is held, and both results fill the Charge string.
                charge = String.format(getResources().getString(R.string.Phone2PhoneActivity_Charge),
                        getApp().mCommunicationControl.FormatSetupCharge(side.Charge.SetupCharge), getApp().mCommunicationControl.FormatCharge(side.Charge.Tariff, side.Charge.Interval));
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
        ((TextView)findViewById(chargeId)).setText(charge);
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.Add(P2P + "UPDATE", new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // The pending run is removed first, so the forced run does not leave two chains
                // posting themselves.
                mHandler.removeCallbacks(mTick);
                mTick.run();
            }
        });
        // A missing ENDCAUSE extra is parsed as 0.
        broadcastSubscription.Add(P2P + "END", new IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                ((TextView)findViewById(R.id.Phone2PhoneTextViewEndCause)).setText(String.format(getResources().getString(R.string.Phone2PhoneActivity_EndCause),
                        IPhone2PhoneControl.EndCause.parse(intent.getIntExtra(P2P + "ENDCAUSE", 0)).toString()));
                // Only the label changes; the same click handler still ends the call and closes
                // the screen.
                mButtonEnd.setText(R.string.Phone2PhoneActivity_ButtonClose);
                // Stops polling, but a later UPDATE broadcast would start it again because it
                // calls mTick.run().
                mHandler.removeCallbacks(mTick);
            }
        });
    }
}
