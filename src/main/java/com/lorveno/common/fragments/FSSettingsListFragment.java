/*
 * Builds a settings screen as one flat list whose rows depend on whether FSAuthController reports
 * a signed-in user: an account section of 7 rows or a signed-out section of 3 rows, followed by a
 * 5-row support section and a 5-row links section. The two adapters turn a list position into an
 * offset within a section and call the matching setup method to fill the cell. Taps go through
 * userSelectedTableCell, which does the same mapping and hands off to a handler that starts an
 * activity, opens a browser or email, shows a share dialog or logs out. A receiver is registered
 * with the controller for the lifetime of the view, and each broadcast rebuilds the adapter. The
 * scroll position is kept in mLastIndex and applied after every adapter swap.
 */
package com.lorveno.common.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSAuthCreateAccountActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;
import com.lorveno.common.activities.FSShareActivity;
import com.lorveno.common.activities.FSUserSearchActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSSettingsViewCell;

public class FSSettingsListFragment extends ListFragment
{
	/**
	 * Section sizes used for all position arithmetic. The account, support and links sections each
	 * start with a header row (setProfile gets true), while the signed-out section has none. A
	 * signed-in list has 7+5+5 = 17 rows and a signed-out list has 3+5+5 = 13.
	 */
	protected static final int mAuthSectionCount = 7;
	protected static final int mNonAuthSectionCount = 3;
	protected static final int mSupportFishingScoutCount = 5;
	protected static final int mLinksSectionCount = 5;
	
	/**
	 * Index of the first visible row, stored under "list_index" and applied by refreshListAdapter.
	 * It starts at 0, the top of the list.
	 */
	protected int mLastIndex = 0;
	
