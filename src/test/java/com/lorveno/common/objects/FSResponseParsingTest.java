package com.lorveno.common.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server-shaped JSON through the app's own parsers, and a parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class FSResponseParsingTest {

	private static final String BLERTS = "{\"metadata\":{\"total_results\":1,\"page\":1,\"results_per_page\":12},"
			+ "\"result\":[{\"blert\":{\"id\":7,\"body\":\"Big buck at dawn\",\"token\":\"tok7\",\"blert_type\":0,"
			+ "\"created_at\":\"2026-12-16T14:05:00Z\",\"cred_count\":3,\"comment_count\":2,\"latitude\":45.5,\"longitude\":-93.25,"
			+ "\"specie\":{\"id\":2,\"name\":\"Whitetail Deer\"},"
			+ "\"waterbody\":{\"id\":4,\"name\":\"Cedar Marsh\",\"blert_count\":9},"
			+ "\"user\":{\"id\":11,\"name\":\"hunter1\",\"avatar\":{\"url\":\"http://127.0.0.1/a.jpg\",\"thumb\":{\"url\":\"http://127.0.0.1/t.jpg\"}}},"
			+ "\"photos\":[{\"photo\":{\"id\":5,\"image\":{\"url\":\"http://127.0.0.1/p.jpg\"}}}]}}]}";

	private static <T> T parse(Class<T> cls, String json) throws Exception {
		return cls.getConstructor(JsonReader.class).newInstance(new JsonReader(new StringReader(json)));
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
		assertEquals(1797429900000L, blert.getCreatedAt().getTime());
	}

	@Test
	public void blertArrayParsesAndSurvivesAParcel() throws Exception {
		FSResponse_BlertArray response = parse(FSResponse_BlertArray.class, BLERTS);
		assertEquals(1, response.getMetadata().getTotalResults());
		assertNull(response.getError());
		checkBlert(response.getBlerts().get(0));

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
		FSResponse_BlertArray response = parse(FSResponse_BlertArray.class,
				"{\"metadata\":{},\"result\":[],\"error\":{\"title\":\"Login failed\",\"description\":\"Wrong password\"}}");
		assertNotNull(response.getError());
		assertEquals("Login failed", response.getError().getTitle());
		assertEquals("Wrong password", response.getError().getDescription());
		assertEquals(0, response.getBlerts().size());
	}
}
