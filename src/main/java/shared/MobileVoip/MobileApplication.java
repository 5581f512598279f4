package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Application;

import shared.Media.PhoneSpecific;

/**
 * The application object: creates and wires the controls, and starts and stops the engine. The
 * product's values come from the subclass.
 */
public abstract class MobileApplication extends Application
{
	public static MobileApplication instance;

	public AppUserControl mUserControl;
	public AppCommunicationControl mCommunicationControl;
	public AppConnectivityControl mConnectivityControl;
	public ConfigurationControl mConfigurationControl;
	public MediaControl mMediaControl;
	public PermissionControl mPermissionControl;
	public PhoneDataControl mPhoneDataControl;
	public AppTabControl mTabControl;
	public VCCBControl mVCCBControl;
	public TestControl mTestControl;

	private ToneControl mToneControl;
	private ContactsControl mContactsControl;
	private CallLogger mCallLogger;
	private ContactEnrichment mContactEnrichment;
	private AppChatReceiver mChatReceiver;
	private boolean mStarted = false;

	protected abstract PermissionControl CreatePermissionControl();

	protected abstract IConfigurationStorage.ApplicationType GetApplicationType();

	/**
	 * The app's display name (also the label of its call-log entries).
	 */
	protected abstract String GetAppName();

	protected abstract AppTabControl CreateTabControl();

	protected abstract AppCommunicationControl CreateCommunicationControl();

	protected abstract int GetWxxProductNumber();

	/**
	 * Each control is created after the ones its constructor or SetDependencies uses.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		mPermissionControl = CreatePermissionControl();
		mConfigurationControl = new AppConfigurationControl(this, GetApplicationType(), GetAppName());
		mTabControl = CreateTabControl();
		mPhoneDataControl = new AppPhoneDataControl(this, mTabControl);
		mContactsControl = new AppContactsControl();
		mCallLogger = new AppCallLogger(this);
		mContactEnrichment = new AppContactEnrichment();
		mVCCBControl = new AppVCCBControl(this);
		mToneControl = new AppToneControl(this);
		mMediaControl = new AppMediaControl(this);
		mTestControl = new AppTestControl(this);
		mChatReceiver = new AppChatReceiver();
		mConnectivityControl = new AppConnectivityControl(this);
		mCommunicationControl = CreateCommunicationControl();
		mUserControl = new AppUserControl(this, GetWxxProductNumber());

		mCommunicationControl.SetDependencies(mToneControl, mUserControl, mConnectivityControl, mCallLogger, mConfigurationControl,
				mPhoneDataControl, mTabControl, mContactEnrichment, mPermissionControl);
		mUserControl.SetDependencies(mCommunicationControl, mTabControl, mConfigurationControl, mConnectivityControl, new AppPushControl(this),
				mContactsControl, mPhoneDataControl);
		mConnectivityControl.SetDependencies(mCommunicationControl, mUserControl);

		PhoneSpecific.Instance().Start(this);
		ContactResolver.instance.Start(this, this);
	}

	/**
	 * Starts connectivity monitoring, then the engine; does nothing when already started.
	 */
	public void Start()
	{
		if (mStarted)
		{
			return;
		}
		mConnectivityControl.Start();
		CLock.getInstance().myLock();
		try
		{
			mVCCBControl.Start(mCommunicationControl, mConnectivityControl, mUserControl, mConfigurationControl, mMediaControl,
					mUserControl, mCommunicationControl, mChatReceiver, mChatReceiver, mCommunicationControl, mCommunicationControl,
					mCommunicationControl, mCommunicationControl, mTestControl);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		mStarted = true;
	}

	/**
	 * Stops the engine (its Stopping/Stopped broadcast closes the screens), connectivity
	 * monitoring and contact lookups. A later Start starts again.
	 */
	public void Stop()
	{
		if (!mStarted)
		{
			return;
		}
		mVCCBControl.Stop();
		mConnectivityControl.Stop();
		ContactResolver.instance.Stop();
		mStarted = false;
	}

	public boolean IsStarted()
	{
		return mStarted;
	}
}