	// Stored position
	@Override
	public void onViewStateRestored(Bundle savedState) {
		// savedState is null on a first creation, so mLastIndex keeps its current value in that
		// case.
		super.onViewStateRestored(savedState);
		if (savedState != null) {
			mLastIndex = savedState.getInt("list_index");
		}
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The scroll position is read here rather than tracked while scrolling. A list shown again
		// without a save, or saved without a view (on the back stack), keeps the last stored value.
		if (this.getView() != null) {
			mLastIndex = this.getListView().getFirstVisiblePosition();
		}
		// A value is always written, even when there is no view, so a later restore gets the last
		// known index.
		bundle.putInt("list_index", mLastIndex);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = this.getListView();
		
		// Set padding.
		listView.setPadding(30, 0, 30, 0);
		
		// Single choice mode keeps the tapped row checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position is the flat adapter index; userSelectedTableCell maps it to a section using
			// the sign-in state at tap time.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Handle the click.
				userSelectedTableCell(position);
				
			}
			
		});
		
		// Register as an observer.
		FSAuthController.getInstance().addListener(mMessageReceiver);
	}
	
	/**
	 * onViewCreated sets no adapter, so rows first appear here. Each later start rebuilds the list
	 * and applies mLastIndex again.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Refresh the list.
		this.refreshListAdapter();
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		
		// Unregister as listener; onViewCreated registers again with the next view.
		FSAuthController.getInstance().removeListener(mMessageReceiver);
		
	}
	
	/**
	 * The intent contents are ignored; any broadcast from the controller rebuilds the list. A new
	 * adapter is how the row count switches between 13 and 17.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context aContext, Intent aIntent) 
		{
			FSSettingsListFragment.this.refreshListAdapter();
		}
	};
	
	/**
	 * Only called while a view exists: onStart runs after onViewCreated, and the receiver is
	 * registered only between onViewCreated and onDestroyView. getListView needs that view.
	 */
	public void refreshListAdapter()
	{
		BaseAdapter baseAdapter = null;
		
		if (FSAuthController.getInstance().isAuthenticated())
		{
			baseAdapter = new AuthenticatedBaseAdapter();
			this.setListAdapter(baseAdapter);
		}
		else
		{
			baseAdapter = new NonAuthenticatedBaseAdapter();
			this.setListAdapter(baseAdapter);
		}
		
		// Reset scroll position.
		this.getListView().setSelection( mLastIndex );
	}
		
	/**
	 * Signed-out list with 13 rows. getItem returns null and the row id is the position, so
	 * callers use positions only.
	 */
	public class NonAuthenticatedBaseAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// All rows use the settings_cell layout, so a recycled view can be reused for any
			// position.
			View returnedView = convertView;
			
			if (convertView == null)
			{
				LayoutInflater layoutInflater = FSSettingsListFragment.this.getActivity().getLayoutInflater();
				returnedView = layoutInflater.inflate(R.layout.settings_cell, null);
			}
			
			// The cast needs the root of settings_cell to be an FSSettingsViewCell.
			FSSettingsViewCell settingsCell = (FSSettingsViewCell)returnedView;
			
			// For example, position 9 is not below 3 and not below 8, but it is below 13, so it
			// becomes link offset 9-3-5 = 1, the about row.
			if ( position < mNonAuthSectionCount )
			{
				FSSettingsListFragment.this.setupNonAuthSection(position, settingsCell);
			}
			else if ( position < mNonAuthSectionCount + mSupportFishingScoutCount )
			{
				FSSettingsListFragment.this.setupSupportSection(position - mNonAuthSectionCount, settingsCell);
			}
			else if ( position < mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount )
			{
				FSSettingsListFragment.this.setupLinkSection(position - mNonAuthSectionCount - mSupportFishingScoutCount, settingsCell);
			}
			
			return returnedView;
		}
	}
	
	/**
	 * Changes only the row count and the mapping. getItem and getItemId come from the signed-out
	 * adapter.
	 */
	public class AuthenticatedBaseAdapter extends NonAuthenticatedBaseAdapter
	{
		public AuthenticatedBaseAdapter()
		{
			super();
		}
		
		@Override
		public int getCount() 
		{
			return mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View returnedView = convertView;
			
			if (convertView == null)
			{
				LayoutInflater layoutInflater = FSSettingsListFragment.this.getActivity().getLayoutInflater();
				returnedView = layoutInflater.inflate(R.layout.settings_cell, null);
			}
			
			FSSettingsViewCell settingsCell = (FSSettingsViewCell)returnedView;
			
			// For example, position 10 gives support offset 10-7 = 3, the invite friends row.
			if ( position < mAuthSectionCount )
			{
				FSSettingsListFragment.this.setupAuthSection(position, settingsCell);
			}
			else if ( position < mAuthSectionCount + mSupportFishingScoutCount )
			{
				FSSettingsListFragment.this.setupSupportSection(position - mAuthSectionCount, settingsCell);
			}
			else if ( position < mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount )
			{
				FSSettingsListFragment.this.setupLinkSection(position - mAuthSectionCount - mSupportFishingScoutCount, settingsCell);
			}
			
			return returnedView;
		}
	}
	
	/**
	 * position is an offset within the links section. Offset 0 is the header, and offsets outside
	 * 0–4 leave the cell untouched.
	 */
	public void setupLinkSection(int position, FSSettingsViewCell settingsCell)
	{
		if ( position < mLinksSectionCount )
		{
			if (position == 0)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.links), true);
			}
			else if (position == 1)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.about_fs), false);
			}
			else if (position == 2)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.send_feedback), false);
			}
			else if (position == 3)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.terms_of_service), false);
			}
			else if (position == 4)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.privacy_policy), false);
			}
		}
	}
	
	/**
	 * The signed-out section has no header, so every row gets false.
	 */
	public void setupNonAuthSection(int position, FSSettingsViewCell settingsCell)
	{
		if ( position < mNonAuthSectionCount )
		{
			if (position == 0)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.sign_in), false);
			}
			else if (position == 1)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.create_account), false);
			}
			else if (position == 2)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.faq_fs), false);
			}
		}
	}
	
	/**
	 * Offset 0 is the support header. The other four rows are actions handled by
	 * userSelectedSupportCell.
	 */
	public void setupSupportSection(int position, FSSettingsViewCell settingsCell)
	{
		if ( position < mSupportFishingScoutCount )
		{
			if (position == 0)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.support_fs), true);
			}
			else if (position == 1)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.rate_fs), false);
			}
			else if (position == 2)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.share_fs), false);
			}
			else if (position == 3)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.invite_friends), false);
			}
			else if (position == 4)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.open_fs), false);
			}
		}
	}
	
	/**
	 * Offset 0 is the header. Offset 6 shows the same FAQ string as offset 2 of the signed-out
	 * section.
	 */
	public void setupAuthSection(int position, FSSettingsViewCell settingsCell)
	{
		if ( position < mAuthSectionCount )
		{
			if (position == 0)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.angler_settings), true);
			}
			else if (position == 1)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.edit_angler_profile), false);
			}
			else if (position == 2)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.private_messages), false);
			}
			else if (position == 3)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.find_friends), false);
			}
			else if (position == 4)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.change_password), false);
			}
			else if (position == 5)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.logout), false);
			}
			else if (position == 6)
			{
				settingsCell.setProfile( this.getResources().getString(R.string.faq_fs), false);
			}
		}
	}
	
	/**
	 * Reads the sign-in state again instead of asking the adapter. This matches the visible rows
	 * as long as the adapter was rebuilt after the last change, which the receiver does. Example:
	 * signed in, position 14 gives link offset 14-7-5 = 2, which sends feedback email.
	 */
	public void userSelectedTableCell(int position)
	{
		if ( FSAuthController.getInstance().isAuthenticated() )
		{
			if (position < mAuthSectionCount)
			{
				this.userSelectedAuthenticatedCell(position);
			}
			else if (position < mAuthSectionCount + mSupportFishingScoutCount)
			{
				this.userSelectedSupportCell( position - mAuthSectionCount );
			}
			else if (position < mAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount)
			{
				this.userSelectedLinkCell( position - mAuthSectionCount - mSupportFishingScoutCount );
			}
		}
		else
		{
			if (position < mNonAuthSectionCount)
			{
				this.userSelectedNonAuthenticatedCell(position);
			}
			else if (position < mNonAuthSectionCount + mSupportFishingScoutCount)
			{
				this.userSelectedSupportCell( position - mNonAuthSectionCount );
			}
			else if (position < mNonAuthSectionCount + mSupportFishingScoutCount + mLinksSectionCount)
			{
				this.userSelectedLinkCell( position - mNonAuthSectionCount - mSupportFishingScoutCount );
			}
		}
	}
	
	public void userSelectedAuthenticatedCell(int position)
	{
		// Offset 0 is the header row, so a tap on it does nothing.
		if ( position < mAuthSectionCount && position != 0 )
		{
			if ( position == 1 )
			{
				// Edit account profile.
				Intent i = new Intent(this.getActivity(), FSAuthEditAccountActivity.class);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if ( position == 2 )
			{
				// Private messages.
				Intent setIntent = new Intent(this.getActivity(), FSActivityAndPrivateMessageActivity.class);
				Intent i = FSActivityAndPrivateMessageActivity.createIntent(setIntent, true);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if ( position == 3 )
			{
				// Find friends activity.
				Intent i = new Intent(this.getActivity(), FSUserSearchActivity.class);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if ( position == 4 )
			{
				// View the change password screen.
				Intent i = new Intent(this.getActivity(), FSAuthEditAccountActivity.class);
				// Uses the same edit account activity, with the intent passed through
				// createPasswordOnly.
				i = FSAuthEditAccountActivity.createPasswordOnly(i);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if ( position == 5 )
			{
				// Logout
				FSAuthController.getInstance().logout();
			}
			else if (position == 6)
			{
				// Set up the intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( this.getResources().getString(R.string.fs_faqs_link) ));
				// Launch the browser.
				this.startActivity(browserIntent);
			}
		}
	}
	
	/**
	 * There is no header here, so all three offsets act.
	 */
	public void userSelectedNonAuthenticatedCell(int position)
	{
		if ( position < mNonAuthSectionCount )
		{
			if ( position == 0 )
			{
				// Show the login activity.
				Intent i = new Intent(this.getActivity(), FSAuthLoginActivity.class);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if ( position == 1 )
			{
				// Show the create account activity.
				Intent i = new Intent(this.getActivity(), FSAuthCreateAccountActivity.class);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if (position == 2)
			{
				// Set up the intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( this.getResources().getString(R.string.fs_faqs_link) ));
				// Launch the browser.
				this.startActivity(browserIntent);
			}
		}
	}
	
	public void userSelectedLinkCell(int position)
	{
		// Offset 0 is the links header, so it is ignored.
		if ( position < mLinksSectionCount && position != 0 )
		{
			if ( position == 1 )
			{
				// Set up the intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( this.getResources().getString(R.string.fs_about_link) ));
				// Launch the browser.
				this.startActivity(browserIntent);
			}
			else if ( position == 2 )
			{
				// Get the app version.
				String appVersion = "";
				// If the package lookup fails, appVersion stays empty and the feedback email is
				// still sent without a version number.
				try 
				{
					PackageInfo pInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
					appVersion = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}

			    Intent intent = new Intent(Intent.ACTION_SENDTO);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.app_name) + " Feedback");
			    intent.putExtra(Intent.EXTRA_TEXT, "\nApp Version " + appVersion);
			    intent.setData(Uri.parse("mailto:"+ "feedback@mail.example"));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    this.startActivity(intent);
			}
			else if ( position == 3 )
			{
				// Set up the intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( this.getResources().getString(R.string.fs_terms_of_service_link) ));
				// Launch the browser.
				this.startActivity(browserIntent);
			}
			else if ( position == 4 )
			{
				// Set up the intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( this.getResources().getString(R.string.fs_privacy_policies_link) ));
				// Launch the browser.
				this.startActivity(browserIntent);
			}
		}
	}
	
	public void userSelectedSupportCell(int position)
	{
		// The share values below are built for every offset, including the header. Only offsets 2
		// and 4 use them.
		if ( position < mSupportFishingScoutCount )
		{
			// The store URL is built from this app's package name, so it points to whichever app
			// is running this code.
			String shareUrl = "https://play.google.com/store/apps/details?id=" + this.getActivity().getApplicationContext().getPackageName();
			String appName = this.getResources().getString(R.string.app_title);
			String sport = this.getResources().getString(R.string.sport);
			String shareMessage = "Check out my " + sport + " on the " + appName + " mobile app! " + shareUrl;
			String otherAppPackageName;
			String otherAppName;
			
			// Chooses the other app's package and display name from isHunting. Only offset 4 uses
			// them, to launch that app or report that it is missing.
			if ( !FSAuthController.getInstance().isHunting() )
			{
				otherAppPackageName = "com.lorveno.huntingscout";
				otherAppName = "HuntingSkout";
			}
			else
			{
				otherAppPackageName = "com.lorveno.fishingscout";
				otherAppName = "FishingSkout";
			}
			
			if ( position == 0 )
			{
				// Empty section title.
			}
			else if (position == 1)
			{
				// Open the store page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
				this.startActivity(browserIntent);
			}
			else if (position == 2)
			{
				// Prompt the user to pick a way to share the app.
				final CharSequence[] items = {"Copy Share Url", "SMS", "Email", "Cancel"};
				
				// The dialog closes when a row is picked. "Cancel" (index 3) has no branch below,
				// so picking it only closes the dialog.
				new AlertDialog.Builder(this.getActivity())
				.setTitle("Share by")
				.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// which is the index into items: 0 copies, 1 sends SMS, 2 sends email.
						if ( which == 0 )
						{
							ClipboardManager clipboard = (ClipboardManager) FSSettingsListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
							// Only the bare store URL is copied, not the full share message.
							ClipData clip = ClipData.newPlainText("text/plain",shareUrl); 
							clipboard.setPrimaryClip(clip); 
						}
						else if ( which == 1 )
						{				
							// Share via SMS if the device supports it.
							boolean devicesCanSMS = FSSettingsListFragment.this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
							
							// Devices without telephony get a toast instead of an SMS intent that
							// nothing may be able to handle.
							if ( devicesCanSMS )
							{
								Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
								sendIntent.putExtra("sms_body", shareMessage); 
								// ACTION_VIEW with this MIME type and the "sms_body" extra opens
								// the messaging app with shareMessage filled in.
								sendIntent.setType("vnd.android-dir/mms-sms");
								FSSettingsListFragment.this.startActivity(sendIntent);	
							}
							else
							{
								Toast toast = Toast.makeText(FSSettingsListFragment.this.getActivity(), "Sending via SMS is not supported on this device.", Toast.LENGTH_SHORT); 
								toast.show();
							}										
						}
						else if ( which == 2 )
						{							
							FSObject_User currentUser = FSAuthController.getInstance().getUser();
							String subject;
							
							// A null user, meaning no one is signed in, gets a generic subject
							// instead of one that names the sender.
							if ( currentUser == null )
							{
								subject = "Invitation to join " + appName;
							}
							else
							{
								subject = currentUser.getFullname() + " has invited you to join " + appName;
							}
							
						    Intent email = new Intent(Intent.ACTION_SENDTO);
						    email.setType("text/html");
						    email.putExtra(Intent.EXTRA_SUBJECT, subject);
						    // shareMessage contains no markup; Html.fromHtml turns it into a
						    // Spanned for the email body.
						    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareMessage));
						    email.setData(Uri.parse("mailto:"));
						    FSSettingsListFragment.this.startActivity(email);
						}
					}
					
				}).show();	
			}
			else if (position == 3)
			{
				// Show the share activity.
				Intent i = new Intent(this.getActivity(), FSShareActivity.class);
				this.startActivity(i);
				this.getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
			else if (position == 4)
			{
				PackageManager manager = this.getActivity().getPackageManager();
			    // getLaunchIntentForPackage returns null when the package is not installed or has
			    // no launcher activity, which leads to the toast branch.
			    Intent i = manager.getLaunchIntentForPackage( otherAppPackageName );
			    if ( i != null )
			    {
				    i.addCategory(Intent.CATEGORY_LAUNCHER);
				    this.startActivity(i);
			    }
			    else
			    {
			    	// Show an error toast.
		    		Toast toast = Toast.makeText(this.getActivity(), otherAppName + " is not installed.", Toast.LENGTH_SHORT); 
		    		toast.show();
			    }
			}
		}
	}
	
}
