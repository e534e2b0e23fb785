/*
 * Shows a paged list of private messages for one conversation, or for one user when no
 * conversation argument is given, built on the base paging fragment. The base class starts each
 * fetch; fetchPageOfItems picks the request, and parseResponse inserts the filtered messages at
 * the top of the adapter, so each later page lands above the rows already shown. Showing one of
 * the top rows asks for the next page. The same data callback also receives delete and flag
 * results, matched by their own request ids before anything else is passed to the base paging
 * handler. The messages, user, conversation, scroll row and any pending delete are kept in the
 * saved state bundle.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_PrivateMessageArray;
import com.lorveno.common.views.FSPrivateMessageViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSPrivateMessageListFragment extends FSPagingListFragment implements 
												FSPrivateMessageViewCell.FSPrivateMessageViewCellInterface {

	
	/**
	 * Sent as the page size with every message request, so each page asks for 20 messages.
	 */
	protected static final int mPageSize = 20;

	
	public static final String USER_PARAM = "user";
	public static final String CONVERSATION_PARAM = "conversation";
	

	/**
	 * The adapter is built on this list, so inserts and clears made through the adapter change it;
	 * it is saved as "messages" and restored on recreation.
	 */
	protected ArrayList<FSObject_PrivateMessage> mPrivateMessages;

	private PrivateMessageArrayAdapter mAdapter;
	private FSObject_User mUser;
	private FSObject_Conversation mConversation;
	/**
	 * First visible row, recorded on save, on stop and before a rebuild after a delete, then
	 * reapplied by refreshThePrivateMessagesList.
	 */
	private int mLastIndex = 0; 

	/**
	 * dataReceived compares incoming ids with these to send delete and flag results away from the
	 * paging handler; each is nulled once its result arrives.
	 */
	private String mPrivateMessageDeleteFetchId = null;
	private String mPrivateMessageFlagFetchId = null;
	
	/**
	 * The message whose delete is in flight; it is saved with the state and cleared when the
	 * delete result arrives.
	 */
	private FSObject_PrivateMessage mDeletedPrivateMessage = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read without a null check, so a new fragment must be given an arguments
		// bundle; a recreated one gets these values in onViewStateRestored instead.
		if(savedInstanceState == null) {
			mPrivateMessages = new ArrayList<FSObject_PrivateMessage>(); 
			Bundle arguments = getArguments();
			mUser = arguments.getParcelable(USER_PARAM);
			mConversation = arguments.getParcelable(CONVERSATION_PARAM);
		}
		
	}

	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// add side padding to the list
		ListView listView = getListView();
		
		// Adds 30 pixels of padding on the left and right.
		listView.setPadding(30, 0, 30, 0);
		
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		if(savedInstanceState != null) {
			mPrivateMessages = savedInstanceState.getParcelableArrayList("messages");
			mUser = savedInstanceState.getParcelable("user");
			mConversation = savedInstanceState.getParcelable("conversation");

			mLastIndex = savedInstanceState.getInt("list_index");
			
			mDeletedPrivateMessage = savedInstanceState.getParcelable("deleted_message");
			
			// A delete that had not been answered when the state was saved is sent again with a
			// new request id.
			if(mDeletedPrivateMessage != null) {
				deletePrivateMessage(mDeletedPrivateMessage);
			}
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	
		// Taken at save time so the restored list reopens at the same row.
		mLastIndex = getListView().getFirstVisiblePosition();
		
		savedInstanceState.putParcelableArrayList("messages", mPrivateMessages);
		savedInstanceState.putParcelable("user", mUser);
		savedInstanceState.putParcelable("conversation", mConversation);
		savedInstanceState.putInt("list_index", mLastIndex);
		
		savedInstanceState.putParcelable("deleted_message", mDeletedPrivateMessage);
		
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// regardless of fetching, refresh the list
		if(mUser != null || mConversation != null) {
			// super.onStart may already have started the first-page fetch; building the adapter
			// here means that page's response is inserted into this adapter. Without a user or
			// conversation no adapter is set.
			refreshThePrivateMessagesList();
		}
	}
	

	@Override
	public void onStop() {

		super.onStop();
		
		// Recorded after the base class has cancelled any page fetch.
		mLastIndex = getListView().getFirstVisiblePosition();
	}


	
	// system public methods
	public void privateMessageAdded(FSObject_PrivateMessage privateMessage) {
		// Does nothing if the list was never created.
		if(mPrivateMessages != null) {
			mPrivateMessages.add(privateMessage);
			mAdapter.notifyDataSetChanged();
			
			if(getListView() != null) {
				// Selecting the position equal to the count scrolls to the end, so the new message
				// is visible.
				getListView().setSelection(mAdapter.getCount());
			}
		}
	}

	
	/**
	 * Removes messages the object manager marks as deleted, builds a new adapter on the result,
	 * then restores the scroll row and the loading indicator. Runs on start and after a successful
	 * delete.
	 */
	private void refreshThePrivateMessagesList() {

		// if the private messages list is empty, reset it
		if(mPrivateMessages == null) {
			mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
		}
		
		// filter the list
		mPrivateMessages = FSObjectManager.getInstance().filterDeletedPrivateMessages(mPrivateMessages);

		// set the adapter with the cached messages
		mAdapter = new PrivateMessageArrayAdapter(mPrivateMessages);
		setListAdapter(mAdapter);
		
		// reset the last index
		if(getListView() != null) {
			getListView().setSelection(mLastIndex);
		}
		
		// set the loading spinner if fetching
		setLoading(mIsFetching);
	}
	
	
	public ArrayList<FSObject_PrivateMessage> getPrivateMessages() {
		return mPrivateMessages;	
	}


	
	// implement the paging list fetching methods
	@Override
	protected String fetchPageOfItems() {

		// A conversation takes precedence, so mUser must be non-null when there is no
		// conversation. The base class increments mPageNumber before calling this, so the first
		// request asks for page 1.
		return mConversation != null ? FSWebAPIServiceHelper.getInstance().getPMForConversation(
									this, 
									mConversation.getId(),
									mPageNumber, 
									mPageSize, 
									mShouldUseCache,
									true) :
										FSWebAPIServiceHelper.getInstance().getPMForUser(
												this, 
												mUser.getId(),
												null,
												new Date(),
												mPageNumber, 
												mPageSize, 
												mShouldUseCache,
												true); 
		
	}

	
	@Override
	protected int parseResponse(FSResponse response) {

		// The cast assumes every paging response for this fragment is a message array.
		FSResponse_PrivateMessageArray responseArray = (FSResponse_PrivateMessageArray)response;
		ArrayList<FSObject_PrivateMessage> messages = responseArray.getPrivateMessages();

		// filter the messages
		messages = FSObjectManager.getInstance().filterDeletedPrivateMessages(messages);

		// The count before inserting decides how the list scrolls below.
		int curCount = mAdapter.getCount();
		for(FSObject_PrivateMessage privateMessage: messages) {
			// Each message goes in at index 0, which reverses a page and places it above the
			// existing rows: page [a, b, c] on top of [x] gives [c, b, a, x].
			mAdapter.insert(privateMessage, 0);
		}
	
		if(getListView() != null) {
			
			// if there were no previous messages, go to the bottom
			if(curCount == 0) {
				getListView().setSelection(mAdapter.getCount());
			}
			else { // leave them where they were before the update
				// Keeps the previously top row in view: after 3 inserts, the old row 0 is at
				// position 3.
				getListView().setSelection(messages.size());
			}

		}
		
		// Returns the count after filtering, so filtered messages never add to mTotalFetchedItems,
		// and a page that filters down to nothing makes the base class stop paging.
		return messages.size();
	}


	@Override
	protected void clearItems() { 
		// The adapter is still null when the base onStart clears items before the first rebuild.
		if(mAdapter != null) {
			mAdapter.clear();

		}
	}
	
	
	// helper methods

	private void setPrivateMessageInCell(FSPrivateMessageViewCell privateMessageCell, FSObject_PrivateMessage privateMessage) {
		privateMessageCell.setPrivateMessage(privateMessage, getActivity(), this);
	}

	
	private void deletePrivateMessage(FSObject_PrivateMessage message) {
		mDeletedPrivateMessage = message;
		
		// setup and make an api call to delete the message
		mPrivateMessageDeleteFetchId = FSWebAPIServiceHelper.getInstance().deletePM(this, mDeletedPrivateMessage.getId(), false);
		
		// show a temporary toast
		Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.deleting_message), Toast.LENGTH_SHORT);
		toast.show();
	}


	
	private void flagPrivateMessage(FSObject_PrivateMessage message) {
		// setup and make an api call to flag the message
		mPrivateMessageFlagFetchId = FSWebAPIServiceHelper.getInstance().flagPM(this, message.getId(), false);
		
		// show a temporary toast
		Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.flagging_message), Toast.LENGTH_SHORT);
		toast.show();
	}


	
	public class PrivateMessageArrayAdapter extends ArrayAdapter<FSObject_PrivateMessage> {


		public PrivateMessageArrayAdapter(ArrayList<FSObject_PrivateMessage> privateMessages) {
			super(getActivity(), 0, privateMessages);
		}

		
		  public View getView(int position, View convertView, ViewGroup parent) {

			  if(convertView == null) {
				  convertView = getActivity().getLayoutInflater().inflate(R.layout.private_message_cell, null);
			  }

			  FSPrivateMessageViewCell cell = (FSPrivateMessageViewCell)convertView;
			  
			  if(cell != null) {
				  
				  FSObject_PrivateMessage privateMessage = getItem(position);
				  // set the private message for the row
				  setPrivateMessageInCell(cell, privateMessage);
				  
				  // make custom visibility calculations
				  cell.setIsDeleteable(true);
				  cell.setIsFlaggable(true);
			  }

			  // handle paging
			  if(position < 4) {
				  getNextPageOfItems();
			  }
			  
			  return convertView;
			  
		  }
		  
	}
	
	
	
	// FSPrivateMessageViewCellInterface
	@Override
	public void FSPrivateMessageViewCell_useDidSelectPrivateMessage(FSObject_PrivateMessage message) {
		
		// Opens the profile of the user who sent the selected message.
		Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), message.getFromUser());
		getActivity().startActivity(intent);  
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	
	@Override
	public void FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(FSObject_PrivateMessage message) {

		deletePrivateMessage(message);
	}


	@Override
	public void FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(FSObject_PrivateMessage message) {

		flagPrivateMessage(message);
	}
	
	
	// data callback
	@Override
	public void dataReceived(String requestId, int resultCode, int responseType, FSResponse response) {

		// check the delete
		if(mPrivateMessageDeleteFetchId != null && mPrivateMessageDeleteFetchId.equals(requestId)) {

			// On failure only the pending delete is cleared and the message stays in the list.
			if(resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				
				// if successful, update the state
				FSObjectManager.getInstance().deletePrivateMessage(mDeletedPrivateMessage.getId());
			
				// Taken before the rebuild so the list stays at the same row.
				mLastIndex = getListView().getFirstVisiblePosition();
				refreshThePrivateMessagesList();
				
			} 
			
			mPrivateMessageDeleteFetchId = null;

			mDeletedPrivateMessage = null;
		}
		else if(requestId.equals(mPrivateMessageFlagFetchId)) {
			mPrivateMessageFlagFetchId = null;
		} else {
			// The base handler ignores ids other than its current page fetch id.
			super.dataReceived(requestId, resultCode, responseType, response); 
		}

	}
}
