package shared.MobileVoip;

import android.app.Activity;
import android.os.Bundle;

import java.security.InvalidParameterException;

/**
 * Contract between the tab host and its screens, covering soft keyboard state, saved screen
 * Bundles, redirection, tab state and the title bar. The string constants are Intent actions and
 * extra keys, so senders and receivers must use exactly the same values.
 */
public interface TabControl
{
	void onSoftKeyboardShown( boolean bShown );

	boolean isSoftKeyboardShown();

	void onBackButtonSoftKeyboardShown( boolean bShown );

	boolean isBackButtonSoftKeyboardShown();

	/**
	 * If a screen to be shown has to be provided with optional parameters they are stored as a Bundle. If these parameters stored in the Bundle have to be returned to the screen in
	 * case of a reactivation and switching it back to the foreground, as the ACTIVITY GROUP always keeps the last state and configuration for each of the screens (e.g. a pressed
	 * back button navigating to another screen COPIES the current configuration to a new Intent). The Bundle provides a way to transfer optional parameters to reconstruct the screen
	 * with a specific state.
	 * 
	 * @param clsScreen
	 * @param bundle
	 */
	public void SaveBundle( Class<? extends Activity> clsScreen, Bundle bundle );

	/**
	 * Returns the state of a reconstructible screen represented by a Bundle of optional parameters.
	 * 
	 * @param clsScreen
	 * @return
	 */
	Bundle GetBundle( Class<? extends Activity> clsScreen );

	/**
	 * ClearBundle
	 * 
	 * @param clsScreen
	 */
	void ClearBundle( Class<? extends Activity> clsScreen );

	/**
	 * Interface for a queue storing redirection cruft.
	 * 
	 */
	public interface RedirectionRequest
	{
		void Push( String action, Bundle extras );
	}

	/**
	 * Interface for read access to a queue storing redirection cruft.
	 * 
	 */
	public interface Redirection
	{
		String GetAction();

		Bundle GetExtras();
	}

	/**
	 * Obtain a storage request token
	 * 
	 * @return
	 */
	RedirectionRequest CreateRedirection( String action, Bundle extras );

	/**
	 * Store a request token back in it's storage queue.
	 */
	public void RequestRedirection( RedirectionRequest request );

	/**
	 * AutoSearch
	 */
	void StartSearch();

	/**
	 * SetMainState
	 * 
	 * @param state
	 */
	void SetMainState( BarElementState state );

	/**
	 * SetExtraState
	 * 
	 * @param state
	 */
	void SetExtraState( BarElementState state );

	/**
	 * GetRedirection
	 * 
	 * @return
	 */
	Redirection GetRedirection( String key );

	/**
	 * Indicator of exclusive redirection
	 */
	final public static String REDIRECT_TO_CONTACTS = "net.lantetia.dialer.REDIRECT.CONTACTS";

	/**
	 * Indicator of exclusive redirection
	 */
	final public static String REDIRECT_TO_HISTORY  = "net.lantetia.dialer.REDIRECT.HISTORY";

	/**
	 * Indicator of exclusive redirection
	 */
	final public static String REDIRECT_TO_SETTINGS = "net.lantetia.dialer.REDIRECT.SETTINGS";
	/**
	 * Indicator of exclusive redirection
	 */	
	final public static String REDIRECT_TO_CALLER_ID = "net.lantetia.dialer.REDIRECT.CALLER_ID";


	/**
	 * Indicator of exclusive redirection
	 */
	final public static String REDIRECT_TO_CALL     = "net.lantetia.dialer.REDIRECT.CALL";
	/**
	 * Indicator of exclusive redirection
	 */
	final public static String REDIRECT_TO_SMS     = "net.lantetia.dialer.REDIRECT.SMS";

	/**
	 * Key of the hide screen value
	 */
	final public static String VALUE_HIDE_SCREEN    = "finarae.MobileVoip.Value.HIDE_SCREEN";

