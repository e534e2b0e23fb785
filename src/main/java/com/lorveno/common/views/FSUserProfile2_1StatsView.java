/*
 * Builds the profile stats section at run time, adding a bold title row for each stat and then one
 * inflated cell for each of its items. The stat's type picks the cell layout, and each cell's
 * button is wired so that a click reaches the delegate through one of four private forwarders.
 * setStats clears every child first, so each call rebuilds the whole view from the list it is
 * given. Delegate calls are skipped while no delegate is set.
 */
package com.lorveno.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_StatList;
import com.lorveno.common.objects.FSObject_User;

import java.util.ArrayList;

/**
 * This custom view contains, for each stat, a header title and 0 to N subviews
 * representing its items. The stat can be: text list, blert list, or user list.
 */
public class FSUserProfile2_1StatsView extends LinearLayout {
	
	/**
	 * Called when the user selects an item in the list 
	 */
	public interface FSUserProfile2_1StatsViewDelegate {
		public void FSUserProfile2_1StatsView_userDidSelectBlert(FSUserProfile2_1StatsView statsView, FSObject_Blert blert);
		public void FSUserProfile2_1StatsView_userDidSelectUser(FSUserProfile2_1StatsView statsView, FSObject_User user);
		public void FSUserProfile2_1StatsView_userDidPressFollowers(FSUserProfile2_1StatsView statsView);
		public void FSUserProfile2_1StatsView_userDidPressFollowing(FSUserProfile2_1StatsView statsView);
	}
	
	/* Array of stats listed in this view */
	private ArrayList<FSObject_Stat> mStats;
	private FSUserProfile2_1StatsViewDelegate mDelegate = null;
	
	public FSUserProfile2_1StatsView(Context context) {
		super(context);
	}

	public FSUserProfile2_1StatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(FSUserProfile2_1StatsViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * The activity supplies the layout inflater for the cells. Passing null clears the view and
	 * leaves mStats holding the previous list.
	 */
	public void setStats(ArrayList<FSObject_Stat> stats, Activity activity) {
		/* On-the-fly add stat list views to this view */
		removeAllViews();
		
		if (stats != null) {
			mStats = stats;
			
			for(int n=0; n<stats.size(); n++) {
				FSObject_Stat stat = mStats.get(n);
				
				/* Convert height from dip to pixels */
				float scale = getContext().getResources().getDisplayMetrics().density;
				int heightInPixels = (int) (25 * scale + 0.5f);
				int titleHeightInPixels = (int) (35 * scale + 0.5f);
				
				/* First, add the stat title view */
				TextView statTitleTextView = new TextView(getContext());
				// The leading space gives the title a small gap from the left edge.
				statTitleTextView.setText(" " + stat.getName());
				statTitleTextView.setTextSize(17);
				statTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
				statTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
				statTitleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeightInPixels));
				this.addView(statTitleTextView);
				
				/* If stat is list, add a list_cell for each item */
				if (stat.isList()) {
					for(int i=0; i<stat.getListData().size(); i++) {
						FSObject_StatList listStat = stat.getListData().get(i);
						
						// Inflating with a null root drops the layout params of the XML root, so
						// the fixed row height is set explicitly a few lines down.
						FSUserProfile2_1StatsListViewCell listCell = (FSUserProfile2_1StatsListViewCell)activity.getLayoutInflater().inflate(R.layout.user_profile_stat_list_cell_2_1, null);
						listCell.setListStat(listStat);
						listCell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInPixels));
						this.addView(listCell);
						
						/* If this is a followers/following list, add listeners */
						if (listStat.getTitle().equals("Followers")) {
							Button followersButton = listCell.getButton();
							followersButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									userDidPressFollowers();
								}
							});
						} else if (listStat.getTitle().equals("Following")) {
							Button followingButton = listCell.getButton();
							followingButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									userDidPressFollowing();
								}
							});
						}
					}
				} else if (stat.isBlert()) {
					for(int i=0; i<stat.getBlertData().size(); i++) {
						FSObject_Blert blert = stat.getBlertData().get(i);
						
						FSUserProfile2_1StatsBlertViewCell blertCell = (FSUserProfile2_1StatsBlertViewCell)activity.getLayoutInflater().inflate(R.layout.user_profile_stat_blert_cell_2_1, null);
						blertCell.setBlert(blert);
						this.addView(blertCell);
						
						Button blertButton = blertCell.getButton();
						blertButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								/* The parent of this view is containing element, not button */
								FSUserProfile2_1StatsBlertViewCell blertCell = (FSUserProfile2_1StatsBlertViewCell)view.getParent();
								userDidSelectBlert(blertCell.getBlert());
							}
						});
					}
				} else if (stat.isUser()) {
					for(int i=0; i<stat.getUserData().size(); i++) {
						FSObject_User user = stat.getUserData().get(i);
						
						FSUserProfile2_1StatsUserViewCell userCell = (FSUserProfile2_1StatsUserViewCell)activity.getLayoutInflater().inflate(R.layout.user_profile_stat_user_cell_2_1, null);
						userCell.setUser(user);
						this.addView(userCell);
						
						Button userButton = userCell.getButton();
						userButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								/* The parent of this view is containing element, not button */
								FSUserProfile2_1StatsUserViewCell userCell = (FSUserProfile2_1StatsUserViewCell)view.getParent();
								userDidSelectUser(userCell.getUser());								
							}
						});
					}
				}
			}
		}
	}
	
	private void userDidPressFollowers() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidPressFollowers(this);
		}
	}
	
	private void userDidPressFollowing() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidPressFollowing(this);
		}
	}
	
	private void userDidSelectBlert(FSObject_Blert blert) {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidSelectBlert(this, blert);
		}
	}
	
	private void userDidSelectUser(FSObject_User user) {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidSelectUser(this, user);
		}
	}
}
