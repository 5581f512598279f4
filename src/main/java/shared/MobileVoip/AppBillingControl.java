/*
 * Connects the app to the Market in-app billing service and turns its replies into calls on the
 * app's user-control objects. A two-argument instance stores the context and user control in
 * static fields and binds; onServiceConnected then stores the service and reports whether billing
 * is supported. request_purchase sends a purchase request, records its request id and opens the
 * checkout page. Market broadcasts reach onReceive, which matches response codes against the
 * recorded ids and forwards purchase data. All state is static, so a receiver instance sees what
 * the bound instance set up.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.lang.reflect.Method;
import java.util.HashSet;

import net.lantetia.dialer.MobileVoipApplication;
import net.lantetia.dialer.R;

public class AppBillingControl extends BroadcastReceiver implements ServiceConnection 
{
	private static final String TAG = "in-app billing";
	/**
	 * Null until onServiceConnected runs, and reset to null on disconnect or RemoteException;
	 * request_purchase checks it and rebinds.
	 */
	private static IMarketBillingService mService;
	private static AppUserControl mAppUserControl;
    private static Context mContext;
    private static Method mStartIntentSender;
    private static Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Indexed by response-code ordinal in onReceive, so entry i must hold the message for the
     * ResponseCode constant with ordinal i.
     */
    private String [] ErrorMessages = new String[7];
    /**
     * Request ids returned by purchase requests; onReceive handles a RESPONSE_CODE broadcast only
     * if its id is found here, and removes it so a repeated broadcast is ignored.
     */
    private static HashSet<Long> mHashSet = new HashSet<Long>();
		
	/**
	 * success is true only when the request was sent and a purchase intent came back; requestId
	 * stays 0 when no request was sent.
	 */
	public static class PurchaseResult
	{
		boolean success;
		long requestId;
	}

	/**
	 * Reads the static mContext, so the two-argument constructor must already have run; otherwise
	 * getResources() is called on null.
	 */
	public AppBillingControl()
	{
		ErrorMessages[0]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_OK);
		ErrorMessages[1]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_USER_CANCELED);
		ErrorMessages[2]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_SERVICE_UNAVAILABLE);
		ErrorMessages[3]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_BILLING_UNAVAILABLE);
		ErrorMessages[4]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_ITEM_UNAVAILABLE);
		ErrorMessages[5]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_DEVELOPER_ERROR);
		ErrorMessages[6]=mContext.getResources().getString(R.string.AppBillingControl_RESULT_ERROR);
	
	}
	
	/**
	 * Binding is asynchronous: mService is set later in onServiceConnected, not before this
	 * constructor returns.
	 */
	public AppBillingControl(Context context, AppUserControl appUserControl)
	{
		mContext = context;
		mAppUserControl = appUserControl; 
		bindToMarketBillingService();		
	}
	
    /**
     * Every request shares these three keys; the package name comes from mContext, which must be
     * set first.
     */
    protected static Bundle makeRequestBundle(String method) 
    {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mContext.getPackageName());
        return request;
    }
	
    /**
     * Returns false on a null response, a non-OK code or a RemoteException, and the last also
     * clears mService.
     */
    private boolean Check_Billing_Supported() 
    {
    	boolean supported = false;
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response;
		try {
			response = mService.sendBillingRequest(request);
	        if (response == null) 
	        {
	        	return supported;
	        }
	        int responseCode = response.getInt("RESPONSE_CODE");
	        if(responseCode==AppBillingConsts.ResponseCode.RESULT_OK.ordinal())
	        	supported = true;
		} 
		catch (RemoteException e) {
			onRemoteException(e);
		}
    	return supported;
    }
		      
    
    
    //purchase the item
    public PurchaseResult request_purchase(String ProductId, String DeveloperPayload) 
    {
    	// If mService is null, this call only starts a bind and returns success false with
    	// requestId 0, so the caller has to retry after the service connects.
    	PurchaseResult result = new PurchaseResult();
    	result.success = false;
    	result.requestId= 0;
        if (mService == null)
        {
        	bindToMarketBillingService();
        }
        else
        {
	        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
	        request.putString("ITEM_ID", ProductId);
	        request.putString("DEVELOPER_PAYLOAD", DeveloperPayload);
	        Log.i("BILLING", String.format(
	                "BILLING_REQUEST_ITEM_ID='%s', BILLING_REQUEST_DEVELOPER_PAYLOAD='%s'",
	                ProductId, DeveloperPayload));
	        Bundle response;
			try {
				response = mService.sendBillingRequest(request);
				result.success = true;
		        // A response without REQUEST_ID yields the invalid-id constant, which is still
		        // recorded in mHashSet.
		        result.requestId = response.getLong("REQUEST_ID", AppBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		        mHashSet.add(result.requestId);
			} 
			catch (RemoteException e) 
			{
				result.success = false;
				onRemoteException(e);
				return result;
			}
					
	        
	        
	        PendingIntent pendingIntent 
	  	          = response.getParcelable("PURCHASE_INTENT");
	  	        // With no PURCHASE_INTENT the checkout page cannot open, so the result is reported
	  	        // as failed even though the request was sent.
	  	        if (pendingIntent == null) 
	  	        {
	  	        	result.success = false;
	  	            Log.e(TAG, "Error with requestPurchase");
	  	            return result;
	  	        }
	  	      Intent intent = new Intent();

  	          startBuyPageActivity(pendingIntent, intent);
        }
        return result;
    }

    //confirm Notification
    public void confirmNotifications(String[] notifyIds) 
    {
        // Acknowledges the given notification ids; a RemoteException clears mService.
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        try {
			mService.sendBillingRequest(request);
		} 
		catch (RemoteException e) 
		{
			onRemoteException(e);
		}
    		
    }    
    
    private static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) 
    {
        if (mStartIntentSender != null) 
        {
            // The checkout page is started through the reflected startIntentSender method.
            try {
                /*
                 *  startIntentSender(IntentSender intent, Intent fillInIntent,
            	 * 	int flagsMask, int flagsValues, int extraFlags)
                 */
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // The three zeros are flagsMask, flagsValues and extraFlags, so no intent flags
                // are changed.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Otherwise the pending intent is sent directly from the application context.
            try {
                pendingIntent.send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }
    
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
        Log.i(TAG, "Billing service connected");
        // Stored before the support check because Check_Billing_Supported sends through mService.
        mService = IMarketBillingService.Stub.asInterface(service);
        
		//lock the process until the code below is done
        CLock.getInstance().myLock();
        try 
        {
	        // The support flag is written while holding CLock; the unlock sits in finally so an
	        // exception cannot leave the lock held.
	        mAppUserControl.SetBillingSupportResolved(Check_Billing_Supported());
        } 
        finally 
        {
        	CLock.getInstance().myUnlock();
        }
    }

    public void unbind()
    {
        try 
        {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            // This might happen if the service was not bound
        }
    }

    
    /**
     * A true result means only that the bind was accepted; the service arrives later through
     * onServiceConnected.
     */
    private boolean bindToMarketBillingService() 
    {
        try 
        {
            Log.i(TAG, "binding to Market billing service");
            boolean bindResult = mContext.bindService(
                    new Intent("com.android.vending.billing.MarketBillingService.BIND"),
                    this,     // ServiceConnection.
                    Context.BIND_AUTO_CREATE); // Context.BIND_AUTO_CREATE 

            if (bindResult) 
            {
                return true;
            } 
            else 
            {
                // A refused bind and a SecurityException both report billing as unsupported under
                // the same lock, then fall through to return false.
                Log.e(TAG, "Could not bind to service.");
    	        CLock.getInstance().myLock();
    	        try 
    	        {
            		mAppUserControl.SetBillingSupportResolved(false);  
            	} 
    	        finally 
    	        {
    	        	CLock.getInstance().myUnlock();
                }
           }
        } 
        catch (SecurityException e) 
        {
            Log.e(TAG, "Security exception: " + e);
	        CLock.getInstance().myLock();
	        try 
	        {
           		mAppUserControl.SetBillingSupportResolved(false);   
           	} 
	        finally 
	        {
	        	CLock.getInstance().myUnlock();
            }
        }
        return false;
    }
    
    
    
    /**
     * Handles the Broadcast messages sent by the Market application:
     * purchase notifications, response codes of purchase requests and
     * purchase state changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // The cast assumes the application object is a MobileVoipApplication; it supplies
        // mUserControl for purchase results.
        MobileVoipApplication app = (MobileVoipApplication) context.getApplicationContext();
        String action = intent.getAction();
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
        {
            // Wraps the single notification id in an array to ask the service for that purchase's
            // details.
            String notifyId = intent.getStringExtra("notification_id");
            GetPurchaseInformation(new String[] {notifyId});
        } 
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) 
        {
        	// A missing code defaults to the RESULT_ERROR ordinal and a missing id to -1; for
        	// example code 1 for a recorded id reports failure with ErrorMessages[1], the text
        	// loaded from AppBillingControl_RESULT_USER_CANCELED.
        	int responseCodeIndex = intent.getIntExtra("response_code", AppBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            long requestId = intent.getLongExtra("request_id", -1);
            String ResponseCode_String = AppBillingConsts.ResponseCode.values()[responseCodeIndex].toString();
            // Only ids sent by request_purchase are reported; remove both tests and clears the id
            // in one step.
            if (mHashSet.remove(requestId))
            {
	        	//lock the process until the code below is done
	            CLock.getInstance().myLock();
	            try
	            {
		            if(ResponseCode_String =="RESULT_OK")
		            	app.mUserControl.RequestPurchaseResult(requestId,true,ResponseCode_String);
		            else 
		            	app.mUserControl.RequestPurchaseResult(requestId, false, ErrorMessages[responseCodeIndex]);
	            } 
	            finally
	            {
	            	CLock.getInstance().myUnlock();
	            }
            }
        } 
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            // Signed data and signature are passed on unchanged; nothing here checks them.
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            UserAccount.getInstance().SendPurchaseStateChanged(signedData, signature);
        }
        else
        {
            Log.w(TAG, "unexpected action: " + action);
        }
    }

    
    /**
     * Called when a request to the MarketBillingService failed with a RemoteException.
     */
	protected static void onRemoteException(RemoteException e) 
	{
        Log.w(TAG, "remote billing service crashed");
        // Clearing the service makes the next request_purchase rebind instead of calling a dead
        // binder.
        mService = null;
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        mService = null;
	}

/**
 * Sends the request with nonce 0 and discards the returned bundle.
 */
private void GetPurchaseInformation(String[] notifyIds) 
{
	try
	{
        long nonce;
		nonce =0;
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        mService.sendBillingRequest(request);
	}
	catch (RemoteException e)
	{
		// Unlike onRemoteException, a failure here only prints the stack trace and leaves mService
		// unchanged.
		e.printStackTrace();
		
	}
}
}