	/**
	 * Hide screen broadcast
	 */
	final public static String BROADCASTID_HIDE_SCREEN    = "net.lantetia.dialer.HIDE_SCREEN";
	
	/**
	 * Show softkeyboard broadcast
	 */
	final public static String BROADCASTID_SOFTKEYBOARD  = "finarae.MobileVoip.SOFTKEYBOARD";

	/**
	 * Key of the soft keyboard shown value
	 */
	final public static String VALUE_SOFTKEYBOARD_SHOWN = "finarae.MobileVoip.Value.SOFTKEYBOARD_SHOWN";

	/**
	 * Redirection broadcast
	 */
	final public static String BROADCASTID_REDIRECTION  = "net.lantetia.dialer.REDIRECTION";

	/**
	 * Indicator of broadcast: TitleBar has to be updated
	 */
	final public static String BROADCASTID_TITLEBAR_UPDATE  = "net.lantetia.dialer.TITLEBAR_UPDATE";
	
	/**
	 * Start search broadcast
	 */
	final public static String BROADCASTID_START_SEARCH  = "net.lantetia.dialer.START_SEARCH";

	public boolean ShowTabs();
	
	/**
	 * 
	 * @param Visibility
	 */
	public void SetTabsVisibility( boolean Visibility );
	
	/**
	 * Indicator for a visible screen
	 */
	final public static String VALUE_CURRENT_TAB = "finarae.MobileVoip.Value.CURRENT_TAB";

	/**
	 * Indicator of tabs' visibility according to this device's configuration
	 */
	final public static String BROADCASTID_TABS_VISIBLE = "net.lantetia.dialer.TABS_VISIBLE";
	
	/**
	 * Each tab carries an explicit id that parse maps back, so ids do not depend on declaration
	 * order. A new constant needs its own id and a matching case in parse, or parse throws for it.
	 */
	public static enum ETab
	{
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		Unknown(5),
		MV_History(6), // MobileVoip\History
		MV_Contacts(7), // MobileVoip\Contacts
		MV_Call(8), // MobileVoip\Call
		MV_Settings(9), // MobileVoip\Settings
		MV_SMS(10); // MobileVoip\SMS
		
		private final int id;

		private ETab(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return this.id;
		}

		/**
		 * Reverses getId, so parse(8) gives MV_Call. Any id outside 0 to 10 throws
		 * InvalidParameterException, which is unchecked, so callers are not forced to catch it.
		 */
		public static ETab parse(int id)
		{
			ETab res;
			switch (id)
			{
			case 0:
				res = ETab.Favorites;
				break;
			case 1:
				res = ETab.Contacts;
				break;
			case 2:
				res = ETab.Numpad;
				break;
			case 3:
				res = ETab.Settings;
				break;
			case 4:
				res = ETab.Web;
				break;
			case 5:
				res = ETab.Unknown;
				break;
			case 6:
				res = ETab.MV_History;
				break;
			case 7:
				res = ETab.MV_Contacts;
				break;
			case 8:
				res = ETab.MV_Call;
				break;
			case 9:
				res = ETab.MV_Settings;
				break;
			case 10:
				res = ETab.MV_SMS;
				break;
			default:
				throw new InvalidParameterException();
			}
			return res;
		}
	}

	/**
	 * The view state is the selected tab plus the availability of the other tabs
	 * 
	 */
	public static class TabState
	{
		/**
		 * Holds enabled flags only for Favorites, Contacts, Numpad, Settings and Web. The Unknown
		 * and MV_ tabs have no flag.
		 */
		public TabState(ETab selected, boolean FavoritesEnabled, boolean ContactsEnabled, boolean NumpadEnabled, boolean SettingsEnabled, boolean WebEnabled)
		{
			this.currentTab = selected;
			this.FavoritesEnabled = FavoritesEnabled;
			this.ContactsEnabled = ContactsEnabled;
			this.NumpadEnabled = NumpadEnabled;

			this.SettingsEnabled = SettingsEnabled;

			this.WebEnabled = WebEnabled;

		}

