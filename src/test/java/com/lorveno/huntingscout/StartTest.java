/*
 * Checks what starting the app through AppTest leaves behind: the controller, helper and cache
 * singletons exist, and the channel list holds question_forum. The second test registers a user
 * and posts two photo blerts with AppTest helpers. It then opens the main activity and lets
 * pending services run. Finally it prints and checks the action bar's channel position, the five
 * tab labels and the feed fragment's blerts.
 */
package com.lorveno.huntingscout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSChannelController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.web.FSCache;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;

import org.junit.Test;

/** The app's start: HSApplication's singletons, the channels, and the main screen with its feed. */
public class StartTest extends AppTest {

	@Test
	public void appStartSetsEverySingletonAndLoadsTheChannels() {
		assertNotNull(FSAuthController.getInstance());
		assertNotNull(FSMessageController.getInstance());
		assertNotNull(FSCredHelper.getInstance());
		assertNotNull(FSObjectManager.getInstance());
		assertNotNull(FSPictureAPIHelper.getInstance());
		assertNotNull(FSCache.getWebCacheInstance());
		assertNotNull(FSCache.getPictureCacheInstance());
		// Joins every channel token with spaces, so a failed assertion shows the whole list of
		// tokens that did load.
		StringBuilder names = new StringBuilder();
		for (FSObject_Channel channel : FSChannelController.getInstance().getChannels()) {
			names.append(channel.getToken()).append(' ');
		}
		assertTrue(names.toString(), names.toString().contains("question_forum"));
	}

	/** Also the README's start command: it prints what the main screen shows. */
	@Test
	public void mainScreenShowsFiveTabsAndTheFeed() throws Exception {
		String token = register("hunter1");
		postPhotoBlert(token, "Big buck at dawn");
		postPhotoBlert(token, "Ducks on the north pond");

		FSMainActivity main = open(FSMainActivity.class, new Intent());
		// Lets pending services run before anything is read, so the feed fragment has its blerts
		// by the time the loop below walks them.
		AppHost.runServices();

		// Prints as "index of count" of the action bar's navigation items, for example "0 of 4"
		// when the first of four channels is selected.
		StringBuilder shown = new StringBuilder("Main screen, channel: "
				+ main.getActionBar().getSelectedNavigationIndex() + " of " + main.getActionBar().getNavigationItemCount() + "\nTabs:");
		int[] tabs = {R.id.tab_button_feed, R.id.tab_button_recent, R.id.tab_button_camera, R.id.tab_button_map, R.id.tab_button_profile};
		for (int id : tabs) {
			shown.append(" [").append(((Button) main.findViewById(id)).getText()).append(']');
		}
		// The feed is looked up by its fragment tag "feed"; the cast fails if another fragment
		// type holds that tag.
		FSBlertChannelFragment feed = (FSBlertChannelFragment) main.getSupportFragmentManager().findFragmentByTag("feed");
		shown.append("\nFeed:");
		for (FSObject_Blert blert : feed.getBlerts()) {
			shown.append("\n  ").append(blert.getBody()).append(" by ").append(blert.getUser().getName());
		}
		System.out.println(shown);
		// Newest first: the blert posted second is at index 0.
		assertEquals(2, feed.getBlerts().size());
		assertEquals("Ducks on the north pond", feed.getBlerts().get(0).getBody());
	}
}
