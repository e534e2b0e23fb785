/*
 * Collects contacts from the system picker into a list and sends their stored values to the web
 * helper as SMS or email invitations. On first start, a dialog sets the channel (-1 unchosen, 0
 * SMS, 1 email), which decides both the picker used and the helper call made on submit. The
 * channel and the picked users survive recreation through the saved-instance bundle. The adapter
 * wraps the same list the field holds, so adding or removing through it changes what
 * submitButtonPressed sends. A successful reply in dataReceived closes the screen.
 */
package com.lorveno.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSShareActivity extends FSBaseSubmitFragmentActivity implements FSWebAPIServiceHelper.WebServiceHelperCallback  {

	private SelectedUserAdapter mAdapter;
	private ArrayList<SelectedUser> mSelectedUsers;
	/**
	 * Stays -1 until the dialog is answered. While it stays -1, the dialog reappears on each
	 * onStart and submitting sends nothing.
	 */
	private int mShareBySelection = -1;
	
	private static final int REQUEST_PICK_USER_FOR_SHARE = 1001;
	
	/**
	 * This class is Parcelable so the list can go into the saved-instance bundle; writeToParcel
	 * and readFromParcel must keep the same name-then-extra order. The extra is the value sent on
	 * submit and the key for duplicate checks.
	 */
	private static class SelectedUser implements Parcelable {
		private String mName = null;
		private String mExtra = null;
		
		public SelectedUser(Parcel in) {
			readFromParcel(in);
		}

		public SelectedUser(String name, String extra) {
			mName = name;
			mExtra = extra;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(getName());
			out.writeString(getExtra());
		}

		public static final Parcelable.Creator<SelectedUser> CREATOR =
			new Parcelable.Creator<SelectedUser>() {
			public SelectedUser createFromParcel(Parcel in) {
				return new SelectedUser(in);
			}

			public SelectedUser[] newArray(int size) {
				return new SelectedUser[size];
			}
		};

		public void readFromParcel(Parcel in) {
			mName = in.readString();
			mExtra = in.readString();
		}

		public int describeContents() {
			return 0;
		}

		public String getName() { return mName; }
		public String getExtra() { return mExtra; }
	}
	
	/**
	 * Shows one row per selected user plus a trailing add row. With two users, getCount returns 3:
	 * positions 0 and 1 get user cells and position 2 gets the add cell. getView inflates a new
	 * view on every call and does not reuse convertView.
	 */
	private class SelectedUserAdapter extends ArrayAdapter<SelectedUser> {

		public SelectedUserAdapter(ArrayList<SelectedUser> users) {
			super(getActivity(), 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			if (position < super.getCount()) {
				v = getActivity().getLayoutInflater().inflate(R.layout.selected_user_share_cell, null);

				// configure the view for this user
				SelectedUser user = getItem(position);

				if (v != null) {
					TextView name = (TextView)v.findViewById(R.id.name);
					TextView extra = (TextView)v.findViewById(R.id.extra);

					name.setText(user.getName());
					extra.setText(user.getExtra());
				}
			} else {
				v = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);

				if (v != null) {
					v.setBackgroundResource(android.R.color.white);
					TextView text = (TextView)v.findViewById(android.R.id.text1);
					text.setText(getActivity().getResources().getString(R.string.click_to_add));
				}
			}

			return v;
		}

		@Override
		public int getCount() {
			return super.getCount() + 1; // Add an extra cell on here for the "Add more..."
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		if (savedInstanceState != null) {
			mShareBySelection = savedInstanceState.getInt("shareBySelection");
			mSelectedUsers = savedInstanceState.getParcelableArrayList("selectedUsers");
		} else {
			mShareBySelection = -1;
			mSelectedUsers = new ArrayList<SelectedUser>();
		}

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.invite_friends));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("shareBySelection", mShareBySelection);
		savedInstanceState.putParcelableArrayList("selectedUsers", mSelectedUsers);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new adapter over the same list is made on every start, so the picked users carry over
		// while the view is rebuilt.
		mAdapter = new SelectedUserAdapter(mSelectedUsers);

		ListView listView = (ListView)this.findViewById(R.id.list_view);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the add row and any other tap removes that user. With two
				// users, a tap at 2 opens the picker and a tap at 0 removes the first.
				if (position == mAdapter.getCount() - 1) {
					showUserSelectionView();
				} else {
					mAdapter.remove(mAdapter.getItem(position));
				}
			}

		});

		listView.setAdapter(mAdapter);

		if (mShareBySelection == -1) {
			CharSequence[] items = {"SMS", "Email", "Cancel"};

			new AlertDialog.Builder(this).setTitle("Share by").setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // The 'which' argument contains the index position of the selected item
			        if (which == 0) {
			        	mShareBySelection = 0;
			        	showUserSelectionView();
			        } else if (which == 1) {
			        	mShareBySelection = 1;
			        	showUserSelectionView();
			        } else if (which == 2) {
			        	finish();
			        }
			    }
			}).show();
		}
	}
	
	private boolean shareBySms() {
		return (mShareBySelection == 0);
	}
	
	private boolean shareByEmail() {
		return (mShareBySelection == 1);
	}

	/**
	 * Both pickers use the same request code, so onActivityResult handles their results the same
	 * way; with no channel chosen, nothing starts.
	 */
	private void showUserSelectionView() {
        if (shareBySms()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            startActivityForResult(intent, REQUEST_PICK_USER_FOR_SHARE);
        } else if (shareByEmail()) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            startActivityForResult(intent, REQUEST_PICK_USER_FOR_SHARE);
        }
	}
	
	@Override
	public void submitButtonPressed() {
		// The extras are sent in list order, and an empty list is still sent.
		ArrayList<String> users = new ArrayList<String>();

		for (SelectedUser selectedUser : mSelectedUsers) {
			users.add(selectedUser.getExtra());
		}
		
		if (shareBySms()) {
			FSWebAPIServiceHelper.getInstance().inviteFriendsViaSms(this, users, false, false);
		} else if (shareByEmail()) {
			FSWebAPIServiceHelper.getInstance().inviteFriendsViaEmail(this, users, false, false);
		} else {
			// No channel chosen: nothing is sent, so no answer would clear the spinner.
			return;
		}
		
		setLoading(true);
	}

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (REQUEST_PICK_USER_FOR_SHARE) :
                // Only the first row of the returned contact is read, and the cursor is closed
                // whether or not a row was found. Cancelled picks and other request codes change
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();

                    if (contactData != null) {
                        Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            userSelectedNumber( name, number);
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
            }
            break;
        }
    }

    /**
     * Duplicates are found by exact string equality of the extra, so "555-0100" and "5550100" are
     * both added. Adding through the adapter updates both mSelectedUsers and the list view.
     */
    private void userSelectedNumber(String name, String number) {
    	SelectedUser newUser = new SelectedUser(name, number);

    	// check all of the number that are already in the list, don't add this one if it would be a dupe
    	for (SelectedUser tempUser : mSelectedUsers) {
    		if (tempUser.getExtra().equals(newUser.getExtra())) {
    			return;
    		}
    	}

    	mAdapter.add(newUser);
    }

    /**
     * Returns this activity, which the adapter uses for its context and layout inflater.
     */
    private Activity getActivity() { return this; }

	@Override
	public void dataReceived(String id, int resultCode, int responseType,
			FSResponse response) {
		// The spinner is cleared on any response, but only result code 0 with no error in the
		// answer (e.g. nobody to invite) counts as success and closes the screen.
		setLoading(false);
		
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS && response.getError() == null) {
			Toast toast = Toast.makeText(this, "Contacts were invited successfully!", Toast.LENGTH_SHORT);
			toast.show();
			
			finish();
		}
	}

}
