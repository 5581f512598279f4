/*
 * Runs a stack of child activities inside one tab and shows only the top one, using the
 * LocalActivityManager. The startChildActivity methods start a child, append its id to mIdList and
 * make its window the content view. The ForResult variants first push an ActivityResult record.
 * When a child finishes normally, finishFromChild destroys the top entry and restarts the entry
 * below it. If the top record matches the finishing child, it reads the child's result by
 * reflection and calls onActivityResult on the stored receiver. Key and options-menu events go to
 * the top or current child before the group's own handling.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import net.lantetia.dialer.MobileVoipApplication;

public class TabGroupActivity extends ActivityGroup 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    }

    /**
     * Per-thread flag that is true while a menu callback is being forwarded to a child. If the
     * child calls back into this group's menu methods on the same thread, those calls go straight
     * to the superclass instead of being forwarded again.
     */
    private static ThreadLocal<Boolean> preventReentry=new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
    };
    
	/**
	 * Ids of the stacked children, oldest first; the last element is the visible child.
	 */
	private ArrayList<String> mIdList = new ArrayList<String>();
	/**
	 * Pending result requests, newest on top. A record is popped only when the finishing child's
	 * class name matches its Id, ignoring case, and its recorded window is either null or the
	 * child's own window.
	 */
	Stack<ActivityResult> mActivityResults = new Stack<ActivityResult>();
	/**
	 * Non-null only while startChildActivity is inside LocalActivityManager.startActivity, so
	 * finishFromChild can tell that a child finished before it was ever stacked.
	 */
	private String mStartingId = null;
	
    @Override
    public void finishFromChild(Activity child) 
    {
    	Debug.Trace(this, "TabGroupActivity::finishFromChild - child=%s", child.toString());
    	// The child's simple class name serves as its id, so ids passed to startChildActivity must
    	// equal activity class names for the stack and the result matching to line up.
    	String finishingId = child.getClass().getSimpleName();

    	boolean handleResult = false;
    	// A null Window means startActivity had not yet returned for that record, so only the id
    	// is compared.
    	if(mActivityResults.size() > 0
    	&& mActivityResults.peek().Id.compareToIgnoreCase(finishingId) == 0
    	&& (mActivityResults.peek().Window == null || mActivityResults.peek().Window == child.getWindow()))
    	{
    		handleResult = true;
    	}

    	// The child finished during its own start and was never added to mIdList, so nothing is
    	// popped here. startChildActivity sees mStartingId cleared and destroys the child itself.
    	if(mStartingId != null && mStartingId.compareToIgnoreCase(finishingId) == 0)
    	{
    		mStartingId = null;
    		if(handleResult)
    		{
    			handleActivityResult(child, mActivityResults.pop());
    		}
    	}
    	else
    	{
	    	int toDestroyActivity = mIdList.size() - 1;
	    	int lastActivityIndex = mIdList.size() - 1;
	    	// With one child or none there is nothing to go back to. A matched result is still
	    	// delivered, and then the task is moved to the back instead of emptying the stack.
	    	if (lastActivityIndex < 1) 
	        {
	    		if(handleResult)
	        	{
        			handleActivityResult(child, mActivityResults.pop());
        			handleResult = false;
	        	}
	    		
	        	// The size is read again after delivering the result, because the receiver's
	        	// onActivityResult can run code that starts another child.
	        	if(mIdList.size() - 1 < 1)
	        	{
	        		moveTaskToBack(true);
	        		return;
	        	}
	        }
	
	    	// Example: with ids [A, B, C], C is destroyed and removed, lastId becomes B, and B is
	    	// started again with its stored intent so its window can be shown.
	    	destroyActivity(mIdList.get(toDestroyActivity));
			mIdList.remove(toDestroyActivity);
	    	lastActivityIndex = mIdList.size() - 1;
	        String lastId = mIdList.get(lastActivityIndex);
	        
	    	LocalActivityManager manager = getLocalActivityManager();
	        Intent lastIntent = manager.getActivity(lastId).getIntent();
	        // With an id that is already running and an equal intent, the manager reuses the
	        // existing instance rather than creating a new one.
	        Window newWindow = manager.startActivity(lastId, lastIntent);
	        
	        if(newWindow != null)
	        {
		        setContentView(newWindow.getDecorView());
	        }
	        else
	        {
	        	Debug.Trace(this, "finishFromChild - newWindow == NULL !!");
	        }

	        Debug.Trace(this, "finishFromChild - mIdList.size=%d", mIdList.size());
	        

	        // handle pending activity result
	    	if(handleResult)
	    	{
	    		// The result is delivered only after the previous child's window is back on
	    		// screen, so the receiver sees the restored stack.
	    		handleActivityResult(child, mActivityResults.pop());
	    	}
    	}
    }
    
    
    
    /**
     * Reads the private mResultCode and mResultData fields that setResult stores on the finished
     * child. It then calls the protected onActivityResult with the recorded request code. Any
     * reflection failure is only logged, and the result is then not delivered.
     */
    private void handleActivityResult(Activity child, ActivityResult pop) 
    {
    	Debug.Trace(this, "TabGroupActivity::handleActivityResult - child=%s ActivityResult.CallBackActivity=%s ActivityResult.Id=%s", child.toString(), String.valueOf(pop.CallBackActivity),pop.Id);
    	
    	try
    	{
	        // get 'mResultCode' from child
	        Integer childResultCode = 0;
	        // getDeclaredField throws when the field is absent, which ends in the catch below with
	        // no result delivered.
	        Field mResultCodeField = Activity.class.getDeclaredField("mResultCode");
	        if(mResultCodeField != null)
	        {
	        	mResultCodeField.setAccessible(true);
	        	childResultCode = (Integer) mResultCodeField.get(child);
	        }
	        
	        // get 'mResultData' from child
	        Intent childResultData = null;
	        Field mResultDataField = Activity.class.getDeclaredField("mResultData");
	        if(mResultDataField != null)
	        {
	        	mResultDataField.setAccessible(true);
	        	childResultData = (Intent) mResultDataField.get(child);
	        }
	        
	        Class<?>[] paramTypes= {int.class, int.class, android.content.Intent.class};
	        // onActivityResult is protected in Activity. After setAccessible it can be called from
	        // here, and the call still dispatches to the receiver's override.
	        Method mResultMethod = Activity.class.getDeclaredMethod("onActivityResult", paramTypes);
	        if(mResultMethod != null)
	        {
	        	mResultMethod.setAccessible(true);
	        	
	        	// invoke onActivityResult on the callback activity (or this) with
	        	//		- the request code stored when the child was started
	        	//		- mResultCode value as got from the child (ie OK, CANCEL)
	        	//		- mResultData value as got from the child (ie the intent result sent by the child)
	        	Activity resultReceiver = pop.CallBackActivity;
	        	// A null receiver is allowed by the four-argument overload, and this group then
	        	// takes the result.
	        	if(resultReceiver == null)
	        	{
	        		resultReceiver = this;
	        	}
	        	Debug.Trace(this, "handleActivityResult - mResultMethod.invokechild  ActivityResult.CallBackActivity=%s ActivityResult.Id=%s", String.valueOf(pop.CallBackActivity),pop.Id);
	        	mResultMethod.invoke(resultReceiver, pop.RequestCode, childResultCode, childResultData);
	        }
    	}
    	catch(Throwable t)
    	{
    		Log.e("mobilevoip", "", t);
    	}
    }

    

	
	/**
	 * The record is pushed before starting, because the child may finish inside startActivity and
	 * finishFromChild must already be able to find the record.
	 */
	public void startChildActivityForResult(String id, Intent intent, int requestCode, Activity resultCallBackActivity)
	{
		ActivityResult result = new ActivityResult(id, requestCode, resultCallBackActivity);
		mActivityResults.push(result);
		
		startChildActivity(id, intent, result);
	}
	
	public void startChildActivityForResult(String id, Intent intent, int requestCode)
	{
    	// retrieve the current activity which need to receive onActivityResult
    	LocalActivityManager manager = getLocalActivityManager();
        // The receiver is whatever child is current at call time, normally the top child making
        // this request.
        Activity resultCallBackActivity = manager.getCurrentActivity();
        ActivityResult result = new ActivityResult(id, requestCode, resultCallBackActivity);
		mActivityResults.push(result);
		startChildActivity(id, intent, result);
	}
	
	public void startChildActivity(String id, Intent intent)
	{
		// No result record is created, so finishFromChild never delivers a result for this start.
		startChildActivity(id, intent, null);
	}

	/**
	 * mStartingId is set before startActivity. If the child finishes inside that call,
	 * finishFromChild clears the field, and the check below destroys the child instead of stacking
	 * it.
	 */
	private void startChildActivity(String id, Intent intent, ActivityResult result)
	{
		Debug.Trace(this, "TabGroupActivity::startChildActivity - id=%s", id);
		
		mStartingId = id;

        // When no window comes back, the id is not added and the content view is left as it was.
        Window window = getLocalActivityManager().startActivity(id, intent);
        
        if(result != null)
        {
    		// Storing the window lets finishFromChild tell this instance apart from another child
    		// of the same class.
    		result.Window = window;
        }

        if (window != null) 
        {
        	if(mStartingId == null)
        	{
        		// the child already finished before he returned from 'startActivity'
		        destroyActivity(id, true);
        	}
        	else
        	{
        		// most usual case, add the activity to the idList and set it to the current content view
        		mIdList.add(id);
        		setContentView(window.getDecorView());
        	}
        }

        // Cleared on every path, including a null window, so a later finish is not mistaken for a
        // finish during start.
        mStartingId = null;
	}
	
	
	
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	Debug.Trace(this, "dispatchKeyEvent - event=%s", event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean ret;    	
    	Debug.Trace(this, "onKeyDown - keyCode=%d", keyCode);
    	
    	// Back is swallowed on key down and acted on only in onKeyUp, so one press causes one
    	// navigation step.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// the back key is handled in onKeyUp
    		ret = true;
    	}
    	else
    	{
	        MobileApplicationActivity activity = null;
	        if(mIdList.size() > 0)
	        {
			    int lastActivityIndex = mIdList.size() - 1;
	            String lastId = mIdList.get(lastActivityIndex);
			    LocalActivityManager manager = getLocalActivityManager();
	            // The top child must be a MobileApplicationActivity; otherwise this cast throws
	            // ClassCastException.
	            activity = (MobileApplicationActivity) manager.getActivity(lastId);
	        }
	        
	        switch(keyCode)
	        {
		        case KeyEvent.KEYCODE_VOLUME_UP:
		        {
		        	// Volume keys go first to the top child, and the default handling runs when it
		        	// declines the key or no child exists. The down branch works the same way.
		        	if(activity != null && activity.onVolumeUp())
		        	{
		        		ret = true;
		        	}
		        	else
		        	{
		        		ret = super.onKeyDown(keyCode, event);
		        	}
		        }
		        break;
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
		        {
		        	if(activity != null && activity.onVolumeDown())
		        	{
		        		ret = true;
		        	}
		        	else
		        	{
		        		ret = super.onKeyDown(keyCode, event);
		        	}
		        }
		        break;
		        
		        default:
		        	ret = super.onKeyDown(keyCode, event);
		        break;
	        }
    	}
        return ret;
    }

    @Override
    public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event) 
    {
    	Debug.Trace(this, "onKeyMultiple - keyCode=%d", keyCode);
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	boolean ret=false;
    	boolean keyBoardIsShown = ((MobileApplication)getApplication()).mTabControl.isBackButtonSoftKeyboardShown();
    	Debug.Trace(this, "onKeyUp - keyCode=%d, keyBoardIsShown=%s", keyCode, keyBoardIsShown);
    	
    	// While the tab control reports the soft keyboard as shown, every key, back included, goes
    	// to the default handling and is not treated as stack navigation.
    	if(keyBoardIsShown)
    	{
    		ret = super.onKeyUp(keyCode, event);
    	}
    	else
    	{
	        MobileApplicationActivity activity = null;
	        if(mIdList.size() > 0)
	        {
			    int lastActivityIndex = mIdList.size() - 1;
	            String lastId = mIdList.get(lastActivityIndex);
			    LocalActivityManager manager = getLocalActivityManager();
	            activity = (MobileApplicationActivity) manager.getActivity(lastId);
	        }
	        
	        switch(keyCode)
	        {
		        case KeyEvent.KEYCODE_BACK:
		        {
		        	// Back always reports handled. The top child gets the first chance through
		        	// onBackKeyPressed, and the group goes back only when the child returns false.
		        	ret = true;
		        	if(activity != null)
		        	{
		        		// let the current activity first try to handle the back key
		        		boolean managed = activity.onBackKeyPressed();
		        		if(managed == false)
		        		{
		        			onBackPressed();
		        		}
		        	}
		        	else
		        	{
		        		onBackPressed();
		        	}
		        }
		        break;
		        
		        default:
		        	ret = super.onKeyUp(keyCode, event);
		        break;
	        }
    	}
        return ret;
    }

    @Override
    public void onBackPressed() 
    {
    	Debug.Trace(this, "onBackPressed - mIdList.size=%d", mIdList.size());

    	int length = mIdList.size();
    	// With two or more children, the top child is finished, which leads through
    	// finishFromChild to revealing the child below. With one child or none, the application's
    	// user control is asked to exit instead.
    	if (length > 1) 
        {
        	Debug.Trace(this, "onBackPressed - current.finish");

        	Activity current = getLocalActivityManager().getActivity(mIdList.get(length - 1));
            current.finish();
        } 
    	else 
        {
        	Debug.Trace(this, "onBackPressed - this.finish");

        	((MobileVoipApplication)getApplication()).mUserControl.RequestExit();
        }
    }

	private void destroyActivity(String id) 
	{
		destroyActivity(id, false);
	}
	/**
	 * Destroys the child through the manager, then removes the id by reflection from the manager's
	 * private mActivities map and mActivityArray list. Reflection failures are only logged.
	 */
	private void destroyActivity(String id, boolean finish) 
	{
		Debug.Trace(this, "TabGroupActivity::destroyActivity - id=%s finish=%s", id, (finish?"true":"false"));

        LocalActivityManager manager = getLocalActivityManager();
        if(manager != null)
        {
        	// first try the publicly published 'destroyActivity' method
        	manager.destroyActivity(id, finish);
        	
        	// then try to hack the internaly retained hashmap of activity ids to remove the specified id from it
        	try {
        		Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
        		if(mActivitiesField != null)
        		{
    				mActivitiesField.setAccessible(true);
        			@SuppressWarnings("unchecked")
    				Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField.get(manager);
	        		if(mActivities != null)
	        		{
	        			mActivities.remove(id);
	        		}

	        		Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
	        		if(mActivityArrayField != null)
	        		{
	    				mActivityArrayField.setAccessible(true);
	    				@SuppressWarnings("unchecked")
						ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField.get(manager);
	    				if(mActivityArray != null)
	    				{
	    					for(Object record : mActivityArray)
	    					{
	    						// Each record's id is read from its private field and compared
	    						// with equals, which is case-sensitive, unlike the matching in
	    						// finishFromChild.
	    						Field idField = record.getClass().getDeclaredField("id");
				        		if(idField != null)
				        		{
				    				idField.setAccessible(true);
				    				String _id = (String) idField.get(record);
				    				if(id.equals(_id))
				    				{
				    					mActivityArray.remove(record);
				    					// Breaking right after the removal keeps the for-each loop
				    					// from advancing over the modified list, which would throw
				    					// ConcurrentModificationException.
				    					break;
				    				}
				        		}
	    					}
	    				}
	        		}
        		}
        	}
        	catch(Exception e)
        	{
        		Log.e("mobilevoip", "", e);
        	}
        }
	}
	
	
	/**
	 * One pending request: the awaited child id, the code handed back to onActivityResult, the
	 * child's window once startActivity returned, and the receiver, where null means the group.
	 */
	private static class ActivityResult
	{
		public String Id;
		public int RequestCode;
		public Window Window;
		public Activity CallBackActivity;
		public ActivityResult(String id, int requestCode, Activity callBackActivity)
		{
			Id = id;
			RequestCode = requestCode;
			Window = null;
			CallBackActivity = callBackActivity;
		}
	}
	
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		boolean done;
		// The menu is offered to the current child first, and a true answer is final; otherwise
		// the group's own handling runs. The flag is reset on both return paths.
		if(preventReentry.get())
		{
			done = super.onCreateOptionsMenu(menu);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
	    	if(manager != null)
	    	{
	    		Activity act = manager.getCurrentActivity();
		    	if(act != null)
		    	{
		    		done = act.onCreateOptionsMenu(menu);
	    			if(done)
	    			{
	    				preventReentry.set(false);
	    				return true;
	    			}
		    	}
	    	}
	    	done = super.onCreateOptionsMenu(menu);
    		preventReentry.set(false);
		}
    	return done;
    }	

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		boolean done;
		// Same forwarding and guard as menu creation, applied to menu preparation.
		if(preventReentry.get())
		{
			done = super.onPrepareOptionsMenu(menu);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
	    	if(manager != null)
	    	{
	    		Activity act = manager.getCurrentActivity();
		    	if(act != null)
		    	{
		    		done = act.onPrepareOptionsMenu(menu);
	    			if(done)
	    			{
	    				preventReentry.set(false);
	    				return true;
	    			}
		    	}
	    	}
	    	done = super.onPrepareOptionsMenu(menu);
    		preventReentry.set(false);
		}
    	return done;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean done;
		// Same forwarding and guard, so a selected item goes to the current child before the
		// group.
		if(preventReentry.get())
		{
			done = super.onOptionsItemSelected(item);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
	    	if(manager != null)
	    	{
	    		Activity act = manager.getCurrentActivity();
		    	if(act != null)
		    	{
		    		done = act.onOptionsItemSelected(item);
	    			if(done)
	    			{
	    				preventReentry.set(false);
	    				return true;
	    			}
		    	}
	    	}
	    	done = super.onOptionsItemSelected(item);
    		preventReentry.set(false);
		}
    	return done;
    }

}
