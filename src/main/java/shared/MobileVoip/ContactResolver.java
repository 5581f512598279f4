/*
 * Resolves a phone number to matching address-book contacts, using one background thread per
 * request. The single shared instance must be given a Context and application through Start before
 * use. Each worker reloads a cached contact list from the content provider at most every five
 * minutes, compares digit-only forms of the numbers, and hands the matches to the request's
 * receiver unless the request was cancelled. Running requests are kept in a map so Stop can cancel
 * them all, and each worker removes itself from that map when it finishes.
 */
package shared.MobileVoip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.lantetia.dialer.CManagedContactQuery;

import shared.Data.ContactData;
import shared.MobileVoip.ContactsControl.AsyncResolveRequest;
import shared.MobileVoip.ContactsControl.ContactReceiver;
import shared.MobileVoip.ContactsControl.Match;
import shared.MobileVoip.PermissionControl.Permission;

public class ContactResolver {
	/**
	 * Shared singleton; the private constructor leaves this as the only instance, and worker
	 * threads call back into it through stopped.
	 */
	public static final ContactResolver instance = new ContactResolver();
	
	/**
	 * Set by Start; loadPhoneContacts dereferences both this and mApplication, so Start has to run
	 * before the first resolve request.
	 */
	private Context mContext = null;
	private MobileApplication mApplication;
	/**
	 * Time of the last reload attempt, and null forces a reload. It is set even when the query
	 * fails or returns no rows, so a failed load is not retried for five minutes.
	 */
	private Date lastLoaded = null;
	/**
	 * Cached contacts, one entry per grouped contact; it is also the lock that serialises loading
	 * and matching.
	 */
	private ArrayList<ContactData> contacts = new ArrayList<ContactData>();
	/**
	 * Maps each pending request to its worker thread; every access synchronizes on the map itself.
	 */
	private HashMap<ContactsControl.AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>(); 

	private ContactResolver() {
	}
	
	public void Start(Context context, MobileApplication application) {
		mContext = context;
		mApplication = application;
	}
	
