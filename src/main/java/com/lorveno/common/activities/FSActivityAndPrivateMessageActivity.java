package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSActivityListFragment;
import com.lorveno.common.fragments.FSPagingListFragment;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ConversationArray;
import com.lorveno.common.views.FSConversationViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Two tabs: the recent activity feed and the signed-in user's conversations. A conversation opens
 * its thread in FSPrivateMessageActivity.
 */
public class FSActivityAndPrivateMessageActivity extends FSBaseHomeFragmentActivity {

	private static final String SHOW_MESSAGES_PARAM = "showMessages";
	private static final String FRAGMENT = "fragmentTag";

	private boolean mShowMessages;

	/**
	 * showMessages true opens on the conversations, false on the activity feed.
	 */
	public static Intent createIntent(Intent i, boolean showMessages) {
		i.putExtra(SHOW_MESSAGES_PARAM, showMessages);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_and_private_message);

		if (savedInstanceState != null) {
			// the fragment manager re-adds the shown list
			mShowMessages = savedInstanceState.getBoolean(SHOW_MESSAGES_PARAM);
			updateTabs();
		} else {
			showList(getIntent().getBooleanExtra(SHOW_MESSAGES_PARAM, false));
		}

		Button activityButton = (Button) findViewById(R.id.activity_and_pm_activity_button);
		activityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowMessages) {
					showList(false);
				}
			}
		});

		Button messagesButton = (Button) findViewById(R.id.activity_and_pm_messages_button);
		messagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mShowMessages) {
					showList(true);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(SHOW_MESSAGES_PARAM, mShowMessages);
	}

	private void showList(boolean showMessages) {
		mShowMessages = showMessages;

		Fragment fragment = showMessages ? new ConversationListFragment() : new FSActivityListFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.activity_and_pm_frag_container, fragment, FRAGMENT);
		ft.commit();

		updateTabs();
	}

	private void updateTabs() {
		Button activityButton = (Button) findViewById(R.id.activity_and_pm_activity_button);
		Button messagesButton = (Button) findViewById(R.id.activity_and_pm_messages_button);
		activityButton.setBackgroundResource(mShowMessages ? R.drawable.tab_user_unselected : R.drawable.tab_user_selected);
		messagesButton.setBackgroundResource(mShowMessages ? R.drawable.tab_user_selected : R.drawable.tab_user_unselected);

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(mShowMessages ? R.string.messages : R.string.activity));
		}
	}

	/**
	 * The signed-in user's conversations, newest first as the server sends them.
	 */
	public static class ConversationListFragment extends FSPagingListFragment implements FSConversationViewCell.FSConversationViewCellInterface {

		protected static final int mPageSize = 20;

		private ArrayList<FSObject_Conversation> mConversations = null;
		private ConversationArrayAdapter mAdapter = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null && mConversations == null) {
				mConversations = new ArrayList<FSObject_Conversation>();
			}
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);
			if (savedInstanceState != null) {
				mConversations = savedInstanceState.getParcelableArrayList("conversations");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putParcelableArrayList("conversations", mConversations);
		}

		@Override
		public void onStart() {
			super.onStart();
			if (mConversations == null) {
				mConversations = new ArrayList<FSObject_Conversation>();
			}
			mAdapter = new ConversationArrayAdapter(mConversations);
			setListAdapter(mAdapter);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			FSConversationViewCell_userDidSelectConversation(mConversations.get(position));
		}

		@Override
		public void FSConversationViewCell_userDidSelectConversation(FSObject_Conversation conversation) {
			Intent intent = FSPrivateMessageActivity.createConversationIntent(new Intent(getActivity(), FSPrivateMessageActivity.class), conversation);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}

		@Override
		protected String fetchPageOfItems() {
			return FSWebAPIServiceHelper.getInstance().getConversationsForUser(this, FSAuthController.getInstance().getUserId(), mPageNumber, mPageSize, mShouldUseCache, true);
		}

		@Override
		protected int parseResponse(FSResponse response) {
			ArrayList<FSObject_Conversation> conversations = ((FSResponse_ConversationArray) response).getConversations();
			mConversations.addAll(conversations);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			return conversations.size();
		}

		@Override
		protected void clearItems() {
			if (mConversations != null) {
				mConversations.clear();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		private class ConversationArrayAdapter extends ArrayAdapter<FSObject_Conversation> {

			public ConversationArrayAdapter(ArrayList<FSObject_Conversation> conversations) {
				super(getActivity(), 0, conversations);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.conversation_cell, parent, false);
				}
				((FSConversationViewCell) convertView).setConversation(getItem(position), getActivity(), ConversationListFragment.this);

				if (position > getCount() - 4) {
					getNextPageOfItems();
				}
				return convertView;
			}
		}
	}
}