		/**
		 * Copies every field. A field added to TabState has to be copied here too, or copies fall
		 * back to its default.
		 */
		public TabState(TabState cpy)
		{
			this.currentTab = cpy.currentTab;
			this.FavoritesEnabled = cpy.FavoritesEnabled;
			this.ContactsEnabled = cpy.ContactsEnabled;
			this.NumpadEnabled = cpy.NumpadEnabled;

			this.SettingsEnabled = cpy.SettingsEnabled;

			this.WebEnabled = cpy.WebEnabled;
		}

		public ETab    currentTab;

		public boolean FavoritesEnabled;
		public boolean ContactsEnabled;
		public boolean NumpadEnabled;

		public boolean SettingsEnabled;

		public boolean WebEnabled;

		public String toString()
		{
			return String.format("currentTab=%s, FavoritesEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s",
					currentTab, Boolean.toString(FavoritesEnabled), Boolean.toString(ContactsEnabled), Boolean.toString(NumpadEnabled), Boolean.toString(SettingsEnabled),
					Boolean.toString(WebEnabled));
		}

	}

	/**
	 * This is the identifier for Intents that notify a running UI of a necessary update to the states of it's tabs.
	 */
	public static final String BROADCASTID_TABS_STATE = "finarae.MobileVoip.Value.TABS_STATE";

	/**
	 * 
	 * GetTabState
	 * 
	 * @return
	 */
	public TabState GetTabState();

	/**
	 * 
	 * @param tab
	 * @return
	 */
	boolean TryToSwitchToTab( ETab tab );

	boolean TryToSwitchToDailer();

	/**
	 * <h1>Title Bar and Title Bar Icons</h1>
	 * Titlebar icon states have to be feed into the TitleBar-Object by the Tabs' screens and have to be defined in this file.
	 */
	public static enum ETitleBarIcon
	{
		// Drawable resources
		Wrench(0), LogOut(1), MagnifyingGlass(2), Message(3), Add(4), None(5);

		private final int id;

		private ETitleBarIcon(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return this.id;
		}

		/**
		 * Accepts only 0 to 5. Any other id throws InvalidParameterException.
		 */
		public static ETitleBarIcon parse(int id)
		{
			ETitleBarIcon res;
			switch (id)
			{
			case 0:
				res = ETitleBarIcon.Wrench;
				break;
			case 1:
				res = ETitleBarIcon.LogOut;
				break;
			case 2:
				res = ETitleBarIcon.MagnifyingGlass;
				break;
			case 3:
				res = ETitleBarIcon.Message;
				break;
			case 4:
				res = ETitleBarIcon.Add;
				break;
			case 5:
				res = ETitleBarIcon.None;
				break;
			default:
				throw new InvalidParameterException();
			}
			return res;
		}
	}

	public static interface TitleBarHandler
	{
		boolean onClicked();
	}

	/**
	 * Enabled means usable and visible, active means a button has been pressed, disabled means unusable but appearance as usual.
	 * 
	 * @see TitleBarHandler
	 */
	public static enum BarElementState
	{
		Enabled(0), Active(1), Disabled(2);

		private final int id;

		private BarElementState(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return this.id;
		}

		public static BarElementState parse(int id)
		{
			// The null start value is never returned, because every id outside 0 to 2 reaches the
			// throwing default.
			BarElementState res = null;
			switch (id)
			{
			case 0:
				res = BarElementState.Enabled;
				break;
			case 1:
				res = BarElementState.Active;
				break;
			case 2:
				res = BarElementState.Disabled;
				break;
			default:
				throw new InvalidParameterException();
			}
			return res;
		}
	}