	/**
	 * Rebuilds the contact cache when it has never been loaded or is older than five minutes;
	 * otherwise it returns without querying, so the filter arguments only shape the list on a
	 * reload. Callers may already hold the contacts lock, and because Java monitors are reentrant
	 * the nested synchronized does not block.
	 */
	private void loadPhoneContacts(String sTypeInFilter, boolean bOnlyFavorites, String[] contactIdRestriction) {
		synchronized(contacts) {
			boolean reload = false;
			Date current = new Date();
			if (lastLoaded == null) 
				reload = true;
			else {
				long diff = current.getTime() - lastLoaded.getTime();
				if (diff > 1000 * 60*5) { // 5 minutes
					reload = true;
				}
			}
			
			if (reload) {
				contacts.clear();
				lastLoaded = current;
				Cursor c = null;
				CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
				
				String sTypeInFilterClause = "";
				String sFavoriteClause = "";
				String sSelect = "";
				String sContactIdClause = "";
				
				if(sTypeInFilter != null && sTypeInFilter.compareTo("") != 0)
				{
					// quotes are doubled so the filter stays inside the SQL string literal
					sTypeInFilterClause = cMCQInstance.getName() + " like '%" + sTypeInFilter.replace("'", "''") + "%'  and ";
				}
				
				if(bOnlyFavorites)
				{
					sFavoriteClause = cMCQInstance.getFavorite() + " = 1 and ";
				}
				
				// With filter "an" and favorites only, the selection reads: name != '' and name
				// like '%an%'  and favorite = 1 and number != '', using the column names supplied
				// by the query helper.
				sSelect = cMCQInstance.getName() + " != '' and " + 
						  sTypeInFilterClause + 
						  sFavoriteClause + 
						  cMCQInstance.getNumber() + " != ''";
		
				if(contactIdRestriction != null)
				{
					// Ids are appended verbatim, so {"4","9"} gives " and id in (4, 9)".
					sContactIdClause = " and " + cMCQInstance.getId() + " in (";
					boolean bFirst = true;
					for(String s : contactIdRestriction)
					{
						if(bFirst == false)
						{
							sContactIdClause += ", ";
						}
						sContactIdClause += s;
						bFirst = false;
					}
					sContactIdClause += ")";
					
					sSelect += sContactIdClause;
				}
				
				String[] projection = new String[] {
					cMCQInstance.getId(),
					cMCQInstance.getName(),
					cMCQInstance.getNumber(), 
					cMCQInstance.getType()
				};
		
				try {
					// Rows come sorted by name, then number, which lets the loop below group
					// consecutive rows of one contact and drop repeated numbers by comparing each
					// row only with the previous one.
					c = mContext.getContentResolver().query(cMCQInstance.getUri(), projection, 
																				sSelect, null, 
																				cMCQInstance.getName() + "," + cMCQInstance.getNumber() + " ASC");
					
					ContactData cCD = null;
					String sPrevContactId = null;
					String sPrevNumber = null;
					
					if(c.getCount() > 0) {
					
						while(c.moveToNext()) {
					
							String sName = c.getString(c.getColumnIndex(cMCQInstance.getName()));
							String sId = c.getString(c.getColumnIndex(cMCQInstance.getId()));
							
							int iPhoneType = c.getInt(c.getColumnIndex(cMCQInstance.getType()));
							String sPhoneTypeName = cMCQInstance.getTypeLabel(iPhoneType, mContext);
							
							String sCurContactId;
							// Grouping key: the row id when the helper reports unique contact ids,
							// else the display name, so same-named rows merge into one contact.
							if(cMCQInstance.UniqueContactIds())
								sCurContactId = sId;
							else
								sCurContactId = sName;
							
							// A new key closes the previous contact and starts another. Example:
							// rows (Ann,123),(Ann,123),(Ann,456),(Bob,789) yield Ann with 123 and
							// 456, then Bob with 789.
							if(sPrevContactId == null || sCurContactId.compareTo(sPrevContactId) != 0) {
								
								if(cCD != null) {
									contacts.add(cCD);
								}
								
								cCD = new ContactData();
								sPrevContactId = sCurContactId;
								sPrevNumber = null;
								cCD.setName(sName);
								cCD.setId(sId);
								cCD.setBooleanOnlyFavorites(bOnlyFavorites);
								
								
								// The large photo is loaded at most once per contact, and only
								// when permission control allows it.
								if(mApplication.mPermissionControl.isAllowed(Permission.show_LargeContactAvatars) && 
									!cCD.hasLargePicture())
								{
									Bitmap cBitmap = cMCQInstance.loadLargeContactPhoto(sId);
									if(cBitmap != null) {
										cCD.setLargePicture(cBitmap);
									}
								}
							}
							
							String sNumber = c.getString(c.getColumnIndex(cMCQInstance.getNumber()));
							// Only consecutive duplicates are skipped; a number that repeats after
							// a different one is added again.
							if(sPrevNumber == null || sPrevNumber.compareTo(sNumber) != 0) {
								cCD.addPhoneNumber(sNumber, sPhoneTypeName);
								sPrevNumber = sNumber;
							}
						}	
										
						// Only reached when the cursor had rows, so cCD holds the final contact.
						contacts.add(cCD);		// make sure the last contact has been added too
					}
					
				}
				catch (Throwable t) {
					// Failures are logged and swallowed. contacts keeps whatever was added before
					// the failure, and lastLoaded already marks the load as done.
					Debug.Trace(this, "%s", t);
					Log.e("mobilevoip", "", t);
				} finally {
					if (c != null)
						c.close();
				}
			}
		}
	}
	
