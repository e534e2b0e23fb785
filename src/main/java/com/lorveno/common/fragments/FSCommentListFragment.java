package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.views.FSCommentViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * All comments of a blert, oldest at the top and newest at the bottom. The server sends the newest
 * first, so each page is inserted above the rows already shown. The comments handed in as an
 * argument are shown until the first page arrives and replaces them.
 */
public class FSCommentListFragment extends FSPagingListFragment implements FSCommentViewCell.FSCommentViewCellInterface {


	protected static final int mPageSize = 20;

	public static final String BLERT_PARAM = "blert";
	public static final String COMMENTS_PARAM = "comments";


	protected ArrayList<FSObject_Comment> mComments;

	private FSObject_Blert mBlert;
	private CommentArrayAdapter mAdapter;
	private int mLastIndex = 0;

	private String mCommentDeleteFetchId = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			Bundle arguments = getArguments();
			mBlert = arguments.getParcelable(BLERT_PARAM);
			ArrayList<FSObject_Comment> comments = arguments.getParcelableArrayList(COMMENTS_PARAM);
			mComments = (comments != null) ? new ArrayList<FSObject_Comment>(comments) : new ArrayList<FSObject_Comment>();

			// Loading like a refresh keeps the handed-in rows until page 1 replaces them.
			if(!mComments.isEmpty()) {
				mWasRefresh = true;
				mLastIndex = mComments.size();
			}
		}
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if(savedInstanceState != null) {
			mComments = savedInstanceState.getParcelableArrayList("comments");
			mBlert = savedInstanceState.getParcelable("blert");
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		mLastIndex = getListView().getFirstVisiblePosition();

		savedInstanceState.putParcelableArrayList("comments", mComments);
		savedInstanceState.putParcelable("blert", mBlert);
		savedInstanceState.putInt("list_index", mLastIndex);
	}


	@Override
	public void onStart() {
		super.onStart();

		if(mComments == null) {
			mComments = new ArrayList<FSObject_Comment>();
		}

		// The adapter is backed by mComments, so adapter changes are what getComments returns.
		mAdapter = new CommentArrayAdapter(mComments);
		setListAdapter(mAdapter);

		getListView().setSelection(mLastIndex);

		setLoading(mIsFetching);
	}


	@Override
	public void onStop() {
		super.onStop();

		mLastIndex = getListView().getFirstVisiblePosition();
	}


	public ArrayList<FSObject_Comment> getComments() {
		return mComments;
	}


	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getCommentSearch(
									this,
									mBlert.getId(),
									mPageNumber,
									mPageSize,
									mShouldUseCache,
									true);
	}


	@Override
	protected int parseResponse(FSResponse response) {
		ArrayList<FSObject_Comment> comments = ((FSResponse_CommentArray)response).getComments();
		// An error answer (e.g. the blert was deleted) comes with result code 0 and no list.
		if(comments == null) {
			return 0;
		}

		int curCount = mAdapter.getCount();
		for(FSObject_Comment comment : comments) {
			// Newest first from the server, so each one goes above the previous.
			mAdapter.insert(comment, 0);
		}

		if(curCount == 0) {
			// The first page: show the newest comment at the bottom.
			getListView().setSelection(mAdapter.getCount());
		} else {
			// An older page: keep the row that was at the top in view.
			getListView().setSelection(comments.size());
		}

		return comments.size();
	}


	@Override
	protected void clearItems() {
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}


	public class CommentArrayAdapter extends ArrayAdapter<FSObject_Comment> {

		public CommentArrayAdapter(ArrayList<FSObject_Comment> comments) {
			super(getActivity(), 0, comments);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.comment_cell, null);
			}

			FSCommentViewCell cell = (FSCommentViewCell)convertView;
			cell.setComment(getItem(position), getActivity(), FSCommentListFragment.this);
			cell.setIsDeleteable(true);

			// Older comments sit at the top, so the next page loads when one of the first four
			// rows is drawn. The call does nothing while a fetch runs.
			if(position < 4) {
				getNextPageOfItems();
			}

			return convertView;
		}
	}


	private void showUserProfile(Intent intent) {
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}


	// FSCommentViewCellInterface

	@Override
	public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment) {
		showUserProfile(FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), comment.getUser()));
	}


	@Override
	public void FSCommentViewCell_userDidSelectUsername(String username) {
		// A commenter or the blert's author with that name is opened as loaded; any other name
		// is looked up by the profile screen.
		FSObject_User selectedUser = null;
		for(int i = 0; selectedUser == null && i < mComments.size(); ++i) {
			if(username.equals(mComments.get(i).getUser().getName())) {
				selectedUser = mComments.get(i).getUser();
			}
		}
		if(selectedUser == null && username.equals(mBlert.getUser().getName())) {
			selectedUser = mBlert.getUser();
		}

		if(selectedUser != null) {
			showUserProfile(FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), selectedUser));
		} else {
			showUserProfile(FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), username));
		}
	}


	@Override
	public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment) {
		mCommentDeleteFetchId = FSWebAPIServiceHelper.getInstance().deleteComment(this, comment.getId(), true);
	}


	@Override
	public void dataReceived(String requestId, int resultCode, int responseType, FSResponse response) {
		if(requestId.equals(mCommentDeleteFetchId)) {
			// Reloading drops the row; the detail screen reads the new count when shown again.
			if(resultCode == FPSWebAPIIntentService.HTTP_SUCCESS && response.getError() == null) {
				refreshPressed();
			}
			mCommentDeleteFetchId = null;
		} else {
			super.dataReceived(requestId, resultCode, responseType, response);
		}
	}
}
