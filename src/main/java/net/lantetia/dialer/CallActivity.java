/*
 * Runs the in-call screen, showing the remote party, elapsed time, charges, quality and mute,
 * speaker and Bluetooth controls in two layouts: a main one and a numpad one, chosen by
 * mInCallNumpadActivity. Call state arrives from the broadcasts registered in onSetupReceivers and
 * from direct reads in onCreate and onResume. Both paths go through CallStateChanged, or
 * P2PStateChanged for P2P calls, which start the one-second SecondTick timer on Connected and
 * finish the activity on Ended or Idle. onResume acquires a wake lock and registers a proximity
 * listener that hides the screen, and onPause undoes both. Numpad keys send DTMF on touch-down,
 * and a star long-press followed by a pound long-press opens TestConnectionActivity.
 */
package net.lantetia.dialer;

import GarleLin.CLock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import shared.Media.PhoneSpecific;
import shared.MobileVoip.BlueToothControlActivity;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MediaControl;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.ProximityHandling;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class CallActivity extends BlueToothControlActivity {

  private LinearLayout linearLayoutCallActivity;
  private LinearLayout linearLayoutCallNumpadActivity;
  private LinearLayout linearLayoutBluetooth;
  private ImageButton buttonBlueTooth;
  private ImageButton buttonMicrophone;
  private ImageButton buttonSpeaker;
  private ImageButton buttonDialer;
  private ImageButton buttonEndCall;
  private ImageButton buttonAnswer;
  private ImageButton buttonBluetooth_Numpad;
  private ImageButton buttonSpeaker_Numpad;
  private ImageButton buttonMicrophone_Numpad;
  private ImageView imageviewCallingCallQuality;
  private ImageView imageViewHistoryDetailsCallsAvator;
  private TextView textviewPhoneNumberCallNumpad;
  private TextView textviewPhoneNumber;
  private TextView textviewNetworkQuality;
  private TextView textviewCallQuality;
  private TextView textviewDuration;
  private TextView textviewSetupCharge;
  private TextView textviewCharge;
  private TextView textviewCallingState;
  private ImageButton button1;
  private ImageButton button2;
  private ImageButton button3;
  private ImageButton button4;
  private ImageButton button5;
  private ImageButton button6;
  private ImageButton button7;
  private ImageButton button8;
  private ImageButton button9;
  private ImageButton button0;
  private ImageButton buttonpound;
  private ImageButton buttonstar;
  private ImageButton buttonstop;
  private LinearLayout relativeLayoutQuality;
  /**
   * Last dot-separated segment of the application package name, set in onCreate and compared
   * case-insensitively in SecondTick and updateTitleBar to pick a variant of the duration text and
   * title bar.
   */
  private String mAppName;
  /**
   * Both sensor fields are filled in onResume only on the path where the call is still running;
   * onPause checks m_cSensorList for null before using them.
   */
  SensorManager m_cSensorManager = null;
  List<Sensor> m_cSensorList;
  /**
   * Reused by every SecondTick run; it is cleared with setLength(0) before each format instead of
   * allocating a new builder.
   */
  StringBuilder m_cStrBuild = new StringBuilder();
  /**
   * Last contact match for the remote number, replaced in onResume from GetMatch and in the avatar
   * broadcast from GetCachedMatch.
   */
  private ContactsControl.Match match;
  /**
   * Set by a star long-press and cleared by the next pound long-press, so the test screen opens
   * only for the sequence star-then-pound.
   */
  private boolean mStarLongClicked;

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // Back ends the call here only outside a tab group; in one, the group's onKeyUp hands back to
    // onBackKeyPressed. Returning false leaves the key event unconsumed.
    if (keyCode == KeyEvent.KEYCODE_BACK && getParent() == null) {
      EndCall();
    }

    return false;
  }

  /**
   * Synchronised on itself, the same monitor onResume and onPause hold while registering and
   * unregistering. The eventListenerRegistered check then drops any event that is delivered after
   * the listener was unregistered.
   */
  SensorEventListener ProximityEventListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent cSensorEvent) {
      synchronized (ProximityEventListener) {    // PROTECT!
        if (eventListenerRegistered) {
          // ProximityHandling.HideMe classifies the reading; only Hide and Show change the screen,
          // and every other result is ignored.
          switch (ProximityHandling.HideMe(cSensorEvent)) {
            case Hide: {
              Debug.Trace(this, "ProximityEventListener - ************* HIDE SCREEN");
              hideScreen(true);
            }
            break;
            case Show: {
              Debug.Trace(this, "ProximityEventListener - ************* SHOW SCREEN");
              hideScreen(false);
            }
            break;
            default:
            break;
          }
        }
      }
    }

    // Accuracy changes are deliberately not acted on.
    public void onAccuracyChanged(Sensor cSensor, int nAccuracy) {

    }
  };
  /**
   * The wake lock held while this activity is in the foreground.
   */
  private PowerManager.WakeLock m_PwrWakeLock = null;
  /**
   * The basename for all log entries.
   */
  public final static String sAppTag = "MobileVoip";
  boolean m_bScreenIsHidden;
  public final static int ACTIVITY_REQUEST_CALL_END = 1;
  /**
   * Which layout is showing; it is written only by showCallActivity and showCallNumpadActivity and
   * read by showCurrentActivity and onBackKeyPressed.
   */
  private boolean mInCallNumpadActivity = false;
  /**
   * True only between a successful registerListener in onResume and the unregister in onPause; it
   * is guarded by the ProximityEventListener monitor.
   */
  private boolean eventListenerRegistered = false;
  /**
   * Starts null, so the first CallStateChanged call always counts as a change and always updates
   * the label.
   */
  CommunicationControl.ECallState mLastCallState = null;
  /**
   * Null until a P2P session leaves idle: an incoming session's screen opens while it is still idle.
   */
  CommunicationControl.EP2PState mLastP2PState = null;
  private Handler mFinishHandler = new Handler();
  /**
   * Releases the wake lock before finishing, so the lock is dropped even when finish comes from a
   * posted message rather than from onPause.
   */
  private Runnable FinishRunnable = new Runnable() {
    public void run() {
      Wakelock_release();
      finish();
    }
  };

  /**
   * Posts SecondTick; every schedule and cancel of the tick synchronises on this handler object.
   */
  private Handler mHandler = new Handler();
  private Runnable SecondTick = new Runnable() {
    public void run() {
      // Elapsed time is measured from CommunicationControl's call start time on each tick instead
      // of being counted up locally, so a missed or late tick does not drift the display.
      final long lElapsedms = System.currentTimeMillis() - getRunningApp().mCommunicationControl.GetCallStartTime().getTime();
      // Worked example: 3,725,000 ms gives 1 hour; 3725000/60000 = 62 minus 60 gives 2 minutes;
      // 3725 minus 3600 minus 120 gives 5 seconds, shown as "1:02:05".
      final int iHours = (int) lElapsedms / (60 * 60 * 1000);
      final int iMinutes = (int) lElapsedms / (60 * 1000) - ( iHours * 60 );
      final int iSeconds = (int) lElapsedms / (1000) - ( iHours * 3600 ) - ( iMinutes * 60 );

      m_cStrBuild.setLength( 0 );

      m_cStrBuild.append( iHours );
      m_cStrBuild.append( ':' );
      // Minutes and seconds are zero-padded to two digits, while hours are left unpadded.
      if( iMinutes < 10 ) {
        m_cStrBuild.append( '0' );
      }
      m_cStrBuild.append( iMinutes );
      m_cStrBuild.append( ':' );
      if( iSeconds < 10 ) {
        m_cStrBuild.append( '0' );
      }
      m_cStrBuild.append( iSeconds );

      // The duration gets the CallActivity_TextTime label prefix unless the package suffix matches
      // the one checked, in which case only the bare time is shown.
      if(!mAppName.equalsIgnoreCase("mobicalls")) {
        textviewDuration.setText(getResources().getString(R.string.CallActivity_TextTime) + m_cStrBuild.toString());
      } else {
        textviewDuration.setText(m_cStrBuild.toString());
      }

      // Removing the callback before reposting keeps at most one pending tick, so the tick re-arms
      // itself every second until onPause or a state change removes it.
      synchronized (mHandler) {
        mHandler.removeCallbacks(SecondTick);
        mHandler.postDelayed(SecondTick, 1000);
      }
    }
  };
  /**
   * A dummy TitleBarHandler
   */
  private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
    @Override
    public boolean onClicked() {
      return false;
    }
  };
  /**
   * Signs the user out only when UserControl grants the LogOut permission, and always reports the
   * click as not handled.
   */
  private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler() {
    @Override
    public boolean onClicked() {
      if (getApp().mUserControl.IsUserPermittedTo( UserControl.EPermission.LogOut ) ) {
        getApp().mUserControl.SignOut();
      }
      return false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout must be set before any findViewById call below, or every lookup returns null.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.layout_call);

    // retrieve specific appName
    String [] arAppName = getApplicationContext().getPackageName().split("\\.");
    mAppName = arAppName[arAppName.length-1];

    buttonMicrophone = (ImageButton) findViewById(R.id.imagebuttonmicrophone);
    buttonMicrophone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The toggle is applied first, and the fresh settings are then read back so that
				// the images reflect the actual state and not an assumed one.
				getRunningApp().mMediaControl.ToggleMicrophoneMute();
				SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());

				//Text color
				TextView textviewMicrophone = (TextView) CallActivity.this.findViewById(getResources().getIdentifier("callmicrophone_text", "id", getPackageName()));
				if(textviewMicrophone != null) {
					MediaControl.CAudioSettings audiosettings = getRunningApp().mMediaControl.GetAudioSettings();
					if(audiosettings.bMicrophoneMuted == true) {
						textviewMicrophone.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
					} else {
						textviewMicrophone.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
					}
				}
			}
		});
    buttonDialer = (ImageButton) findViewById(R.id.imagebuttondialer);
    buttonDialer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showCallNumpadActivity();
			}
		});
    buttonBlueTooth = (ImageButton) findViewById(R.id.imagebuttonbluetooth);
    buttonBlueTooth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        // toggleBluetooth is inherited from BlueToothControlActivity; updateBlueToothButton then
        // redraws from the resulting getButtonState, which the text colour below also follows.
        toggleBluetooth();
        updateBlueToothButton();

        //Text Color
				TextView textviewBlueTooth = (TextView) CallActivity.this.findViewById(getResources().getIdentifier("callbluetooth_text", "id", getPackageName()));
				if(textviewBlueTooth != null) {
					if (getButtonState() == EButtonState.Active) {
						textviewBlueTooth.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
					} else {
						textviewBlueTooth.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
					}
        }
      }
		});


    buttonSpeaker = (ImageButton) findViewById(R.id.imagebuttonspeaker);
    // The speaker button gets a listener only when PhoneSpecific allows speakerphone; otherwise a
    // tap does nothing, and SetAudioSettings shows the disabled image.
    if( PhoneSpecific.Instance().allowSpeakerPhone() ) {
			buttonSpeaker.setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					getRunningApp().mMediaControl.ToggleSpeakerPhone();
					SetAudioSettings( getRunningApp().mMediaControl.GetAudioSettings() );

					//Text color
					TextView textviewSpeaker = (TextView) CallActivity.this.findViewById(getResources().getIdentifier("callspeaker_text", "id", getPackageName()));
					if(textviewSpeaker != null) {
						MediaControl.CAudioSettings audiosettings = getRunningApp().mMediaControl.GetAudioSettings();
						if(audiosettings.bSpeakerPhone == true) {
							textviewSpeaker.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
						} else {
							textviewSpeaker.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
						}
					}
				}
			} );
		}
    buttonEndCall = (ImageButton) findViewById(R.id.imagebuttondisconnect);
    buttonEndCall.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EndCall();
			}
		});
    buttonAnswer = (ImageButton) findViewById(R.id.imagebuttonanswer);
    buttonAnswer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Accepts the P2P session between CLock myLock and myUnlock; the finally block
				// ensures myUnlock runs even if AcceptSession throws.
				CLock.getInstance().myLock();
				try {
					getRunningApp().mCommunicationControl.AcceptSession("");
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
    m_bScreenIsHidden = false;
    imageviewCallingCallQuality = (ImageView) findViewById(R.id.imageviewCallingCallQuality);
    textviewPhoneNumber = (TextView) findViewById(R.id.textviewPhonenumber);
    textviewDuration = (TextView) findViewById(R.id.textviewduration);
    relativeLayoutQuality = (LinearLayout) findViewById(R.id.RelativeLayoutQuality);
    // The quality, charge and state views start hidden; setQuality, setCharge and the state
    // handlers make them visible once they have content.
    relativeLayoutQuality.setVisibility(View.GONE);
    textviewNetworkQuality = (TextView) findViewById(R.id.textviewCallingNetworkQuality);
    textviewNetworkQuality.setVisibility(View.GONE);
    textviewCallQuality = (TextView) findViewById(R.id.textviewCallingCallQuality);
    textviewCallQuality.setVisibility(View.GONE);
    textviewSetupCharge = (TextView) findViewById(R.id.textviewConnectionFee);
    textviewSetupCharge.setVisibility(View.GONE);
    textviewCharge = (TextView) findViewById(R.id.textviewCallingCharge);
    textviewCharge.setVisibility(View.GONE);
    // Optional view looked up by name, so every use of it checks for null.
    textviewCallingState = (TextView) findViewById(getResources().getIdentifier("textviewCallingState", "id", getPackageName()) );
    if (textviewCallingState != null) {
        textviewCallingState.setVisibility(View.GONE);
    }

    //contact image
    imageViewHistoryDetailsCallsAvator = (ImageView) findViewById(R.id.ImageViewHistoryDetailsCallsAvator);

    //Numpad buttons
    button1 = (ImageButton) findViewById(R.id.imagebutton1);
    // Click sounds are disabled on the numpad keys. The tone goes out on ACTION_DOWN, and
    // returning false leaves the event to the view, so clicks and the long-clicks on star and
    // pound still fire.
    button1.setSoundEffectsEnabled(false);
    button1.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch( View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("1");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button2 = (ImageButton) findViewById(R.id.imagebutton2);
    button2.setSoundEffectsEnabled(false);
    button2.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch( View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("2");
						break;
					default:
						break;
				}	
				return false;
			}
		});

    button3 = (ImageButton) findViewById(R.id.imagebutton3);
    button3.setSoundEffectsEnabled(false);
    button3.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("3");
						break;
					default:
						break;
				}	
				return false;
			}
		});

    button4 = (ImageButton) findViewById(R.id.imagebutton4);
    button4.setSoundEffectsEnabled(false);
    button4.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("4");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button5 = (ImageButton) findViewById(R.id.imagebutton5);
    button5.setSoundEffectsEnabled(false);
    button5.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("5");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button6 = (ImageButton) findViewById(R.id.imagebutton6);
    button6.setSoundEffectsEnabled(false);
    button6.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("6");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button7 = (ImageButton) findViewById(R.id.imagebutton7);
    button7.setSoundEffectsEnabled(false);
    button7.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("7");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button8 = (ImageButton) findViewById(R.id.imagebutton8);
    button8.setSoundEffectsEnabled(false);
    button8.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("8");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button9 = (ImageButton) findViewById(R.id.imagebutton9);
    button9.setSoundEffectsEnabled(false);
    button9.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("9");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    button0 = (ImageButton) findViewById(R.id.imagebutton0);
    button0.setSoundEffectsEnabled(false);
    button0.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("0");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
    buttonpound.setSoundEffectsEnabled(false);
    buttonpound.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("#");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    // The long-press action works only if a star long-press came first, and it clears the flag so
    // each attempt needs a fresh star. The parent is cast to TabGroupActivity, and any Throwable
    // is logged, for example when the activity has no parent. Returning true consumes the
    // long-click.
    buttonpound.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				if(mStarLongClicked) {
					mStarLongClicked = false;
					try {
						Intent intent = new Intent(CallActivity.this.getParent(), TestConnectionActivity.class);
						((TabGroupActivity)CallActivity.this.getParent()).startChildActivity("TestConnectionActivity", intent);
					} catch (Throwable t) {
						Log.e(sAppTag, "", t);
					}
				}
				return true;
			}
		});
    buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
    buttonstar.setSoundEffectsEnabled(false);
    buttonstar.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						getRunningApp().mCommunicationControl.SendDTMF("*");
						break;
					default:
						break;
				}	
				return false;
			}
		});
    // Only arms the flag; the star tone has already been sent on touch-down by the touch listener.
    buttonstar.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				mStarLongClicked = true;
				return true;
			}
		});
    // The stop button ends the call just as the main disconnect button does.
    buttonstop = (ImageButton) findViewById(R.id.imagebuttonstop);
    buttonstop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EndCall();
			}
		});

    // The numpad copies of the audio buttons are optional in the layout and are looked up by name;
    // each one is wired only when it exists.
    buttonMicrophone_Numpad = (ImageButton) findViewById(getResources().getIdentifier("ImageviewMicrophone_numpad", "id", getPackageName()) );
    if(buttonMicrophone_Numpad != null) {
      buttonMicrophone_Numpad.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
					getRunningApp().mMediaControl.ToggleMicrophoneMute();
					SetAudioSettings( getRunningApp().mMediaControl.GetAudioSettings() );

					//Text color
					int id = getResources().getIdentifier("callmicrophone_numpad_text", "id", getPackageName());
					if(id != 0) {
						TextView textviewMicrophone = (TextView) CallActivity.this.findViewById(id);
						MediaControl.CAudioSettings audiosettings = getRunningApp().mMediaControl.GetAudioSettings();

						if(audiosettings.bMicrophoneMuted == true) {
							textviewMicrophone.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
						} else {
							textviewMicrophone.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
						}
					}
				}
			});
		}

    buttonBluetooth_Numpad = (ImageButton) findViewById(getResources().getIdentifier("ImageviewBluetooth_numpad", "id", getPackageName()) );
    if(buttonBluetooth_Numpad != null) {
      buttonBluetooth_Numpad.setOnClickListener( new OnClickListener() {
        public void onClick( View v ) {
          toggleBluetooth();
          updateBlueToothButton();

          //Text Color
					int id = getResources().getIdentifier("callbluetooth_numpad_text", "id", getPackageName());
          if(id != 0) {
						TextView textviewBlueTooth = (TextView) CallActivity.this.findViewById(id);
						if (getButtonState() == EButtonState.Active) {
							textviewBlueTooth.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
						} else {
							textviewBlueTooth.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
						}
					}
				}
      } );
    }

    buttonSpeaker_Numpad = (ImageButton) findViewById(getResources().getIdentifier("ImageviewSpeaker_numpad", "id", getPackageName()) );
    if(buttonSpeaker_Numpad != null) {
			buttonSpeaker_Numpad.setOnClickListener(new OnClickListener() {
				public void onClick( View v ) {
					getRunningApp().mMediaControl.ToggleSpeakerPhone();
					SetAudioSettings( getRunningApp().mMediaControl.GetAudioSettings() );

					//Text color
					int id = getResources().getIdentifier("callspeaker_numpad_text", "id", getPackageName());
					if(id != 0) {
						TextView textviewSpeaker = (TextView) CallActivity.this.findViewById(id);
						MediaControl.CAudioSettings audiosettings = getRunningApp().mMediaControl.GetAudioSettings();
						if (audiosettings.bSpeakerPhone == true) {
							textviewSpeaker.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon_act));
						} else {
							textviewSpeaker.setTextColor(CallActivity.this.getResources().getColor(R.color.text_incall_icon));
						}
					}
				}
			} );
		}
    textviewPhoneNumberCallNumpad = (TextView) findViewById(getResources().getIdentifier("textviewcallnumpadtelephonenumber", "id", getPackageName()));


    linearLayoutCallActivity = (LinearLayout) this.findViewById(R.id.linearlayoutcall);
    linearLayoutCallNumpadActivity = (LinearLayout) this.findViewById(R.id.linearlayoutcallnumpad);
    linearLayoutBluetooth = (LinearLayout) this.findViewById(R.id.linearLayoutBluetooth);

    //init screen
    CallStateChanged( getRunningApp().mCommunicationControl.GetCallState() );

    // Always starts on the main layout, and clears any numpad flag.
    showCallActivity();
  }

  /**
   * Maps getButtonState to the Bluetooth row's visibility, button images and enabled flags. Active
   * also turns the speakerphone off and disables the speaker button, because audio is then on the
   * headset; every other state re-enables the speaker button.
   */
  void updateBlueToothButton () {
    switch (getButtonState()) {
      // Hide only removes the row; the Bluetooth buttons themselves are left as they were.
      case Hide: linearLayoutBluetooth.setVisibility( View.GONE );
        buttonSpeaker.setEnabled( true );
      break;
      case Active: {
        linearLayoutBluetooth.setVisibility( View.VISIBLE );
        buttonBlueTooth.setImageResource( R.drawable.toets_19_bluetooth_act );
        buttonBlueTooth.setEnabled( true );
        if( buttonBluetooth_Numpad!=null ) {
          buttonBluetooth_Numpad.setImageResource( R.drawable.toets_19_bluetooth_act );
          buttonBluetooth_Numpad.setEnabled( true );
        }

        // Switch audio to headset, disable speaker phone
        MediaControl.CAudioSettings as = getRunningApp().mMediaControl.GetAudioSettings();
        // The speaker can only be toggled, so it is toggled only when it is currently on; calling
        // it unconditionally would switch an off speaker on.
        if( as.bSpeakerPhone ) {
          getRunningApp().mMediaControl.ToggleSpeakerPhone();
          SetAudioSettings( getRunningApp().mMediaControl.GetAudioSettings() );
        }
        buttonSpeaker.setEnabled( false );
      }
      break;
      case Inactive:
        linearLayoutBluetooth.setVisibility( View.VISIBLE );
        buttonBlueTooth.setImageResource( R.drawable.toets_19_bluetooth );
        buttonBlueTooth.setEnabled( true );
        if( buttonBluetooth_Numpad!=null ) {
          buttonBluetooth_Numpad.setImageResource( R.drawable.toets_19_bluetooth );
          buttonBluetooth_Numpad.setEnabled( true );
        }
        buttonSpeaker.setEnabled( true );
      break;
      case NotClickable:
        linearLayoutBluetooth.setVisibility( View.VISIBLE );
        buttonBlueTooth.setImageResource( R.drawable.toets_19_bluetooth );
        buttonBlueTooth.setEnabled( false );
        if( buttonBluetooth_Numpad!=null ) {
          buttonBluetooth_Numpad.setImageResource( R.drawable.toets_19_bluetooth );
          buttonBluetooth_Numpad.setEnabled( false );
        }
        buttonSpeaker.setEnabled( true );
      break;
    }
  }

  /**
   * Re-applies whichever layout was last chosen, so the numpad survives a pause and resume.
   */
  void showCurrentActivity() {
    if (mInCallNumpadActivity) {
      showCallNumpadActivity();
    }
    else {
      showCallActivity();
    }
  }

  @Override
  public boolean onBackKeyPressed () {
    // Back from the numpad returns to the main layout and reports the key as handled. Back from
    // the main layout starts the hang-up and returns false, leaving any further back handling to
    // the caller.
    boolean bEvenHandled = true;

    if (mInCallNumpadActivity) {
      showCallActivity ();
      bEvenHandled = true;
    }
    else {
      //The user closed this activity
      //Start hangup
      EndCall();
      bEvenHandled = false;
    }
    return bEvenHandled;
  }

  /**
   * Show normal incall screen, remove telephone keyboard
   */
  private void showCallActivity () {
    mInCallNumpadActivity = false;
    linearLayoutCallActivity.setVisibility(View.VISIBLE);
    linearLayoutCallNumpadActivity.setVisibility(View.GONE);
  }

  /**
   * Show telephone keyboard
   */
  private void showCallNumpadActivity () {
    mInCallNumpadActivity = true;
    linearLayoutCallActivity.setVisibility(View.GONE);
    linearLayoutCallNumpadActivity.setVisibility(View.VISIBLE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    super.onResume();

    //app name
    if(getApp().mPermissionControl.isAllowed(Permission.change_titlebar_titletext)) {
      // The title bar shows the remote number only when the permission allows changing the title
      // text.
      getApp().mTabControl.SetTitleBarTitle(getRemoteNumber());
    }

    // A true result means CallStateChanged has started finishing the activity, so the rest of the
    // setup is skipped; that also keeps the wake lock and sensor from being taken for a screen
    // that is closing.
    if( CallStateChanged( getRunningApp().mCommunicationControl.GetCallState() ) ) {
    } else {
			// show remote number
			textviewPhoneNumber.setText(getRemoteNumber());
			// show the remote number in the Numpad activity too
			textviewPhoneNumberCallNumpad.setText(getRemoteNumber());

			SetAudioSettings( getRunningApp().mMediaControl.GetAudioSettings() );

			// Acquired on every resume and released in onPause; Wakelock_acquire guards against
			// acquiring a lock that is already held.
			Wakelock_acquire();

      m_cSensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
      m_cSensorList = m_cSensorManager.getSensorList( Sensor.TYPE_PROXIMITY );

      synchronized (ProximityEventListener) {    // PROTECT!
				// Registers only with the first proximity sensor, and only if there is one. The
				// flag is set under the same monitor the listener checks.
				if( m_cSensorList.size() > 0 )  // Do we have a proximity sensor, or not?
				{
					Debug.Trace( this, "onResume - REGISTER PROXIMITY LISTENER **************" );
					m_cSensorManager.registerListener( ProximityEventListener, m_cSensorList.get( 0 ), SensorManager.SENSOR_DELAY_NORMAL );
					eventListenerRegistered = true;
				}
			}



      //Bluetooth activity
			updateBlueToothButton();

			// The charges and the contact lookup are done between CLock myLock and myUnlock, with
			// the unlock in finally.
			CLock.getInstance().myLock();
			try {
				//check current setupcharge and charge
				setCharge( getApp().mCommunicationControl.getCurrentSetupCharge(), getApp().mCommunicationControl.getCurrentCharge() );

				match = getApp().mPhoneDataControl.GetMatch( getRemoteNumber() );
				if( match != null ) {
					//update avatar image
					if( getApp().mPermissionControl.isAllowed(Permission.show_SmallContactAvatars) && match.Picture != null ) {
						imageViewHistoryDetailsCallsAvator.setImageBitmap( match.Picture );
					}
					if( getApp().mPermissionControl.isAllowed(Permission.show_LargeContactAvatars) && match.LargePicture != null ) {
						imageViewHistoryDetailsCallsAvator.setImageBitmap( match.LargePicture );
					}
				}
			} finally {
				CLock.getInstance().myUnlock();
			}

			// Shows the layout that was active before the pause, whether the numpad or the main
			// screen.
			showCurrentActivity();
		}
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPause() {
    super.onPause();

    // The order is wake lock, then timer, then sensor; each step is independent, and each is
    // skipped harmlessly if onResume never set it up.
    Wakelock_release();

    synchronized (mHandler) {
      mHandler.removeCallbacks(SecondTick);
    }
    synchronized (ProximityEventListener) {    // PROTECT!
			// The test mirrors the registration condition in onResume; the list is null if
			// onResume returned early, and in that case no listener was registered.
			if (m_cSensorList != null && m_cSensorList.size() > 0) { // Only do this when we registered
				Debug.Trace(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
				m_cSensorManager.unregisterListener(ProximityEventListener);
				eventListenerRegistered = false;
			}	
		}
  }

	

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();

    // Volume keys regulate VoIP volume
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStop() {
    super.onStop();

    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

  }

  /**
   * CallStateChanged, update GUI based on current call state.
   */
  public boolean CallStateChanged(CommunicationControl.ECallState eCallState) {
    // Returns true only when this call decided to finish the activity, which onResume uses to skip
    // its setup. P2P calls are handed to P2PStateChanged.
    boolean bFinishCall = false;

    if (isP2PCall()) {
      return P2PStateChanged(getRunningApp().mCommunicationControl.GetP2PState());
    }

    // Close activity if not connecting and not connected
    if( mLastCallState != eCallState ) {
      // Update calling state
      if (textviewCallingState != null) {
        // The label text is read from CommunicationControl's current state, not from the
        // eCallState parameter.
        textviewCallingState.setText(getRunningApp().mCommunicationControl.GetCallState().toString());
        if (!textviewCallingState.isShown()) {
          textviewCallingState.setVisibility(View.VISIBLE);
        }
      }

      mLastCallState = eCallState;

      switch (eCallState) {
        case Connected:
          synchronized (mHandler) {
            mHandler.removeCallbacks(SecondTick);
            mHandler.postDelayed(SecondTick, 1000);
          }
        break;

        // On Ended or Idle the speaker and mute are reset so the next call starts clean, the main
        // layout is restored, and then Finish is called.
        case Ended:
        case Idle:
          bFinishCall = true;

          getRunningApp().mMediaControl.setSpeakerPhone(false);
          getRunningApp().mMediaControl.setMicrophoneMute(false);
          // show main call screen
          showCallActivity ();
          Finish();
        break;

        default:
        break;
      }
    }
    else if (eCallState == CommunicationControl.ECallState.Connected) {
      // run this handler again to reset the timer.
      synchronized (mHandler) {
        mHandler.removeCallbacks(SecondTick);
        mHandler.postDelayed(SecondTick, 1000);
      }
    }
    return bFinishCall;
  }

  /**
   * P2PStateChanged, update GUI based on the P2P session state: Answer while incoming, finish when
   * the session is back to idle.
   */
  public boolean P2PStateChanged(CommunicationControl.EP2PState eP2PState) {
    // Idle finishes the activity only if a non-idle state was seen first. A session screen opened
    // while idle is kept, and once mLastP2PState is idle, further idle reports do nothing.
    boolean bFinishCall = false;

    if (eP2PState == CommunicationControl.EP2PState.idle) {
      if (mLastP2PState != null && mLastP2PState != eP2PState) {
        bFinishCall = true;
        mLastP2PState = eP2PState;
        getRunningApp().mMediaControl.setSpeakerPhone(false);
        getRunningApp().mMediaControl.setMicrophoneMute(false);
        showCallActivity ();
        Finish();
      }
    } else {
      mLastP2PState = eP2PState;
      boolean bIncomming = eP2PState == CommunicationControl.EP2PState.incomming;
      // An incoming session shows the CallActivity_P2PIncomming text built from the intent's
      // "name" extra. Any other state uses the CallActivity_P2PStates entry at the index given by
      // the state's getId.
      textviewCallingState.setText(bIncomming ? getString(R.string.CallActivity_P2PIncomming, getIntent().getStringExtra("name"))
          : getResources().getStringArray(R.array.CallActivity_P2PStates)[eP2PState.getId()]);
      textviewCallingState.setVisibility(View.VISIBLE);
      // The Answer button appears only while the session is incoming, and is hidden for every
      // other non-idle state.
      buttonAnswer.setVisibility(bIncomming ? View.VISIBLE : View.GONE);
    }
    return bFinishCall;
  }

  /**
   * The call type is read from CommunicationControl on every call to this method, not cached.
   */
  private boolean isP2PCall() {
    CommunicationControl.ECallType eCallType = getRunningApp().mCommunicationControl.GetCurrentCallType();
    return eCallType == CommunicationControl.ECallType.P2PIncoming || eCallType == CommunicationControl.ECallType.P2POutgoing;
  }

  /**
   * The other party: the selected number of a VoIP call, the number ACC gave a P2P screen.
   */
  private String getRemoteNumber() {
    return isP2PCall() ? getIntent().getStringExtra("phonenumber") : getRunningApp().mCommunicationControl.GetSelectedPhoneNumber();
  }

  /**
   * On HONEYCOMB and later, finishing is posted with zero delay through FinishRunnable, so it runs
   * after the current message and also releases the wake lock. Older versions call finish
   * directly.
   */
  private void Finish() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mFinishHandler.postDelayed(FinishRunnable, 0);
    } else {
      finish();
    }
  }
	
  /**
   * Set the current AudioSettings onto the GUI.
   */
  public void SetAudioSettings( MediaControl.CAudioSettings cAudioSettings ) {
    // When PhoneSpecific disallows speakerphone, the disabled speaker image is shown whatever
    // bSpeakerPhone says.
    buttonMicrophone.setImageResource(cAudioSettings.bMicrophoneMuted ? R.drawable.toets_16_mute_act : R.drawable.toets_16_mute);
    if( !PhoneSpecific.Instance().allowSpeakerPhone() ) {
      buttonSpeaker.setImageResource(R.drawable.toets_18_speaker_dis);
    } else {
      buttonSpeaker.setImageResource(cAudioSettings.bSpeakerPhone ? R.drawable.toets_18_speaker_act : R.drawable.toets_18_speaker);
    }

    // Also set the correct images for the Numpad activity buttons
    if (buttonMicrophone_Numpad != null) {
      buttonMicrophone_Numpad.setImageResource(!cAudioSettings.bMicrophoneMuted ? R.drawable.toets_16_mute : R.drawable.toets_16_mute_act);
    }

    // The numpad speaker is detected by its resource name resolving to a non-zero id, rather than
    // by checking buttonSpeaker_Numpad for null.
    if( getResources().getIdentifier("ImageviewSpeaker_numpad", "id", getPackageName()) != 0 ) {
      if( !PhoneSpecific.Instance().allowSpeakerPhone() ) {
        buttonSpeaker_Numpad.setImageResource(R.drawable.toets_18_speaker_dis);
      } else {
        buttonSpeaker_Numpad.setImageResource(!cAudioSettings.bSpeakerPhone ? R.drawable.toets_18_speaker : R.drawable.toets_18_speaker_act);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Passes false, the same value the proximity Show path uses, so the activity is not torn down
    // in the Hide state.
    hideScreen( false );
  }

  /**
   * Acquire and/or get the wake lock.
   */
  private void Wakelock_acquire() {
    // The lock is created once and then reused. FULL_WAKE_LOCK keeps the screen on,
    // ACQUIRE_CAUSES_WAKEUP turns it on when acquired, and ON_AFTER_RELEASE keeps it on briefly
    // after release.
    if( m_PwrWakeLock == null ) {
      PowerManager pwrMgr = (PowerManager) getSystemService(POWER_SERVICE);
      if( pwrMgr != null ) {
        m_PwrWakeLock = pwrMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, sAppTag);
      }
    } 
    // Wake locks are reference-counted by default, so acquiring only when the lock is not held
    // keeps a single release sufficient.
    if( m_PwrWakeLock != null && !m_PwrWakeLock.isHeld()) {
      m_PwrWakeLock.acquire();
    }
  }

  /**
   * Remove wake lock.
   */
  private void Wakelock_release() {
    // Releasing a lock that is not held throws on Android, so release happens only when isHeld
    // reports true.
    if( m_PwrWakeLock != null && m_PwrWakeLock.isHeld() ) {
      m_PwrWakeLock.release();
    }
  }

  /**
   * EndCall Stop call by our hand.
   */
  private void EndCall() {
    // Save echo canceler output
    EchoCancelerSoundSave.getInstance().SaveOutput();

    // A VoIP call is stopped outright. A P2P session is rejected if it is still incoming and ended
    // otherwise, between CLock myLock and myUnlock.
    if (!isP2PCall()) {
      getRunningApp().mCommunicationControl.StopCall();
    } else {
      CLock.getInstance().myLock();
      try {
        if (getRunningApp().mCommunicationControl.GetP2PState() == CommunicationControl.EP2PState.incomming) {
          getRunningApp().mCommunicationControl.RejectSession("");
        } else {
          getRunningApp().mCommunicationControl.EndSession("");
        }
      } finally {
        CLock.getInstance().myUnlock();
      }
    }
    // Speaker and mute are reset right away, but the activity is not finished here; closing is
    // left to the state handlers once the new state is reported.
    getRunningApp().mMediaControl.setSpeakerPhone( false );
    getRunningApp().mMediaControl.setMicrophoneMute( false );
    showCallActivity ();
  }

  @Override
  protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
    broadcastSubscription.Add(UserControl.BROADCASTID_USERBALANCE_INFORMATION, new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// The balance broadcast refreshes the title bar only while this activity is
				// visible.
				if (CallActivity.this.isVisible()) {
					CallActivity.this.updateTitleBar(getApp().mTabControl); //refresh user balance
				}
			}
		});
    broadcastSubscription.Add("net.lantetia.dialer.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// A value of -1 marks a missing extra, and that broadcast is ignored.
				int iCurrentCallState = intent.getIntExtra("net.lantetia.dialer.Value.CURRENT_CALLSTATE", -1);
				if( iCurrentCallState !=-1 ) {
					CallActivity.this.CallStateChanged(CommunicationControl.ECallState.parse(iCurrentCallState));
				}
			}
		});
    broadcastSubscription.Add("net.lantetia.dialer.BroadCastId.P2P", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				int iP2PState = intent.getIntExtra("net.lantetia.dialer.Value.P2P_TO_STATE", -1);
				// P2P broadcasts are ignored unless the current call is P2P, which keeps them from
				// touching the screen of a VoIP call.
				if( iP2PState != -1 && isP2PCall() ) {
					CallActivity.this.P2PStateChanged(CommunicationControl.EP2PState.parse(iP2PState));
				}
			}
		});
    broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.CHARGE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// Missing or empty charge extras hide the matching views, through the checks in
				// setCharge.
				setCharge(intent.getStringExtra("net.lantetia.dialer.Value.SETUP_CHARGE"), intent.getStringExtra("net.lantetia.dialer.Value.CHARGE"));

			}
		});
    broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.QUALITY", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// A missing quality number defaults to 0, which selects the first icon bucket in
				// setQuality.
				setQuality(intent.getStringExtra("net.lantetia.dialer.Value.NETWORK_QUALITY_STRING"), intent.getStringExtra("net.lantetia.dialer.Value.CALL_QUALITY_STRING"), intent.getIntExtra("net.lantetia.dialer.Value.QUALITY_INT", 0));
			}
		});

    broadcastSubscription.Add("net.lantetia.dialer.BroadCastId.AVATAR_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				try {
					// Uses the cached match, rather than the GetMatch lookup onResume uses. A
					// known contact name replaces the number on both layouts.
					match = getApp().mPhoneDataControl.GetCachedMatch(getRemoteNumber());
				} finally {
					CLock.getInstance().myUnlock();
				}

				if( match != null ) {
					//update avatar image
					if (getApp().mPermissionControl.isAllowed(Permission.show_SmallContactAvatars) && match.Picture != null) {
						imageViewHistoryDetailsCallsAvator.setImageBitmap(match.Picture);
					}
					if( getApp().mPermissionControl.isAllowed(Permission.show_LargeContactAvatars) && match.LargePicture != null ) {
						imageViewHistoryDetailsCallsAvator.setImageBitmap(match.LargePicture);
					}
					//update name
					if( match.Name!=null ) {
						textviewPhoneNumber.setText(match.Name);
						textviewPhoneNumberCallNumpad.setText(match.Name);
					}
				}
			}
		});
    broadcastSubscription.Add(BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED, new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// Redraws the Bluetooth controls whenever the inherited button state changes.
				updateBlueToothButton();
			}
		});
  }

  @Override
  public boolean onVolumeUp () {
    // Volume keys are delegated to PhoneSpecific, which decides whether they are consumed.
    return PhoneSpecific.Instance().onVolumeUp(this);
  }

  @Override
  public boolean onVolumeDown () {
    return PhoneSpecific.Instance().onVolumeDown(this);
  }

  @Override
  protected void saveVisibleState (Bundle outState) {
    // The screen's state is rebuilt from CommunicationControl in onCreate and onResume, so nothing
    // is saved here.
    return; //Do nothing
  }

  @Override
  protected void restoreVisibleState (Bundle inState) {
    return; //Do nothing
  }

  @Override
  protected void updateTitleBar(TabControl tabControl) {
    // The permission and balance reads happen between CLock myLock and myUnlock, with the unlock
    // in finally.
    CLock.getInstance().myLock();
    try {
      // Until sign-in, the icon is LogOut and disabled; the package suffix checked gets no icon;
      // every other app shows Message when SMS is permitted, plus the user balance.
      if (getApp().mPermissionControl.isAllowed(Permission.blocked_till_signed_in)) {
        // Disable the log out button if we're called to re-do the TitleBar while
        // not being signed in yet.
        tabControl.SetTitleBar(ETitleBarIcon.LogOut, BarElementState.Disabled, mDummyHandler, "", mDummyHandler);
      } else if(mAppName.equalsIgnoreCase("mobicalls")) {
        tabControl.SetTitleBar(ETitleBarIcon.None, BarElementState.Disabled, mDummyHandler, "", mDummyHandler);
      } else {
          tabControl.SetTitleBar(getApp().mPermissionControl.isAllowed(Permission.sms) ? ETitleBarIcon.Message : ETitleBarIcon.None, BarElementState.Disabled, mDummyHandler, getApp().mUserControl.GetUserBalance() );
      }
    } finally {
      CLock.getInstance().myUnlock();
    }
  }

  void setCharge(String sSetupCharge, String sCharge) {
    // Null and "" are treated alike: either one hides the view instead of showing empty text.
    if( sSetupCharge != null && sSetupCharge.compareTo("") != 0 ) {
			textviewSetupCharge.setText( sSetupCharge );
			textviewSetupCharge.setVisibility( View.VISIBLE );
		} else {
			textviewSetupCharge.setVisibility( View.GONE );
		}
		
		
		if( sCharge != null && sCharge.compareTo("") != 0 ) {
			textviewCharge.setText( sCharge );
			textviewCharge.setVisibility( View.VISIBLE );
		} else {
			textviewCharge.setVisibility( View.GONE );
		}
  }

  void setQuality(String sNetworkQuality, String sCallQuality, int iQuality) {
    if( sNetworkQuality != null && sNetworkQuality.compareTo("")!=0 ) {
			textviewNetworkQuality.setText(sNetworkQuality);
			textviewNetworkQuality.setVisibility( View.VISIBLE );
		} else {
			textviewNetworkQuality.setVisibility( View.GONE );
		}
		
		if( sCallQuality != null && sCallQuality.compareTo("")!=0 ) {
			textviewCallQuality.setText( sCallQuality );
			textviewCallQuality.setVisibility( View.VISIBLE );
		} else {
			textviewCallQuality.setVisibility( View.GONE );
		}

		// The quality container is hidden only when both quality texts are hidden, so a single
		// non-empty string is enough to show it.
		if( textviewNetworkQuality.getVisibility()==View.GONE && textviewCallQuality.getVisibility() == View.GONE ) {
			relativeLayoutQuality.setVisibility( View.GONE );
		} else {
			relativeLayoutQuality.setVisibility( View.VISIBLE );
		}
		
		// Quality numbers map to five icons in buckets 0–1, 2–4, 5–6, 7–9 and 10; for example, 6
		// shows the same icon as 5. Any value outside 0–10 leaves the previous icon in place.
		switch( iQuality ) {
			case 0:
			case 1:
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_5_rood);
				break;
			case 2:
			case 3:
			case 4:
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_4_oranje);
				break;
			case 5:
			case 6:
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_3_geel);
				break;
			case 7:
			case 8:
			case 9:
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_2_lime);
				break;
			case 10:
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_1_groen);
				break;
		}
  }

}
