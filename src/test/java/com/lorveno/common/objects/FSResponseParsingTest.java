/*
 * Feeds JSON shaped like server answers to the response classes through their JsonReader
 * constructors and checks the fields they read. It then writes each result into a Parcel and reads
 * it back to check that the copy keeps the same values. The helper result wraps one object between
 * unrelated keys. The helper checkList builds a three-element list where the wanted key comes
 * first, comes last or is missing. Error envelopes are checked both with and without a result.
 */
package com.lorveno.common.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server-shaped JSON through the app's own parsers, and a parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class FSResponseParsingTest {

	/**
	 * One page holding one blert with a nested specie, waterbody, user with avatar and thumb, and
	 * a photo list, so checkBlert can assert a field from every level.
	 */
	private static final String BLERTS = "{\"metadata\":{\"total_results\":1,\"page\":1,\"results_per_page\":12},"
			+ "\"result\":[{\"blert\":{\"id\":7,\"body\":\"Big buck at dawn\",\"token\":\"tok7\",\"blert_type\":0,"
			+ "\"created_at\":\"2026-12-16T14:05:00Z\",\"cred_count\":3,\"comment_count\":2,\"latitude\":45.5,\"longitude\":-93.25,"
			+ "\"specie\":{\"id\":2,\"name\":\"Whitetail Deer\"},"
			+ "\"waterbody\":{\"id\":4,\"name\":\"Cedar Marsh\",\"blert_count\":9},"
			+ "\"user\":{\"id\":11,\"name\":\"hunter1\",\"avatar\":{\"url\":\"http://127.0.0.1/a.jpg\",\"thumb\":{\"url\":\"http://127.0.0.1/t.jpg\"}}},"
			+ "\"photos\":[{\"photo\":{\"id\":5,\"image\":{\"url\":\"http://127.0.0.1/p.jpg\"}}}]}}]}";

	/**
	 * Builds each response the way FSWebAPIAccess builds it, through the public JsonReader
	 * constructor. A class without that constructor makes the test throw NoSuchMethodException.
	 */
	private static <T> T parse(Class<T> cls, String json) throws Exception {
		return cls.getConstructor(JsonReader.class).newInstance(new JsonReader(new StringReader(json)));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> T parcelled(T object) {
		Parcel parcel = Parcel.obtain();
		// writeParcelable records the class name, so readParcelable recreates the same concrete
		// type with the object's class loader. setDataPosition(0) rewinds the parcel before the
		// read.
		parcel.writeParcelable(object, 0);
		parcel.setDataPosition(0);
		T copy = (T) parcel.readParcelable(object.getClass().getClassLoader());
		parcel.recycle();
		return copy;
	}

	private static void checkBlert(FSObject_Blert blert) {
		assertEquals(7, blert.getId());
		assertEquals("Big buck at dawn", blert.getBody());
		assertEquals("tok7", blert.getToken());
		assertEquals(3, blert.getCredCount());
		assertEquals(45.5, blert.getLatitude(), 0.0);
		assertEquals("Whitetail Deer", blert.getSpecie().getName());
		assertEquals("Cedar Marsh", blert.getWaterbody().getName());
		assertEquals("hunter1", blert.getUser().getName());
		assertEquals("http://127.0.0.1/t.jpg", blert.getUser().getAvatar().getThumb());
		assertEquals("http://127.0.0.1/p.jpg", blert.getPhotos().get(0).getImage().getUrl());
		// The expected value is the created_at string of BLERTS in epoch milliseconds read as UTC.
		// A parser that ignored the trailing Z or used the device time zone would fail here.
		assertEquals(1797429900000L, blert.getCreatedAt().getTime());
	}

	@Test
	public void blertArrayParsesAndSurvivesAParcel() throws Exception {
		FSResponse_BlertArray response = parse(FSResponse_BlertArray.class, BLERTS);
		assertEquals(1, response.getMetadata().getTotalResults());
		assertNull(response.getError());
		checkBlert(response.getBlerts().get(0));

		// The round trip is written out inline. checkBlert on the copy then proves that the nested
		// objects and the parsed date are parcelled too.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(response, 0);
		parcel.setDataPosition(0);
		FSResponse_BlertArray copy = parcel.readParcelable(FSResponse_BlertArray.class.getClassLoader());
		parcel.recycle();
		assertEquals(1, copy.getMetadata().getTotalResults());
		checkBlert(copy.getBlerts().get(0));
	}

	@Test
	public void errorEnvelopeGivesTitleAndDescription() throws Exception {
		// Here an error stands beside an empty result: the error fields are filled and the list is
		// empty, not null, unlike the null result in checkList.
		FSResponse_BlertArray response = parse(FSResponse_BlertArray.class,
				"{\"metadata\":{},\"result\":[],\"error\":{\"title\":\"Login failed\",\"description\":\"Wrong password\"}}");
		assertNotNull(response.getError());
		assertEquals("Login failed", response.getError().getTitle());
		assertEquals("Wrong password", response.getError().getDescription());
		assertEquals(0, response.getBlerts().size());
	}

	/** A result holding a count before KEY and a status after it. */
	private static String result(String key, String value) {
		// The wanted key sits between count and status, so each parser must skip a key before it
		// and a key after it. metadata follows result, so it is read after the result too.
		return "{\"result\":{\"count\":1,\"" + key + "\":" + value + ",\"status\":\"ok\"},\"metadata\":{\"page\":2}}";
	}

	@Test
	public void aResultSkipsTheKeysItDoesNotRead() throws Exception {
		String user = "{\"id\":11,\"name\":\"hunter1\"}";
		assertEquals("hunter1", parse(FSResponse_Auth.class, result("user", user)).getUser().getName());
		assertEquals("hunter1", parse(FSResponse_User.class, result("user", user)).getUser().getName());
		assertEquals("Big", parse(FSResponse_Blert.class, result("blert", "{\"id\":7,\"body\":\"Big\"}")).getBlert().getBody());
		assertEquals(3, parse(FSResponse_Comment.class, result("comment", "{\"id\":3}")).getComment().getId());
		assertEquals(5, parse(FSResponse_Flag.class, result("flag", "{\"id\":5}")).getFlag().getId());
		assertEquals("k1", parse(FSResponse_Conversation.class, result("conversation", "{\"key\":\"k1\"}")).getConversation().getKey());
		assertEquals(4, parse(FSResponse_Waterbody.class, result("waterbody", "{\"id\":4}")).getWaterbody().getId());
		assertEquals(6, parse(FSResponse_Photo.class, result("photo", "{\"id\":6}")).getPhoto().getId());
		FSResponse_PrivateMessage message = parse(FSResponse_PrivateMessage.class, result("private_message", "{\"id\":9}"));
		assertEquals(9, message.getPrivateMessage().getId());
		// The metadata after the result is still read, giving page 2.
		assertEquals(2, message.getMetadata().getPage());
	}

	/**
	 * KEY's value may stand before or after other keys of an element, an element without it gives
	 * null, and the list (blerts without photos too) survives a parcel. A null result is skipped and
	 * leaves a null list, which a parcel carries as null.
	 */
	private static <T extends FSResponse> void checkList(Class<T> cls, String key, Function<T, List<?>> items) throws Exception {
		// The elements hold the key first, the key after rank, and no key at all. The third must
		// become a null entry, not be dropped, so the size stays 3.
		T response = parse(cls, "{\"result\":[{\"" + key + "\":{\"id\":7},\"rank\":1},{\"rank\":2,\"" + key + "\":{\"id\":8}},{\"rank\":3}],"
				+ "\"metadata\":{\"page\":2}}");
		// List.of rejects null elements, so parcelled must hand back a non-null copy.
		for (T r : List.of(response, parcelled(response))) {
			List<?> list = items.apply(r);
			assertEquals(cls.getSimpleName(), 3, list.size());
			assertNotNull(list.get(0));
			assertNotNull(list.get(1));
			assertNull(list.get(2));
			assertEquals(2, r.getMetadata().getPage());
		}
		// An explicit null result beside an error, checked both directly and after a parcel round
		// trip.
		T failed = parse(cls, "{\"result\":null,\"error\":{\"title\":\"Not found\"}}");
		assertNull(items.apply(failed));
		assertNull(items.apply(parcelled(failed)));
		assertEquals("Not found", parcelled(failed).getError().getTitle());
	}

	@Test
	public void listResultsSkipWhatTheyDoNotRead() throws Exception {
		checkList(FSResponse_BlertArray.class, "blert", FSResponse_BlertArray::getBlerts);
		checkList(FSResponse_ChannelArray.class, "channel", FSResponse_ChannelArray::getChannels);
		checkList(FSResponse_CommentArray.class, "comment", FSResponse_CommentArray::getComments);
		checkList(FSResponse_UserArray.class, "user", FSResponse_UserArray::getUsers);
		checkList(FSResponse_WaterbodyArray.class, "waterbody", FSResponse_WaterbodyArray::getWaterbodies);
		checkList(FSResponse_SpecieArray.class, "species", FSResponse_SpecieArray::getSpecies);
		checkList(FSResponse_ConversationArray.class, "conversation", FSResponse_ConversationArray::getConversations);
		checkList(FSResponse_PrivateMessageArray.class, "private_message", FSResponse_PrivateMessageArray::getPrivateMessages);
		checkList(FSResponse_RegionArray.class, "region", FSResponse_RegionArray::getRegions);
		checkList(FSResponse_SponsorArray.class, "sponsor", FSResponse_SponsorArray::getSponsors);
		// An error without a result (as the server sends it) leaves no list to parcel either.
		FSResponse_ActivityArray activities = parse(FSResponse_ActivityArray.class, "{\"error\":{\"title\":\"Not found\"}}");
		assertNull(parcelled(activities).getActivitys());
		assertEquals("Not found", parcelled(activities).getError().getTitle());
	}

	@Test
	public void aConversationAndAChannelAsTheAppKeepsThem() throws Exception {
		// last_message nests a private_message. writeMessage's output is read back through the
		// JsonReader constructor, so what it writes must keep the shape the parser reads.
		FSObject_Conversation conversation = parse(FSResponse_Conversation.class, "{\"result\":{\"conversation\":{\"id\":2,\"key\":\"k1\","
				+ "\"last_message\":{\"private_message\":{\"id\":9,\"body\":\"See you at the marsh\"}}}}}").getConversation();
		StringWriter json = new StringWriter();
		conversation.writeMessage(new JsonWriter(json));
		FSObject_Conversation copy = new FSObject_Conversation(new JsonReader(new StringReader(json.toString())));
		assertEquals("See you at the marsh", copy.getLastMessage().getBody());
		assertEquals("k1", copy.getKey());

		FSObject_Channel channel = parse(FSResponse_ChannelArray.class, "{\"result\":[{\"channel\":{\"name\":\"Whitetail\",\"token\":\"whitetail\"}}]}")
				.getChannels().get(0);
		// equals is checked against a channel built from name and token, against null, a String
		// and an empty channel. Any exception thrown here fails the test.
		assertTrue(channel.equals(new FSObject_Channel("Whitetail", "whitetail")));
		assertFalse(channel.equals(null));
		assertFalse(channel.equals("whitetail"));
		assertFalse(new FSObject_Channel().equals(channel));
	}
}
