/*
 * Shows a private message thread with one user or a conversation, plus a compose box for replies.
 * The target comes from saved state or the launching intent, either as a full user or conversation
 * or as an id only. When only an id is known, onStart asks the shared web helper for the object,
 * and dataReceived installs the list fragment once it arrives. Posting sends the draft through the
 * same helper and locks the compose box until dataReceived handles the reply. The fetch ids held
 * in fields let dataReceived tell fetch replies from post replies, and onStop drops them so
 * onStart can fetch again.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSPrivateMessageListFragment;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Conversation;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_PrivateMessage;
import com.lorveno.common.objects.FSResponse_User;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSPrivateMessageActivity extends FSBaseHomeFragmentActivity implements
		FSWebAPIServiceHelper.WebServiceHelperCallback {

	/**
	 * These keys are shared by the intent extras and the saved-instance bundle, so both branches
	 * of onCreate read the same names.
	 */
	private static final String USER_PARAM            = "user";
	private static final String USER_ID_PARAM         = "userId";
	private static final String CONVERSATION_PARAM    = "conversation";
	private static final String CONVERSATION_ID_PARAM = "conversationId";

	private FSObject_User         mUser;
	/**
	 * This is 0 when no id was supplied, because Bundle.getInt defaults to 0; onStart fetches only
	 * when the id is above zero.
	 */
	private int                   mUserId;
	private FSObject_Conversation mConversation;
	private int                   mConversationId;
	/**
	 * Set by setFragment, or found again by its "fragment" tag after recreation; onStart adds a
	 * fragment only while this is null.
	 */
	private FSPrivateMessageListFragment mCurrentFragment;
	/**
	 * Holds the draft reply, captured in onSaveInstanceState and written back into the compose box
	 * on every onStart; it starts empty on a fresh launch.
	 */
	private String                mMessageText;

	/**
	 * Request ids returned by the web helper for pending fetches. dataReceived compares each reply
	 * id against them, and null means no fetch of that kind is awaited.
	 */
	private String                mUserFetchId;
	private String                mConversationFetchId;

	/**
	 * Each factory adds one extra to the caller's intent and returns that same intent, so calls
	 * can be chained.
	 */
	public static Intent createUserIntent(Intent i, FSObject_User user) {
		i.putExtra(USER_PARAM, user);
		return i;
	}

	public static Intent createUserIdIntent(Intent i, int userId) {
		i.putExtra(USER_ID_PARAM, userId);
		return i;
	}

	public static Intent createConversationIntent(Intent i, FSObject_Conversation conversation) {
		i.putExtra(CONVERSATION_PARAM, conversation);
		return i;
	}

	public static Intent createConversationIdIntent(Intent i, int conversationId) {
		i.putExtra(CONVERSATION_ID_PARAM, conversationId);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_message);

		// Keep the keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Saved state takes precedence over the intent. The fragment manager keeps the list
		// fragment across recreation, so it is looked up by tag rather than rebuilt.
		if (savedInstanceState != null) {
			mUser = savedInstanceState.getParcelable(USER_PARAM);
			mUserId = savedInstanceState.getInt(USER_ID_PARAM);
			mConversation = savedInstanceState.getParcelable(CONVERSATION_PARAM);
			mConversationId = savedInstanceState.getInt(CONVERSATION_ID_PARAM);
			mMessageText = savedInstanceState.getString("message");
			mCurrentFragment = (FSPrivateMessageListFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		} else {
			mMessageText = "";

			Intent intent = getIntent();

			if (intent.getExtras() != null) {
				mUser = intent.getExtras().getParcelable(USER_PARAM);
				mUserId = intent.getExtras().getInt(USER_ID_PARAM);

				mConversation = intent.getExtras().getParcelable(CONVERSATION_PARAM);
				mConversationId = intent.getExtras().getInt(CONVERSATION_ID_PARAM);
			}
		}

		// The title prefers the user's name, then the conversation members joined by commas
		// (members A, B and C give "A, B, C"), then the generic messages string; setFragment
		// repeats this once a fetched object arrives.
		if (getActionBar() != null) {
			if (mUser != null) {
				getActionBar().setTitle(mUser.getName());
			} else if (mConversation != null) {
				String title = "";
				for (int i = 0; i < mConversation.getUsers().size(); i++) {
					if (i > 0) {
						title += ", ";
					}

					title += mConversation.getUsers().get(i).getName();
				}

				getActionBar().setTitle(title);
			} else {
				getActionBar().setTitle(getResources().getString(R.string.messages));
			}
		}

		// Update the character count as the user types in a reply
		final EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		addComment.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Every change re-reads the whole field and shows its length over 200, so 37 typed
			// characters show "37 /" above "200".
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A text view in the bottom right corner shows the number of characters typed
				final TextView txtCharCount = (TextView)findViewById(R.id.activity_private_message_count);
				final EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
				int length = (addComment != null && addComment.getText() != null)?(addComment.getText().toString().length()):0;

				txtCharCount.setText(String.format("%d /\n200", length));
			}
		});

		// A text view in the bottom right corner shows the number of characters typed
		final TextView txtCharCount = (TextView)findViewById(R.id.activity_private_message_count);
		// The counter is also set once here, because the watcher fires only on later changes such
		// as the setText in onStart.
		int length = (addComment != null && addComment.getText() != null)?(addComment.getText().toString().length()):0;

		txtCharCount.setText(String.format("%d /\n200", length));

		Button btnPost = (Button) findViewById(R.id.activity_private_message_btn_post);
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});
	}

	/**
	 * Builds the list fragment for whichever target is known, passing the user if set and
	 * otherwise the conversation. It swaps the fragment into the container under the "fragment"
	 * tag that onCreate looks up after recreation. It also hides the spinner and refreshes the
	 * title, since it runs both from onStart and after a fetch reply fills in the target.
	 */
	private void setFragment() {
		setLoading(false);

		Bundle arguments = new Bundle();

		if (mUser != null) {
			arguments.putParcelable("user", mUser);
		} else if (mConversation != null) {
			arguments.putParcelable("conversation", mConversation);
		}

		FSPrivateMessageListFragment fragment = new FSPrivateMessageListFragment();
		fragment.setArguments(arguments);
		mCurrentFragment = fragment;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.activity_private_message_frag_container, mCurrentFragment, "fragment");
		ft.commit();

		if (getActionBar() != null) {
			if (mUser != null) {
				getActionBar().setTitle(mUser.getName());
			} else if (mConversation != null) {
				String title = "";
				for (int i = 0; i < mConversation.getUsers().size(); i++) {
					if (i > 0) {
						title += ", ";
					}

					title += mConversation.getUsers().get(i).getName();
				}

				getActionBar().setTitle(title);
			} else {
				getActionBar().setTitle(getResources().getString(R.string.messages));
			}
		}
	}

	/**
	 * The helper's request id is stored so dataReceived can recognise the reply; the spinner stays
	 * visible until a reply carrying a user reaches setFragment.
	 */
	private void fetchUser() {
		mUserFetchId = FSWebAPIServiceHelper.getInstance().getUser(this, mUserId, null, true);
		setLoading(true);
	}

	private void fetchConversation() {
		mConversationFetchId = FSWebAPIServiceHelper.getInstance().getConversation(this, mConversationId, false, true);
		setLoading(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		setLoading(false);

		// A known object needs only the fragment. Otherwise the user id is tried before the
		// conversation id, and with neither above zero no fragment is added.
		if (mUser != null || mConversation != null) {
			if (mCurrentFragment == null) {
				setFragment();
			}
		} else {
			if (mUserId > 0) {
				fetchUser();
			} else if (mConversationId > 0) {
				fetchConversation();
			}
		}

		final EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		// Writing the draft back also fires the text watcher, so the character counter matches the
		// restored text.
		addComment.setText(mMessageText);
	}

	/**
	 * A fetch still pending is dropped, so its answer never reaches the stopped screen; onStart
	 * sends it again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		FSWebAPIServiceHelper.getInstance().removeListener(this, mUserFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mConversationFetchId);
		mUserFetchId = null;
		mConversationFetchId = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		final EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		// mMessageText is refreshed only here, and onStart relies on it to put the draft back.
		mMessageText = (addComment != null && addComment.getText() != null)?addComment.getText().toString():"";

		savedInstanceState.putString("message", mMessageText);
		savedInstanceState.putParcelable(USER_PARAM, mUser);
		savedInstanceState.putInt(USER_ID_PARAM, mUserId);
		savedInstanceState.putParcelable(CONVERSATION_PARAM, mConversation);
		savedInstanceState.putInt(CONVERSATION_ID_PARAM, mConversationId);
	}

	/**
	 * Sends the field's text to the target user, or for a conversation to its getNonAuthedUser,
	 * using id 0 if neither is loaded. The request id is not kept, which is why dataReceived
	 * treats any reply matching neither fetch id as this post's reply. The compose box stays
	 * disabled until then.
	 */
	private void postComment() {
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		addComment.clearFocus();

		int userId = 0;

		if (mUser != null) {
			userId = mUser.getId();
		} else if (mConversation != null) {
			userId = mConversation.getNonAuthedUser().getId();
		}

		final String body = (addComment != null && addComment.getText() != null)?addComment.getText().toString():"";
		FSWebAPIServiceHelper.getInstance().postPM(this, userId, body, true);

		setEnableComment(false);
	}

	private void setEnableComment(boolean enabled) {
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		Button btnPost = (Button)findViewById(R.id.activity_private_message_btn_post);

		addComment.setEnabled(enabled);
		btnPost.setEnabled(enabled);
	}

	/**
	 * A layout without the progress bar is tolerated. GONE rather than INVISIBLE means the hidden
	 * bar takes no space.
	 */
	private void setLoading(boolean showLoading) {
		ProgressBar progress = (ProgressBar)findViewById(R.id.activity_private_message_progress_bar);

		if (progress != null) {
			if (showLoading) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Only result code 0 is handled. The fetch ids decide which kind of response this is, and
		// anything else is taken as a posted message.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
			// The id is cleared even when the reply carries no user; in that case no fragment is
			// added and the spinner stays shown.
			if (id.equals(mUserFetchId)) {
				FSResponse_User userResponse = (FSResponse_User)response;
				FSObject_User user = userResponse.getUser();

				if (user != null) {
					mUser = user;
					setFragment();
				}

				mUserFetchId = null;
			} else if (id.equals(mConversationFetchId)) {
				FSResponse_Conversation conversationResponse = (FSResponse_Conversation)response;
				FSObject_Conversation conversation = conversationResponse.getConversation();

				if (conversation != null) {
					mConversation = conversation;
					setFragment();
				}

				mConversationFetchId = null;
			} else {
				// The cast assumes every remaining reply is a post reply. A null message counts as
				// a failed post and takes the error branch below.
				FSResponse_PrivateMessage pmResponse = (FSResponse_PrivateMessage) response;
				FSObject_PrivateMessage pm = pmResponse.getPrivateMessage();

				if (pm != null) {
					CharSequence text = getResources().getString(R.string.message_sent);
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(this, text, duration);
					toast.show();

					mCurrentFragment.privateMessageAdded(pm);

					// Clear the compose box
					final EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
					addComment.setText("");

					setEnableComment(true);
				} else {
					CharSequence text = getResources().getString(R.string.message_sent_error);
					FSResponse_Error error = response.getError();
					// The server's title and description replace the generic text only when the
					// error and both of its parts are present, giving "Title: description"; the
					// long toast leaves room for it.
					if (error != null && error.getTitle() != null && error.getDescription() != null) {
						text = error.getTitle()  + ": " + error.getDescription();
					}
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(this, text, duration);
					toast.show();

					setEnableComment(true);
				}
			}
		} else {
			// Other result codes only unlock the compose box; any pending fetch id stays set and
			// its spinner stays shown.
			setEnableComment(true);
		}
	}

	/**
	 * Holds a strong reference to the activity and only acts on result code 200.
	 */
	private static class ConversationFetchCallback implements FSWebAPIServiceHelper.WebServiceHelperCallback {

		final FSPrivateMessageActivity activity;

		ConversationFetchCallback(FSPrivateMessageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void dataReceived(String id, int resultCode, int responseType,
				FSResponse response) {
			if (resultCode == 200) {
				FSResponse_Conversation conversationResponse = (FSResponse_Conversation)response;
				FSObject_Conversation conversation = conversationResponse.getConversation();

				if (conversation != null) {
					activity.mConversation = conversation;
					activity.setFragment();
				}
			}
		}

	}

	/**
	 * Handles a reply as the post branch of dataReceived does, but it tests the literal 200 and
	 * shows no toast when the message is null.
	 */
	private static class PrivateMessageSentCallback implements FSWebAPIServiceHelper.WebServiceHelperCallback {

		final FSPrivateMessageActivity activity;

		PrivateMessageSentCallback(FSPrivateMessageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void dataReceived(String id, int resultCode, int responseType,
				FSResponse response) {
			if (resultCode == 200) {
				FSResponse_PrivateMessage pmResponse = (FSResponse_PrivateMessage)response;
				FSObject_PrivateMessage pm = pmResponse.getPrivateMessage();

				if (pm != null) {
					CharSequence text = activity.getResources().getString(R.string.message_sent);
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(activity.getActivity(), text, duration);
					toast.show();

					activity.mCurrentFragment.privateMessageAdded(pm);

					// Clear the compose box
					final EditText addComment = (EditText)activity.findViewById(R.id.activity_private_message_edit_message);
					addComment.setText("");
				}
			}

			// Re-enables the compose box whatever the outcome, including result codes other than
			// 200.
			activity.setEnableComment(true);
		}

	}
}
