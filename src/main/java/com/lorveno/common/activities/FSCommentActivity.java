/*
 * Shows the comments on one blert and lets the user add a new one of at most 200 characters. The
 * comment list lives in an FSCommentListFragment. As the user types, a watcher updates the
 * character counter, and while the text ends in an @ with no later space, it shows an
 * FSUserListFragment of matching names drawn from the blert's author and its commenters; picking a
 * name completes the mention. Posting goes through FSWebAPIServiceHelper, with input disabled
 * until dataReceived gets the result. On success it bumps the blert's comment count, stores the
 * blert in FSObjectManager and refreshes the list.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSCommentListFragment;
import com.lorveno.common.fragments.FSPagingInterface;
import com.lorveno.common.fragments.FSUserListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Comment;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSCommentActivity extends FSBaseHomeFragmentActivity implements FSPagingInterface.FSRefreshDelegate, FSWebAPIServiceHelper.WebServiceHelperCallback, FSUserListFragment.FSUserListFragmentInterface {

	/**
	 * The blert and its comments arrive through the intent or saved state; mBlert's author and id
	 * are used for mentions and posting.
	 */
	protected FSObject_Blert mBlert;
	protected ArrayList<FSObject_Comment> mComments;
	/**
	 * Draft text carried across re-creation: it is captured in onSaveInstanceState and written
	 * back into the box by onStart.
	 */
	protected String mCommentText;
	protected FSCommentListFragment mCurrentFragment;
	protected FSUserListFragment mUserListFragment;
	/**
	 * Holds the user list fragment and is visible only while a mention is being typed.
	 */
	protected RelativeLayout mUserShortcutContainer;
	
	private static final String COMMENT_FRAGMENT = "fragmentTag";
	private static final String USER_FRAGMENT = "userTag";

	/**
	 * Writes into and returns the caller's intent; the keys must match those read in onCreate and
	 * onSaveInstanceState.
	 */
	public static Intent createCommentIntent(Intent currentIntent, FSObject_Blert blert, ArrayList<FSObject_Comment> comments) {
			currentIntent.putExtra("blert", blert);
			currentIntent.putExtra("comments", comments);
			
			return currentIntent;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        
        // Keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Reset before the restore below, so a fresh start leaves the box empty when onStart
        // writes this value into it.
        mCommentText = "";
        
        mUserShortcutContainer = (RelativeLayout) findViewById(R.id.activity_comment_user_select_container);
        mUserShortcutContainer.setVisibility(View.INVISIBLE);
        
        // On re-creation both fragments are taken from the fragment manager by tag, so either may
        // be null if it was not present when state was saved.
        if (savedInstanceState!=null) {
        	mBlert = savedInstanceState.getParcelable("blert");
        	mComments = savedInstanceState.getParcelableArrayList("comments");
        	mCommentText = savedInstanceState.getString("comment");
            mCurrentFragment = (FSCommentListFragment) getSupportFragmentManager().findFragmentByTag(COMMENT_FRAGMENT);
            mUserListFragment = (FSUserListFragment) getSupportFragmentManager().findFragmentByTag(USER_FRAGMENT);
        }
        else {
            Intent intent = getIntent();
            // Without extras no list fragment is added and mCurrentFragment stays null.
            if (intent.getExtras()!=null) {
            	mBlert = intent.getExtras().getParcelable("blert");
            	mComments = intent.getExtras().getParcelableArrayList("comments");
            	
            	Bundle params = new Bundle();
            	params.putParcelable("blert", mBlert);
            	params.putParcelableArrayList("comments", mComments);

            	FSCommentListFragment commentFragment = new FSCommentListFragment();
            	commentFragment.setArguments(params);
            	// The activity is the refresh delegate, so a refresh requested by the list comes
            	// back through FSPaging_requestedRefresh.
            	commentFragment.setRefreshDelegate(this);
            	mCurrentFragment = commentFragment;
            	
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.activity_comment_frag_container,
                		commentFragment, COMMENT_FRAGMENT);
                ft.commit();
            }
        }   
        
        EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
        addComment.addTextChangedListener(
        new TextWatcher(){
	    // Trims text past 200 characters. The delete itself fires the watcher again, and that
	    // nested pass sees length 200 and stops; for example, pasting up to 230 characters deletes
	    // indexes 200 to 229.
	    public void afterTextChanged(Editable s) {
	        	if (s.length() > 200)
	    	        s.delete(200, s.length());
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        // Runs before afterTextChanged, so a paste past the limit briefly shows the longer
	        // count until the trimming delete fires this again with 200. Each change also
	        // refreshes the mention list.
	        public void onTextChanged(CharSequence s, int start, int before, int count){
	        	TextView charCount = (TextView) findViewById(R.id.activity_comment_count);
	            EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
	        	String comment = "";
	        	if (addComment != null && addComment.getText() != null) comment = addComment.getText().toString();
	        	// The counter shows the length over the limit on two lines, for example "57 /"
	        	// above "200".
	        	charCount.setText(String.format("%d /\n200", comment.length()));
	        	
	        	showMatchingUsers(comment);
	        }
        });
        
        // Show the initial character count
        TextView charCount = (TextView) findViewById(R.id.activity_comment_count);
        // The watcher fires only on changes, so the counter is set once here for whatever text the
        // box starts with.
        EditText addComment2 = (EditText) findViewById(R.id.activity_comment_edit_message);
    	String comment = "";
    	if (addComment2 != null && addComment2.getText() != null) comment = addComment2.getText().toString();

    	charCount.setText(String.format("%d /\n200", comment.length()));

    	// The post button sends the current text, and postComment then disables it until a
    	// response arrives.
    	Button btnPost = (Button) findViewById(R.id.activity_comment_btn_post);
    	btnPost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	postComment();
            }
          });
    }
    
    private void showMatchingUsers(String comment) {
    	// Search for the last @ character with no space after it and
    	// list the users whose name contains the text that follows it
    	int indexLastAmper = comment.lastIndexOf("@"); 
    	// Example: for "hi @jo" the last @ is at 3 and the last space at 2, so the list shows
    	// names containing "jo". For "hi @jo x" the space at 6 comes later, so the list is
    	// removed. With no @ the index is -1, which never passes the test.
    	int indexLastSpace = comment.lastIndexOf(" ");
    	
    	if (indexLastAmper > indexLastSpace &&
    		indexLastAmper < comment.length() &&
    		indexLastAmper >= 0) {
        	
    		// The user list fragment is added once and then reused as the mention text changes; it
    		// is only added when a comment list exists to draw names from.
    		if (mUserListFragment == null && mCurrentFragment != null) {
            	mUserListFragment = new FSUserListFragment();
               FragmentManager fm = getSupportFragmentManager();
               FragmentTransaction ft = fm.beginTransaction();
               ft.replace(R.id.activity_comment_user_select_container,
            		   mUserListFragment, USER_FRAGMENT);
               ft.commit();
    		}
    		
    		// An @ as the last character gives an empty search string, which every name contains,
    		// so all candidates are listed.
    		String nameSubStr = comment.substring(indexLastAmper + 1);
    		ArrayList<FSObject_User> users = new ArrayList<FSObject_User>();
    		
    		// Matching is a case-insensitive substring search. The blert's author is checked
    		// first, then each commenter in list order; contains relies on the user class's equals
    		// to skip repeats.
    		if (mBlert.getUser().getName().toLowerCase().contains(nameSubStr.toLowerCase())) {
        		users.add(mBlert.getUser());
    		}
    		
    		// Names come from the fragment's current comments rather than from the mComments
    		// passed at launch.
    		for (int i=0; i<mCurrentFragment.getComments().size(); i++) {
    			FSObject_User user = mCurrentFragment.getComments().get(i).getUser();
    			if (!(users.contains(user))) {
    				if (user.getName().toLowerCase().contains(nameSubStr.toLowerCase())) {
    	        		users.add(user);
    				}
    			}
    		}
    		
    		mUserListFragment.setUsers(users);
    		
    		mUserShortcutContainer.setVisibility(View.VISIBLE);
    	}
    	else {
    		// Nulling the field after removal makes the next mention build a fresh list fragment.
    		if (mUserListFragment != null) {
	            FragmentManager fm = getSupportFragmentManager();
	            FragmentTransaction ft = fm.beginTransaction();
	            ft.remove(mUserListFragment);
	            ft.commit();
	            mUserListFragment = null;
    		}
    		
    		mUserShortcutContainer.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Writing the saved draft back here fires the watcher, so the counter and the mention list
        // follow the restored text.
        EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
        addComment.setText(mCommentText);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putParcelable("blert", mBlert);
      savedInstanceState.putParcelableArrayList("comments", mComments);
      EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
      // The draft is read from the box at save time, so mCommentText holds the latest text only
      // after this runs.
      mCommentText = "";
      if (addComment != null && addComment.getText() !=null)
    	  mCommentText = addComment.getText().toString();
      savedInstanceState.putString("comment", mCommentText);
    }
    
    private void postComment() {
        EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
    	
    	// Get text and post comment
        addComment.clearFocus();
        String text = "";
        if (addComment != null && addComment.getText() !=null)
        	text = addComment.getText().toString();
    	
    	// The activity is passed as the callback, so the outcome arrives in dataReceived; the text
    	// is sent as typed, even when it is empty.
    	FSWebAPIServiceHelper.getInstance().postComment(this, text, mBlert.getId(), true);
    	
    	// The box and button stay disabled until dataReceived re-enables them, so a second post
    	// cannot start while one is pending.
    	setEnableComment(false);
    }
    
    private void setEnableComment(boolean isEnabled) {
        EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
        Button btnPost = (Button) findViewById(R.id.activity_comment_btn_post);
        
        addComment.setEnabled(isEnabled);
        btnPost.setEnabled(isEnabled);
    }

	@Override
	public void FSPaging_requestedRefresh(Fragment caller) {
		// Forwards the list's refresh request back to that same fragment.
		if (mCurrentFragment != null) {
			mCurrentFragment.refreshPressed();
		}	
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// This cast assumes every response delivered to this activity is a comment response.
		FSResponse_Comment commentResponse = (FSResponse_Comment) response;
		// A non-success result code shows nothing and only re-enables input at the end. A success
		// code with no comment in the body is treated as a failed post.
		if (resultCode==FPSWebAPIIntentService.HTTP_SUCCESS) {
			FSObject_Comment comment = commentResponse.getComment();
			// Refresh comment list
			if (comment != null) {
				CharSequence text = getResources().getString(R.string.comment_posted);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();

				// Keeps the cached blert in step: for example, a count of 4 becomes 5, and the
				// update time becomes now before the blert goes to FSObjectManager.
				mBlert.setCommentCount(mBlert.getCommentCount() + 1);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				
		    	mCurrentFragment.refreshPressed();
		    	
		    	((EditText) findViewById(R.id.activity_comment_edit_message)).setText("");
			}
			else {
				CharSequence text = getResources().getString(R.string.comment_post_error);
				FSResponse_Error error = response.getError();
				// The server's title and description replace the generic message only when both
				// are present, shown as "title: description".
				if (error != null &&
					error.getTitle() != null &&
					error.getDescription() != null) {
					text = error.getTitle() + ": " + error.getDescription();
				}
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			}
		}
		// Runs for every result, success or not, so input is enabled again after any response.
		setEnableComment(true);
	}

	@Override
	public void FSUserListFragment_userDidSelectUser(FSObject_User user) {
		EditText addComment = (EditText) findViewById(R.id.activity_comment_edit_message);
		
    	String comment = "";
    	if (addComment != null && addComment.getText() != null) comment = addComment.getText().toString();

    	// Replaces everything after the last @ with the chosen name and a space. Example: "hi @jo"
    	// with a user named Joan gives "hi @" plus "Joan ", that is "hi @Joan ".
    	String result = comment.substring(0, comment.lastIndexOf("@") + 1);
    	result = result + user.getName() + " ";
    	
    	if (addComment != null) {
    		// setText fires the watcher, and because the trailing space now comes after the @,
    		// showMatchingUsers takes its removal path; setSelection then moves the cursor past
    		// the inserted name.
    		addComment.setText(result);
    		addComment.setSelection(result.length());
    	}
		if (mUserListFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mUserListFragment);
            ft.commit();
            mUserListFragment = null;
		}
		
		mUserShortcutContainer.setVisibility(View.INVISIBLE);
	}
}
