package com.lorveno.common.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_PrivateMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps, in memory, the newest copy of each blert seen (by its updated-at date) and the IDs of
 * the blerts and private messages deleted in this run, so every screen shows the same state.
 * A blert is kept as the server answered it for the user signed in (cred state, exact point), so
 * the copies are dropped when the signed-in user changes.
 */
public class FSObjectManager {

	private static FSObjectManager mInstance = null;

	private HashMap<Integer, FSObject_Blert> mBlerts = new HashMap<Integer, FSObject_Blert>();
	private HashSet<Integer> mDeletedBlerts = new HashSet<Integer>();
	private HashSet<Integer> mDeletedPrivateMessages = new HashSet<Integer>();
	private int mUserId;

	public static FSObjectManager getInstance() {
		return mInstance;
	}

	public static void setInstance(FSObjectManager instance) {
		mInstance = instance;
	}

	public FSObjectManager(Context context) {
		mUserId = FSAuthController.getInstance().getUserId();
		FSAuthController.getInstance().addListener(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (FSAuthController.getInstance().getUserId() != mUserId) {
					mUserId = FSAuthController.getInstance().getUserId();
					mBlerts.clear();
				}
			}
		});
	}

	/** Keeps the blert if it is at least as new as the stored copy; returns the newest copy. */
	public FSObject_Blert updateBlert(FSObject_Blert blert) {
		FSObject_Blert stored = mBlerts.get(blert.getId());
		if (stored == null || stored.getUpdatedAt() == null
				|| (blert.getUpdatedAt() != null && !blert.getUpdatedAt().before(stored.getUpdatedAt()))) {
			mBlerts.put(blert.getId(), blert);
			return blert;
		}
		return stored;
	}

	/** A new list of the newest copies, without null entries and deleted blerts. */
	public ArrayList<FSObject_Blert> updateBlertsAll(ArrayList<FSObject_Blert> blerts) {
		ArrayList<FSObject_Blert> result = new ArrayList<FSObject_Blert>();
		if (blerts != null) {
			for (FSObject_Blert blert : blerts) {
				if (blert != null && !mDeletedBlerts.contains(blert.getId())) {
					result.add(updateBlert(blert));
				}
			}
		}
		return result;
	}

	public void deleteBlert(int blertId) {
		mDeletedBlerts.add(blertId);
		mBlerts.remove(blertId);
	}

	public void deletePrivateMessage(int privateMessageId) {
		mDeletedPrivateMessages.add(privateMessageId);
	}

	/** A new list without null entries and the comments of deleted blerts. */
	public ArrayList<FSObject_Comment> filterDeletedComments(ArrayList<FSObject_Comment> comments) {
		ArrayList<FSObject_Comment> result = new ArrayList<FSObject_Comment>();
		if (comments != null) {
			for (FSObject_Comment comment : comments) {
				if (comment != null && !mDeletedBlerts.contains(comment.getCommentableId())) {
					result.add(comment);
				}
			}
		}
		return result;
	}

	/** A new list without null entries and deleted messages. */
	public ArrayList<FSObject_PrivateMessage> filterDeletedPrivateMessages(ArrayList<FSObject_PrivateMessage> messages) {
		ArrayList<FSObject_PrivateMessage> result = new ArrayList<FSObject_PrivateMessage>();
		if (messages != null) {
			for (FSObject_PrivateMessage message : messages) {
				if (message != null && !mDeletedPrivateMessages.contains(message.getId())) {
					result.add(message);
				}
			}
		}
		return result;
	}
}
