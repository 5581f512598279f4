/*
 * Builds a horizontal popup of text buttons anchored to a view. Each addActionItem appends a
 * TextView that shows the item's title with its icon above it, pads it by 8 dp and wires it to the
 * item's listener. show() drops the popup below the anchor and dismiss() closes it.
 */
package shared.QuickAction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A bar of actions that pops up below its anchor view. A click runs the item's listener and
 * leaves the bar open: each listener calls dismiss() itself. A touch outside closes it.
 */
public class QuickAction
{
	private final View							mAnchor;
	private final LinearLayout					mTrack;
	private final PopupWindow					mWindow;

	public QuickAction( View anchor )
	{
		mAnchor = anchor;
		Context context = anchor.getContext();
		mTrack = new LinearLayout( context );
		mTrack.setOrientation( LinearLayout.HORIZONTAL );
		mTrack.setBackgroundColor( Color.DKGRAY );

		// The last argument makes the popup focusable; together with the background drawable set
		// below, this lets PopupWindow close on outside touches.
		mWindow = new PopupWindow( mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true );
		mWindow.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		mWindow.setOutsideTouchable( true );
	}

	public void addActionItem( ActionItem action )
	{
		TextView item = new TextView( mAnchor.getContext() );
		item.setText( action.getTitle() );
		item.setTextColor( Color.WHITE );
		item.setGravity( Gravity.CENTER );
		item.setCompoundDrawablesWithIntrinsicBounds( null, action.getIcon(), null, null );
		// Converts 8 dp to pixels; for example, density 1.5 gives 12 px on each side.
		int padding = (int) ( 8 * mAnchor.getResources().getDisplayMetrics().density );
		item.setPadding( padding, padding, padding, padding );
		item.setClickable( true );
		item.setOnClickListener( action.getOnClickListener() );
		mTrack.addView( item );
	}

	public void show()
	{
		mWindow.showAsDropDown( mAnchor );
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}
}