	/**
	 * Starts one thread per call and returns the request as a handle. Calling Cancel on it stops
	 * the result from reaching the receiver, but the lookup itself still runs to completion.
	 */
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber) {
		ContactsControl.AsyncResolveRequest request = new AsyncResolver(callbackReceiver, phoneNumber);
				
		// The entry is put under the lock before the thread starts, so the worker's own stopped
		// call cannot run ahead of the put.
		synchronized(mRunningThreads) {
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
			
			return request; 
		}
	}
	
	private void stopped(ContactsControl.AsyncResolveRequest asyncResolveRequest) {
		synchronized(mRunningThreads) {
			mRunningThreads.remove(asyncResolveRequest);
		}
	}
	
	/**
	 * Cancels every pending request and forgets them. Threads are not interrupted: they finish
	 * their lookup and then deliver nothing.
	 */
	public void Stop() {
		synchronized(mRunningThreads) {
			for (AsyncResolveRequest request : mRunningThreads.keySet()) {
				try {
					request.Cancel();
				} catch (Throwable e) {
					Log.e("MobileVoip", "", e);
				}
			}
			mRunningThreads.clear();
		}
	}

	/**
	 * Runnable request whose receiver reference doubles as the cancellation flag; mSync guards it
	 * between Cancel and the worker.
	 */
	public class AsyncResolver implements AsyncResolveRequest {
		private Object mSync = new Object();
		private ContactReceiver mContactReceiver;
		private String mPhoneNumber;

		public AsyncResolver(ContactsControl.ContactReceiver receiver, String phoneNumber) {
			mContactReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}

		public String GetPhoneNumber() {
			return mPhoneNumber;
		}

		public void Cancel() {
			synchronized(mSync) {
				mContactReceiver = null;
			}
		}

		public ContactReceiver GetReceiver() {
			synchronized(mSync) {
				return mContactReceiver;
			}
		}

		/**
		 * Reads the receiver under the lock after matching and calls it only if it was not
		 * cancelled. It then deregisters itself whether or not the lookup threw.
		 */
		public void run() {
			try {
				Match[] matches = findMatches(mPhoneNumber);
				
				ContactsControl.ContactReceiver receiver = GetReceiver();
				if (receiver != null)
					receiver.ContactResolved(this, matches);
			} catch (Throwable e) {
				Log.e("MobileVoip", "", e);
			}
			instance.stopped(this);			
			mContactReceiver = null;
		}		

		/**
		 * Collects full matches (identical digit strings) and end matches (one number is a suffix
		 * of the other, and the stored number has more than four digits). Full matches win, and
		 * end matches are used only when no full match exists. Returns null when nothing matches.
		 */
		private ContactsControl.Match[] findMatches(String phoneNumber) {
			synchronized (contacts) { // needed because we read contacts here but also update the list by loading the phone contacts
				List<ContactsControl.Match> resultMatches = null;
				ArrayList<Match> fullMatches = new ArrayList<Match>();
				ArrayList<Match> endMatches = new ArrayList<Match>();
				String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumber);

				loadPhoneContacts(null, false, null);
				// An empty number matches no contact (every number ends with "").
				if (onlyNumericPhoneNumber.length() > 0)
				for (ContactData contact : contacts) {
					for (String sNumber : contact.getPhoneNumbers()) {
						String trimmedNumber = getTrimmedPhoneNumber(sNumber);
						if (onlyNumericPhoneNumber.contentEquals(trimmedNumber)) {
							Match fullMatch = new Match(contact.getId(), contact.getName(), sNumber, trimmedNumber, CManagedContactQuery.getInstance().loadContactPhoto(contact.getId()), contact.getLargePicture());
							fullMatches.add(fullMatch);
							
							Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
						}
						else if (trimmedNumber.length() > 4 && (onlyNumericPhoneNumber.endsWith(trimmedNumber) || trimmedNumber.endsWith(onlyNumericPhoneNumber))) {
							Match endMatch = new Match(contact.getId(), contact.getName(), sNumber, trimmedNumber, CManagedContactQuery.getInstance().loadContactPhoto(contact.getId()), contact.getLargePicture());
							endMatches.add(endMatch);
							
							Debug.Trace(this, "findMatch - End Match=%s", endMatch);
						}
					}
				}

				if (fullMatches.size() == 0 && endMatches.size() > 0) {
					// Orders end matches longest trimmed number first.
					Collections.sort(endMatches, new Comparator<Match>() {
						@Override
						public int compare(Match arg0, Match arg1) {
							return arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length();
						}
					});
					
					// filter end matches again
					ArrayList<Match> erase = new ArrayList<Match>();
					
					// Drops any end match whose trimmed number is a strict suffix of a longer
					// match's. With "612345678" and "12345678" both matching, only the nine-digit
					// one stays; matches of equal length are all kept.
					for (Match m1 : endMatches) {
						if (!erase.contains(m1)) {
							for (Match m2 : endMatches) {
								if (m1 != m2 && m1.TrimmedPhoneNumber.length() < m2.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber)) {
									erase.add(m1);
								}
							}
						}
					}
					
					endMatches.removeAll(erase);
					resultMatches = endMatches;	
				} else if (fullMatches.size() > 0) {
					resultMatches = fullMatches;
				}
					
				ContactsControl.Match[] matchs = null;
				
				if ( resultMatches != null && resultMatches.size() > 0 ) {
					matchs = new ContactsControl.Match[resultMatches.size()];
					matchs = resultMatches.toArray(matchs);
					
						// retrieve the pictures if there are some
					for (Match rm : resultMatches) {
						if ( rm.Picture != null ) {
							rm.Picture = CManagedContactQuery.getInstance().loadContactPhoto(rm.Id);
						}
					}
				}
				return matchs;
			}	
		}
				
		
		/**
		 * Keeps only digits and drops zeros before the first non-zero digit. "+31 (0)6-123" gives
		 * "3106123", "0031 6" gives "316", "000" gives an empty string, and null stays null.
		 */
		public String getTrimmedPhoneNumber(String str)
		{
			if(str == null)
				return null;
			
			StringBuffer strBuff = new StringBuffer();
			boolean firstzeropassed = false;
			
			for(int i =0; i<str.length();i++)
			{
				char c  = str.charAt(i);
				
				// keep only digits and skip leading zeros
				if(Character.isDigit(c) && (firstzeropassed || c != '0'))
				{
					firstzeropassed = true;
					strBuff.append(c);
				}
			}
			
			return strBuff.toString();
		}
	}
}
