/*
 * Shows one blert at a time from a list held with a current index, or fetches it from the web API
 * when only a token was given. From the options menu the user can share the current blert by
 * clipboard, SMS, email or tweet, or flag, edit or delete it. Callers build the launching intent
 * with the static create helpers, whose extras onCreate reads unless a saved bundle is present.
 * Each shown blert gets a new FSBlertDetailFragment in frag_container. Web calls return a request
 * id that is kept in a field, and dataReceived matches answers against those ids.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSBlertDetailFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Email;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_Email;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FSBlertDetailActivity extends FSHSwipeFragmentActivity  implements FSWebAPIServiceHelper.WebServiceHelperCallback  {

  /**
   * Used both as the intent extra key and as the argument key handed to FSBlertDetailFragment.
   */
  private static final String BLERT_PARAM = "blert";
  private static final String BLERTS_PARAM = "blerts";
  private static final String BLERTS_PTR_PARAM = "blerts_ptr";
  private static final String BLERT_TOKEN_PARAM = "blert_token";

  /**
   * Blerts the user can page through, with mBlertPtr indexing the one shown; mBlerts stays null
   * when only a token was supplied and no fetch has answered yet.
   */
  protected ArrayList<FSObject_Blert> mBlerts;
  protected int mBlertPtr;
  protected String mBlertToken;
  /**
   * Request ids of pending web calls, null when none is pending; dataReceived uses them to tell
   * answers apart.
   */
  protected String mShareEmailId = null;
  protected String mDeleteBlertId = null;
  /**
   * Slot that was current when the delete was sent, so the answer removes the right entry even if
   * the user has paged since.
   */
  protected int mDeleteBlertPtr;
  protected String mFetchBlertId = null;


  /**
   * Each helper adds its extras to the given intent and returns that same intent, so calls can be
   * chained.
   */
  public static Intent createBlertIntent(Intent i, FSObject_Blert blert) {
    i.putExtra(BLERT_PARAM, blert);
    return (i);
  }

  public static Intent createBlertTokenIntent(Intent i, String token) {
    i.putExtra(BLERT_TOKEN_PARAM, token);
    return (i);
  }

  /**
   * blertsPtr should be a valid index into blerts, because currentBlert reads that slot without a
   * bounds check.
   */
  public static Intent createBlertsIntent(Intent i, ArrayList<FSObject_Blert> blerts, int blertsPtr) {
    i.putExtra(BLERTS_PARAM, blerts);
    i.putExtra(BLERTS_PTR_PARAM, blertsPtr);
    return (i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_progress);

    ActionBar actionBar = getActionBar();
    if(actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
    }

    // The saved bundle takes priority over the intent; the index is stored under the literal
    // "blert_ptr", which only this method and onSaveInstanceState use.
    if (savedInstanceState != null) {
      mBlerts = savedInstanceState.getParcelableArrayList(BLERTS_PARAM);
      mBlertPtr = savedInstanceState.getInt("blert_ptr");
      mBlertToken = savedInstanceState.getString(BLERT_TOKEN_PARAM);

    } else {
      // With no extras, mBlerts stays null and mBlertPtr keeps its default of 0, so nothing is
      // shown.
      FSObject_Blert blert = null;
      Intent intent = getIntent();
      if (intent.getExtras() != null) {
        blert = intent.getExtras().getParcelable(BLERT_PARAM);
        mBlertToken = intent.getExtras().getString(BLERT_TOKEN_PARAM);
        mBlerts = intent.getExtras().getParcelableArrayList(BLERTS_PARAM);
        mBlertPtr = intent.getExtras().getInt(BLERTS_PTR_PARAM);
      }

      // A single blert extra wins over a list: the list is replaced by a one-element list and the
      // index reset to 0.
      if (blert != null) {
        mBlerts = new ArrayList<FSObject_Blert>();
        mBlerts.add(blert);
        mBlertPtr = 0;
      }
    }

    setLoading(false);

    // A fetch is sent only when no blert is available but a token is; its answer arrives in
    // dataReceived under mFetchBlertId.
    if (currentBlert() == null && mBlertToken != null) {
      mFetchBlertId = FSWebAPIServiceHelper.getInstance().getBlertFromToken(this, mBlertToken, false, true);
      setLoading(true);
    } else {
      initializeDetailView(currentBlert(), false, false);
    }
  }

  /**
   * blert is only checked for null; the fragment is actually given currentBlert(), so the caller
   * must already have moved mBlertPtr onto the blert it passes, as previousBlert and nextBlert do.
   */
  private void initializeDetailView(FSObject_Blert blert, boolean animated, boolean previous) {
    if (blert != null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Bundle arguments = new Bundle();
      arguments.putParcelable(BLERT_PARAM, currentBlert());

      FSBlertDetailFragment blertFragment=  new FSBlertDetailFragment();
      blertFragment.setArguments(arguments);
      // Moving forward slides the new fragment in from the right, moving back from the left; an
      // unanimated call shows it without a transition.
      if (animated) {
        if (!previous) {
          ft.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        } else {
          ft.setCustomAnimations(R.anim.anim_enter_from_left, R.anim.anim_leave_to_right);
        }
      }
      ft.replace(R.id.frag_container, blertFragment,"fragment");
      ft.commit();
      // Rebuilds the menu so the flag, edit and delete items follow the newly shown blert's
      // permissions.
      invalidateOptionsMenu();
    }
  }

  /**
   * Looks the bar up on each call and does nothing if the current layout lacks it.
   */
  public void setLoading(boolean loading) {
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
    if(progressBar != null) {
      if (loading) {
        progressBar.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout.
        progressBar.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.share_menu, menu);

    // Don't show the option to share via SMS if we don't have SMS
    if(getPackageManager() == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      MenuItem menuItem = menu.findItem(R.id.share_via_text);
      if(menuItem != null) {
        menuItem.setVisible(false);
      }
    }

    FSObject_Blert blert = currentBlert();
    // Don't show the flag item unless we can flag
    if(blert == null || !blert.canAuthedUserFlag()) {
      MenuItem menuItem = menu.findItem(R.id.share_flag_blert);
      if(menuItem != null) {
        menuItem.setVisible(false);
      }
    }

    // Don't show the edit item unless we can edit
    if(blert == null || !blert.canAuthedUserEdit()) {
      MenuItem menuItem = menu.findItem(R.id.share_edit_blert);
      if(menuItem != null) {
        menuItem.setVisible(false);
      }
    }

    // Don't show the delete item unless we can delete
    if(blert == null || !blert.canAuthedUserDelete()) {
      MenuItem menuItem = menu.findItem(R.id.share_delete_blert);
      if(menuItem != null) {
        menuItem.setVisible(false);
      }
    }

    // All items start from share_menu; the checks above only hide items, so a missing blert leaves
    // just the plain share actions visible.
    return true;
  }

  private Activity getActivity(){
    return this;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case android.R.id.home:
        // CLEAR_TOP returns to an existing FSMainActivity in the task instead of stacking another
        // one on top.
        Intent i = new Intent(this, FSMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        handled = true;
        break;

      default:
        // If we are not authenticated, then prompt user to sign in
        if(!FSAuthController.getInstance().promptIfNotAuthenticated(this)) {
          handled = true;
          break;
        }

        final FSObject_Blert blert = currentBlert();
        if(blert == null) {
          handled = true;
          break;
        }

        // The public link is the API base URL plus "/blerts/" plus the blert's token; every share
        // action below uses it.
        final String url = FSWebAPIServiceHelper.getInstance().getBaseURL() + "/blerts/" + blert.getToken();
        final int itemId = item.getItemId();
        if (itemId == R.id.copy_share_url) {
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("text/plain", url);
          clipboard.setPrimaryClip(clip);
          Toast.makeText(this, "The blert URL has been copied to the clipboard.", Toast.LENGTH_SHORT).show();
          handled = true;
        } else if (itemId == R.id.share_via_text) {
          String message = String.format(getResources().getString(R.string.share_via_text_caption), url);
          Intent sendIntent = new Intent(Intent.ACTION_VIEW);
          sendIntent.putExtra("sms_body", message);
          // The SMS body travels in the "sms_body" extra, and the MMS/SMS MIME type selects the
          // messaging app.
          sendIntent.setType("vnd.android-dir/mms-sms");
          startActivity(sendIntent);
          handled = true;
        } else if (itemId == R.id.share_email) {
          // Only the request is sent here; the mail app opens later in dataReceived, once the
          // email text has arrived.
          mShareEmailId = FSWebAPIServiceHelper.getInstance().getShareEmailForBlert(this, blert.getId(), true, true);
          Toast toast = Toast.makeText(this, getResources().getString(R.string.loading_email), Toast.LENGTH_SHORT);
          toast.show();
          handled = true;
        } else if (itemId == R.id.share_tweet) {
          // Builds an optional prefix: species "Trout" and waterbody "Lake" give "Trout - Lake ",
          // only waterbody gives "Lake ", neither gives "".
          String infoString = "";
          if (blert.getSpecie() != null) {
            infoString += blert.getSpecie().getName();
            if (blert.getWaterbody() != null) {
              infoString += " - ";
            }
          }
          if (blert.getWaterbody() != null) {
            infoString += blert.getWaterbody().getName();
          }
          if (infoString.length() > 0) {
            infoString += " ";
          }
          String twitterMessage = String.format(getResources().getString(R.string.share_via_twitter_caption), infoString, url);
          String twitterMessageUrl = null;
          // The whole caption is URL-encoded as UTF-8 to fit into the text query parameter; if
          // encoding throws, the URL stays null and the error toast below is shown instead.
          try {
            twitterMessageUrl = String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", java.net.URLEncoder.encode(twitterMessage, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          if (twitterMessageUrl != null) {
            Intent tweetIntent = new Intent(Intent.ACTION_VIEW);
            tweetIntent.setData(Uri.parse(twitterMessageUrl));
            startActivity(tweetIntent);
          } else {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.twitter_error), Toast.LENGTH_SHORT);
            toast.show();
          }
          handled = true;
        } else if (itemId == R.id.share_flag_blert) {
          AlertDialog.Builder alert = new AlertDialog.Builder(this);
          alert.setMessage(getResources().getString(R.string.flag_this_blert));
          alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                // currentBlert() is read again when OK is pressed rather than taken from the
                // captured blert. No callback is passed, so the success toast is shown without
                // waiting for the server's answer.
                FSWebAPIServiceHelper.getInstance().flagBlert(currentBlert().getId());

                // getActivity() returns this activity, because inside the listener `this` is the
                // anonymous listener.
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.blert_flagged_successfully), Toast.LENGTH_SHORT);
                toast.show();
              }

            }
          });
          alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }


          });
          alert.show();
          handled = true;
        } else if (itemId == R.id.share_edit_blert) {
          // The edit screen receives the blert through its own argument helper and opens with the
          // same right-to-left slide that forward paging uses.
          Intent editIntent = FSBlertCreateEdit2_3Activity.createArgumentsEdit(new Intent(getActivity(), FSBlertCreateEdit2_3Activity.class), blert);
          startActivity(editIntent);
          overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
          handled = true;
        } else if (itemId == R.id.share_delete_blert) {
          AlertDialog.Builder alert = new AlertDialog.Builder(this);
          alert.setMessage(getResources().getString(R.string.delete_this_blert));
          // The delete request is sent only after the user confirms with OK; Cancel just closes
          // the dialog.
          alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              deleteBlert();
            }
          });
          alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }


          });
          alert.show();
          handled = true;
        } else {
          handled = false;
        }
        break;
    }

    return handled;
  }


  /**
   * Sends the delete request for the current blert; list and index are updated only when
   * dataReceived gets a success answer.
   */
  private void deleteBlert() {
    mDeleteBlertPtr = mBlertPtr;
    mDeleteBlertId = FSWebAPIServiceHelper.getInstance().deleteBlert(this, currentBlert().getId(), false);
    Toast toast = Toast.makeText(this, getResources().getString(R.string.deleting_blert), Toast.LENGTH_SHORT);
    toast.show();
  }

  @Override
  public void onStart() {
    super.onStart();
    // A fetch dropped in onStop is sent again, and a pending delete is listened for again.
    if (mFetchBlertId == null && currentBlert() == null && mBlertToken != null) {
      mFetchBlertId = FSWebAPIServiceHelper.getInstance().getBlertFromToken(this, mBlertToken, false, true);
      setLoading(true);
    }
    // The id may be null when no delete is pending, and the helper is given that value unchanged.
    FSWebAPIServiceHelper.getInstance().addListener(this, mDeleteBlertId);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Listeners for pending share-email, fetch and delete requests are dropped, and the share and
    // fetch ids cleared, so no response reaches this activity after it stops.
    FSWebAPIServiceHelper.getInstance().removeListener(this, mDeleteBlertId);
    if(mShareEmailId != null) {
      FSWebAPIServiceHelper.getInstance().removeListener(this, mShareEmailId);
    }
    mShareEmailId = null;

    if(mFetchBlertId != null) {
      FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchBlertId);
    }
    mFetchBlertId = null;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putParcelableArrayList(BLERTS_PARAM, mBlerts);
    // mBlerts and mBlertPtr are saved so a recreated activity does not need to fetch again;
    // pending request ids are not saved.
    savedInstanceState.putInt("blert_ptr", mBlertPtr);
    savedInstanceState.putString(BLERT_TOKEN_PARAM, mBlertToken);
  }



  @Override
  public void dataReceived(String id, int status, int type, FSResponse response) {
    // Only successful answers are acted on; any other status still hides the progress bar and
    // clears the share id below.
    if (status == FPSWebAPIIntentService.HTTP_SUCCESS) {
      // Ids are compared with equals on the incoming id, so the helper must never pass a null id.
      if(id.equals(mShareEmailId)) {
        FSResponse_Email emailResponse = (FSResponse_Email)response;
        FSObject_Email email = emailResponse.getEmail();
        if(email != null) {
          Intent intent = new Intent (Intent.ACTION_SENDTO);
          intent.setType ("text/html");
          intent.putExtra (Intent.EXTRA_SUBJECT, email.getSubject());
          intent.putExtra (Intent.EXTRA_TEXT, Html.fromHtml(email.getBody()));
          intent.setData(Uri.parse("mailto:"));
          startActivity(intent);
        }
        mShareEmailId = null;
      } else if (id.equals(mDeleteBlertId)) {
        // The slot kept at the delete is used: the user may have swiped to another blert since.
        FSObjectManager.getInstance().deleteBlert(mBlerts.get(mDeleteBlertPtr).getId());

        // Deleting the only blert leaves nothing to show, so the screen closes.
        if (mBlerts.size() == 1) {
          finish();

        } else {
          //
          // Remove deleted blert from list
          //
          mBlerts.remove(mDeleteBlertPtr);
          // When the deleted slot came after the shown one, nothing needs to change.
          if (mDeleteBlertPtr < mBlertPtr) {
            // The shown blert stays shown, one slot down
            mBlertPtr--;
          } else if (mDeleteBlertPtr == mBlertPtr) {
            // if the last blert in list was deleted, move to the previous
            if (mBlertPtr > mBlerts.size() -1) {
              // For example, with 3 blerts showing slot 2, deleting slot 2 leaves size 2; since 2
              // > 1, previousBlert moves to slot 1 and slides it in from the left.
              initializeDetailView(previousBlert(), true, true);
            } else {
              // Otherwise the next blert has moved into the deleted slot, so the same index now
              // shows it.
              initializeDetailView(currentBlert(), true, false);
            }
          }
        }
        mDeleteBlertId = null;
      } else if (id.equals(mFetchBlertId)) {
        FSResponse_Blert blertResponse = (FSResponse_Blert)response;
        FSObject_Blert blert = blertResponse.getBlert();
        // An error answer (e.g. a deleted blert) holds none: nothing is shown.
        if (blert != null) {
          mBlerts = new ArrayList<FSObject_Blert>();
          mBlerts.add(blert);
        }
        // Without a blert in the answer, mBlerts keeps its earlier value, which is null on the
        // token-only path, so initializeDetailView receives null and shows nothing.
        mBlertPtr = 0;
        initializeDetailView(currentBlert(), false, false);
        mFetchBlertId = null;
      }
    }
    // Hidden for every answer, including failures, so the spinner from a token fetch never stays
    // visible.
    setLoading(false);
    mShareEmailId = null;
  }

  /**
   * Returns the object that FSObjectManager.updateBlert gives back for the stored entry, not the
   * entry itself; null when there is no list.
   */
  private FSObject_Blert currentBlert() {
    FSObject_Blert result = null;
    if (mBlertPtr >= 0 && mBlerts != null) {
      result = FSObjectManager.getInstance().updateBlert(mBlerts.get(mBlertPtr));
    }

    return (result);
  }

  /**
   * Moves the index back one slot and returns that blert; at slot 0 it returns null and leaves the
   * index unchanged.
   */
  private FSObject_Blert previousBlert() {
    FSObject_Blert result = null;
    if (mBlertPtr > 0 && mBlerts != null) {
      result = FSObjectManager.getInstance().updateBlert(mBlerts.get(--mBlertPtr));
    }

    return (result);
  }


  /**
   * Moves the index forward one slot; at the last slot it returns null and leaves the index
   * unchanged.
   */
  private FSObject_Blert nextBlert() {
    FSObject_Blert result = null;
    if (mBlerts != null && mBlertPtr < mBlerts.size() - 1) {
      result = FSObjectManager.getInstance().updateBlert(mBlerts.get(++mBlertPtr));
    }

    return (result);
  }

  @Override
  protected void previous() {
    initializeDetailView(previousBlert(), true, true);
  }

  @Override
  protected void next() {
    initializeDetailView(nextBlert(), true, false);
  }
}