	/**
	 * Container class of the attributes of a title bar. If a state is to be set, the current title bar is given and parameters will be overwritten.
	 * 
	 *
	 */
	public static class TitleBar
	{

		/**
		 * All four elements start null, so a consumer has to cope with any of them missing.
		 */
		public TitleBar()
		{
			this.Main = null;
			this.Extra = null;
			this.Credit = null;
			this.Title = null;
		}
		
		/**
		 * 
		 * @param TitleText
		 */
		public TitleBar(String TitleText)
		{
			// Only Title is set here; Main, Extra and Credit stay null.
			this.Title = new BarElement( TitleText );
		}

		public TitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, String Credit, Boolean BalanceTooLow, TitleBarHandler CreditHandler)
		{
			this.Main = new BarElement(MainIconAndState, MainState, MainHandler);
			// Credit is a balance element, and Title stays null.
			this.Credit = new BarElement( Credit, BalanceTooLow, CreditHandler );
			this.Extra = null;
		}

		public TitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, ETitleBarIcon ExtraIconAndState, BarElementState ExtraState,
				TitleBarHandler ExtraHandler)
		{
			// Credit and Title stay null here.
			this.Main = new BarElement(MainIconAndState, MainState, MainHandler);
			this.Extra = new BarElement(ExtraIconAndState, ExtraState, ExtraHandler);
		}

		/**
		 * The Extra element gets the icon ETitleBarIcon.None
		 */
		public TitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, String ExtraText, TitleBarHandler ExtraHandler)
		{
			this.Main = new BarElement(MainIconAndState, MainState, MainHandler);
			// Extra is built from text, so a null or empty ExtraText leaves it Disabled with the
			// icon None.
			this.Extra = new BarElement(ExtraText, ExtraHandler);
		}

		public TitleBar(String Title, TitleBarHandler MainHandler)
		{
			// Builds Main from text, so Main gets the icon None and is Disabled when Title is null
			// or empty. Extra, Credit and Title stay null.
			this.Main = new BarElement(Title, MainHandler);
		}

		/**
		 * BarElement contains options for the right (Extra) and left (Main) button
		 */
		public static class BarElement {

			/**
			 * @param text will set State as follows:
			 * <br><pre>text == null or text == ""; return BarElementState.Disabled; <br>else return BarElementState.Enabled; </pre>
			 */
			public BarElement(String text, TitleBarHandler handler)
			{
				this.Icon = ETitleBarIcon.None;
				// An empty string is treated like null, and either way ExtraText becomes "" rather
				// than null.
				if (text == null || text.compareTo("") == 0)
				{
					this.State = BarElementState.Disabled;
					this.ExtraText = "";
				}
				else
				{
					this.State = BarElementState.Enabled;
					this.ExtraText = text;
				}
				this.Handler = handler;
			}

			/**
			 * 
			 * @param Credit
			 * @param BalanceTooLow
			 * @param HandleBarClicked
			 */
			public BarElement(String Credit, Boolean BalanceTooLow, TitleBarHandler HandleBarClicked)
			{
				// Icon, State and ExtraText stay null. Passing null for BalanceTooLow replaces the
				// false default with null.
				this.FormattedCredit = Credit;
				this.BalanceTooLow = BalanceTooLow;
				
				this.Handler = HandleBarClicked;
			}
			
			public BarElement(ETitleBarIcon MainIconEnum, BarElementState MainState, TitleBarHandler MainHandler)
			{
				this.Icon = MainIconEnum;
				this.State = MainState;
				// Icon-based elements carry a null ExtraText, unlike text-based ones, which always
				// hold a string.
				this.ExtraText = null;
				this.Handler = MainHandler;
			}

		
			/**
			 * Constructor for title
			 * @param TitleText
			 */
			public BarElement(String TitleText)
			{
				
				// Only TitleText is set; Icon, State and Handler stay null and BalanceTooLow keeps
				// false.
				this.TitleText = TitleText;
			}

			/**
			 * 
			 * @see ETitleBarIcon
			 */
			public ETitleBarIcon	Icon;

			/**
			 * 
			 * @see BarElementState
			 */
			public BarElementState	State;

			public String			ExtraText;

			public String FormattedCredit;
			
			/**
			 * The false default holds only for elements whose constructor does not assign it.
			 */
			public Boolean BalanceTooLow = false;
			
			public String TitleText;
			
			/**
			 * 
			 * @see TitleBarHandler
			 */
			TitleBarHandler			Handler;

		}

		public BarElement	Main;

		public BarElement	Extra;

		public BarElement	Credit;
		
		public BarElement	Title;
	}

	/**
	 * A holder of the title bar elements' intended actions.
	 */
	void SetTitleBar(TitleBar TitleBar);

	/**
	 * Sets the main icon and the extra text of the title bar
	 * 
	 * @param MainIconAndState
	 * @param MainState
	 * @param MainHandler
	 * @param ExtraText
	 * @param ExtraHandler
	 */
	void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, String ExtraText, TitleBarHandler ExtraHandler);
	
	/**
	 * Sets the main and the extra icon of the title bar
	 * 
	 * @param MainIconAndState
	 * @param MainState
	 * @param MainHandler
	 * @param ExtraIconAndState
	 * @param ExtraState
	 * @param ExtraHandler
	 */
	void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, ETitleBarIcon ExtraIconAndState, BarElementState ExtraState, TitleBarHandler ExtraHandler);

	/**
	 * Sets the main icon and the balance of the title bar
	 * @param MainIconAndState
	 * @param MainState
	 * @param MainHandler
	 * @param Balance
	 */
	void SetTitleBar(ETitleBarIcon MainIconAndState, BarElementState MainState, TitleBarHandler MainHandler, UserControl.UserBalance Balance);
	
	/**
	 * Switches the mainBar button appearance and handler
	 * @param Icon
	 * @param State
	 * @param handler
	 */
	void SetTitleBarMainIcon(ETitleBarIcon Icon, BarElementState State, TitleBarHandler handler);
	
	/**
	 * Switches the extraBar button appearance and handler
	 * @param Icon
	 * @param State
	 * @param handler
	 */
	void SetTitleBarExtraIcon(ETitleBarIcon Icon, BarElementState State, TitleBarHandler handler);
	
	/**
	 * Switches the extraBar button appearance and handler
	 * @param ExtraText
	 * @param handler
	 */
	void SetTitleBarExtraText(String ExtraText, TitleBarHandler handler);
	
	/**
	 * Sets the title text
	 * @param TitleText
	 */
	void SetTitleBarTitle(String TitleText);

	/**
	 * Returns the app name for the dialer
	 */
	public String GetAppName();

	/**
	 * Returns the icon resource id for this dialer instance
	 */
	public int GetIconId();

	/**
	 * Returns the number assigned to the settings item on the menu
	 */
	public int GetSettingsMenuOptionId();

	/**
	 * Returns the number assigned to the Exit item on the menu
	 */
	public int GetExitMenuOptionId();

	/**
	 * Returns the number assigned to the Account item on the menu
	 */
	public int GetNumpadMenuId();

	/**
	 * Returns the class of the activity that is to be launched from a shortcut.
	 */
	public Class<?> GetShortCutActivity();

	public void setScreen(boolean on);

	public boolean isScreenOff();

	/**
	 * 
	 * @param etIcon
	 * @param etState
	 * @return
	 */
	public int GetTitleBarResource( ETitleBarIcon etIcon, BarElementState etState );


	void EnableAllTabs();

	void DisableAllServiceTabs();

	/**
	 * <h3>Shall be notified each time a {@link TitleBarHandler} has finished his job</h3>.
	 * 
	 * @param titleBarHandler
	 */
	public void OnClickHandlerFinished(TitleBarHandler titleBarHandler);
}
