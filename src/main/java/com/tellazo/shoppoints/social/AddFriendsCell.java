/*
 * A list row view that shows one friend's name and carries a selection flag, which is mirrored
 * onto the view's built-in selected state. The name view is looked up only after inflation
 * finishes, so a friend can be set only once the row has been inflated from layout.
 */
package com.tellazo.shoppoints.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;

public class AddFriendsCell extends LinearLayout
{
	private SocialServiceManager.Friend friend;
	private boolean selected;
	private TextView nameView;
	private OnFriendSelectedChangedListener listener;
	
	public AddFriendsCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		nameView = (TextView)findViewById(R.id.nameView);
	}
	public SocialServiceManager.Friend getFriend()
	{
		return friend;
	}
	public void setFriend(SocialServiceManager.Friend friend)
	{
		this.friend = friend;
		// Fails with a NullPointerException if called before onFinishInflate, since nameView is
		// still null then.
		nameView.setText(friend.getName());
	}
	public boolean isFriendSelected()
	{
		return selected;
	}
	public void setFriendSelected(boolean selected)
	{
		this.selected = selected;
		// setSelected is called only when the view's current state differs from the new flag.
		if(!(isSelected() == selected)) setSelected(selected);
	}
	public OnFriendSelectedChangedListener getListener()
	{
		return listener;
	}
	public void setListener(OnFriendSelectedChangedListener listener)
	{
		this.listener = listener;
	}
	public interface OnFriendSelectedChangedListener
	{
		void onFriendSelectedChanged(SocialServiceManager.Friend friend, boolean selected);
	}
}
