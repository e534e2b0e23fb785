// Stand-in for the app's backend (stubs/server): the in-memory data. Only reference data is seeded
// (regions, species, locales, channels, one gold product); users, blerts and everything else come
// from requests. Callers hold the Store's lock (StubServer synchronizes each request on it).
package com.lorveno.stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Store {

	static final class User {
		int id;
		String email, name, password, fullName = "", bio = "", bioLink = "", city = "", state = "";
		int regionId;
		int avatarImageId = -1;
		boolean gold;
		/** An account level the app reads, e.g. "proteamplus" (a moderator); null: gold or free. */
		String accountLevel;
		String deviceToken, pushToken;
		Instant createdAt;
		Instant lastCheckedMessages = Instant.EPOCH;
	}

	static final class Blert {
		int id, userId, blertType, specieId, waterbodyId;
		String token, body = "", secondaryText = "";
		Double latitude, longitude;
		boolean locationPublic, isMuted, hasIntel, forcePopular, featured;
		Instant createdAt, updatedAt;
		List<Integer> photoIds = new ArrayList<Integer>();
	}

	static final class Photo {
		int id, userId, imageId, blertId;
		Instant takenAt;
	}

	static final class Image {
		int id;
		byte[] data;
		String contentType;
	}

	static final class Comment {
		int id, blertId, userId;
		String body;
		Instant createdAt;
	}

	static final class Flag {
		int id, blertId, userId;
		Instant createdAt;
	}

	static final class Message {
		int id, conversationId, fromId, toId;
		String body;
		boolean flagged;
		Instant createdAt, readAt;
		Set<Integer> deletedFor = new LinkedHashSet<Integer>();
	}

	static final class Conversation {
		int id, userA, userB;
		Instant lastMessageAt;
	}

	/** Types: 1 cred given to your blert, 2 comment on your blert, 3 new follower, 4 @mention, 5 private message. */
	static final class Activity {
		int id, userId, actorId, type, blertId;
		String body;
		Instant createdAt;
	}

	static final class Share {
		int userId;
		String kind, recipients;
		Instant createdAt;
	}

	static final class Receipt {
		int userId;
		String packageName, productId, token, purchaseDate;
		boolean verified;
	}

	static final class Region {
		int id;
		String name;
	}

	static final class Specie {
		int id;
		String name;
	}

	static final class Locale {
		int id, regionId;
		String name, state;
		double latitude, longitude;
	}

	static final class Channel {
		String token, name;
	}

	static final class Product {
		int id, expiresInDays;
		String productId, title, description, price;
		boolean subscription;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	final Map<Integer, Blert> blerts = new LinkedHashMap<Integer, Blert>();
	final Map<Integer, Photo> photos = new HashMap<Integer, Photo>();
	final Map<Integer, Image> images = new HashMap<Integer, Image>();
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final List<Flag> flags = new ArrayList<Flag>();
	/** blert id -> (user id -> when the cred was given), in giving order. */
	final Map<Integer, LinkedHashMap<Integer, Instant>> creds = new HashMap<Integer, LinkedHashMap<Integer, Instant>>();
	/** follower id -> (followed user id -> since). */
	final Map<Integer, LinkedHashMap<Integer, Instant>> userFollows = new HashMap<Integer, LinkedHashMap<Integer, Instant>>();
	/** follower id -> (locale id -> since). */
	final Map<Integer, LinkedHashMap<Integer, Instant>> localeFollows = new HashMap<Integer, LinkedHashMap<Integer, Instant>>();
	/** muter id -> muted user ids. */
	final Map<Integer, LinkedHashSet<Integer>> mutes = new HashMap<Integer, LinkedHashSet<Integer>>();
	final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
	final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
	final List<Activity> activities = new ArrayList<Activity>();
	final List<Share> shares = new ArrayList<Share>();
	final List<Receipt> receipts = new ArrayList<Receipt>();

	final Map<Integer, Region> regions = new LinkedHashMap<Integer, Region>();
	final Map<Integer, Specie> species = new LinkedHashMap<Integer, Specie>();
	final Map<Integer, Locale> locales = new LinkedHashMap<Integer, Locale>();
	final List<Channel> channels = new ArrayList<Channel>();
	final List<Product> products = new ArrayList<Product>();

	/** A grey square served for users without an avatar. */
	final Image defaultAvatar = new Image();

	private int mNextId = 1;
	private final Random mRandom = new Random();

	Store(byte[] defaultAvatarPng) {
		defaultAvatar.id = 0;
		defaultAvatar.data = defaultAvatarPng;
		defaultAvatar.contentType = "image/png";
		seed();
	}

	int nextId() {
		return mNextId++;
	}

	String randomToken(int length) {
		String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		return sb.toString();
	}

	private void seed() {
		region(1, "Minnesota");
		region(2, "Wisconsin");
		region(3, "Texas");
		String[] specieNames = { "Whitetail Deer", "Wild Turkey", "Mallard", "Canada Goose", "Ring-necked Pheasant", "Feral Hog" };
		for (int i = 0; i < specieNames.length; i++) {
			Specie s = new Specie();
			s.id = i + 1;
			s.name = specieNames[i];
			species.put(s.id, s);
		}
		locale(1, 1, "Mille Lacs WMA", "MN", 46.05, -93.65);
		locale(2, 1, "Sherburne NWR", "MN", 45.48, -93.72);
		locale(3, 2, "Horicon Marsh", "WI", 43.55, -88.64);
		locale(4, 2, "Chequamegon National Forest", "WI", 45.85, -90.60);
		locale(5, 3, "Matagorda Island WMA", "TX", 28.12, -96.80);
		locale(6, 3, "Big Thicket", "TX", 30.45, -94.39);
		channel("latest", "Latest");
		channel("following", "Following");
		channel("blerts_near_me", "Near Me");
		channel("question_forum", "Question Forum");
		Product p = new Product();
		p.id = 1;
		p.productId = "gold_membership_yearly";
		p.title = "Hunting Scout Gold";
		p.description = "Gold membership for one year";
		p.price = "$9.99";
		p.expiresInDays = 365;
		p.subscription = true;
		products.add(p);
		// ids of everything posted start above the seed's
		mNextId = 100;
	}

	private void region(int id, String name) {
		Region r = new Region();
		r.id = id;
		r.name = name;
		regions.put(id, r);
	}

	private void locale(int id, int regionId, String name, String state, double lat, double lng) {
		Locale l = new Locale();
		l.id = id;
		l.regionId = regionId;
		l.name = name;
		l.state = state;
		l.latitude = lat;
		l.longitude = lng;
		locales.put(id, l);
	}

	private void channel(String token, String name) {
		Channel c = new Channel();
		c.token = token;
		c.name = name;
		channels.add(c);
	}

	// ---- queries ----

	User userByToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	User userByEmail(String email) {
		for (User u : users.values())
			if (email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	User userByName(String name) {
		for (User u : users.values())
			if (name != null && u.name.equalsIgnoreCase(name.trim()))
				return u;
		return null;
	}

	int credCount(int blertId) {
		LinkedHashMap<Integer, Instant> c = creds.get(blertId);
		return c == null ? 0 : c.size();
	}

	boolean hasCred(int blertId, int userId) {
		LinkedHashMap<Integer, Instant> c = creds.get(blertId);
		return c != null && c.containsKey(userId);
	}

	int commentCount(int blertId) {
		int n = 0;
		for (Comment c : comments.values())
			if (c.blertId == blertId)
				n++;
		return n;
	}

	boolean follows(int followerId, int userId) {
		LinkedHashMap<Integer, Instant> f = userFollows.get(followerId);
		return f != null && f.containsKey(userId);
	}

	boolean followsLocale(int userId, int localeId) {
		LinkedHashMap<Integer, Instant> f = localeFollows.get(userId);
		return f != null && f.containsKey(localeId);
	}

	boolean isMuted(int muterId, int userId) {
		LinkedHashSet<Integer> m = mutes.get(muterId);
		return m != null && m.contains(userId);
	}

	/** Followers of a user, most recent first. */
	List<User> followersOf(int userId) {
		List<Object[]> pairs = new ArrayList<Object[]>();
		for (Map.Entry<Integer, LinkedHashMap<Integer, Instant>> e : userFollows.entrySet()) {
			Instant since = e.getValue().get(userId);
			if (since != null)
				pairs.add(new Object[] { users.get(e.getKey()), since });
		}
		return sortedBySince(pairs);
	}

	/** Followers of a locale, most recent first. */
	List<User> localeFollowers(int localeId) {
		List<Object[]> pairs = new ArrayList<Object[]>();
		for (Map.Entry<Integer, LinkedHashMap<Integer, Instant>> e : localeFollows.entrySet()) {
			Instant since = e.getValue().get(localeId);
			if (since != null)
				pairs.add(new Object[] { users.get(e.getKey()), since });
		}
		return sortedBySince(pairs);
	}

	/** Users a user follows, most recent first. */
	List<User> followedBy(int userId) {
		List<User> result = new ArrayList<User>();
		LinkedHashMap<Integer, Instant> f = userFollows.get(userId);
		if (f != null)
			for (Integer id : f.keySet())
				result.add(0, users.get(id));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<User> sortedBySince(List<Object[]> pairs) {
		pairs.sort((a, b) -> ((Instant) b[1]).compareTo((Instant) a[1]));
		List<User> result = new ArrayList<User>();
		for (Object[] p : pairs)
			result.add((User) p[0]);
		return result;
	}

	int blertCountForUser(int userId) {
		int n = 0;
		for (Blert b : blerts.values())
			if (b.userId == userId)
				n++;
		return n;
	}

	int blertCountForLocale(int localeId) {
		int n = 0;
		for (Blert b : blerts.values())
			if (b.waterbodyId == localeId)
				n++;
		return n;
	}

	int blertCountForSpecie(int specieId) {
		int n = 0;
		for (Blert b : blerts.values())
			if (b.specieId == specieId)
				n++;
		return n;
	}

	/** Complete: it has a species and a locale, and a photo unless it is a text blert. */
	boolean isComplete(Blert b) {
		return b.specieId > 0 && b.waterbodyId > 0 && (b.blertType == 1 || !b.photoIds.isEmpty());
	}

	boolean hasSharedLocation(Blert b) {
		return b.locationPublic && b.latitude != null && b.longitude != null;
	}

	Conversation conversationBetween(int a, int b, boolean create) {
		for (Conversation c : conversations.values())
			if ((c.userA == a && c.userB == b) || (c.userA == b && c.userB == a))
				return c;
		if (!create)
			return null;
		Conversation c = new Conversation();
		c.id = nextId();
		c.userA = Math.min(a, b);
		c.userB = Math.max(a, b);
		conversations.put(c.id, c);
		return c;
	}

	/** Messages of a conversation that the user has not deleted, newest first. */
	List<Message> messagesOf(Conversation c, int forUserId) {
		List<Message> result = new ArrayList<Message>();
		for (Message m : messages.values())
			if (m.conversationId == c.id && !m.deletedFor.contains(forUserId))
				result.add(0, m);
		return result;
	}

	void addActivity(int userId, int actorId, int type, int blertId, String body) {
		if (userId == actorId)
			return;
		Activity a = new Activity();
		a.id = nextId();
		a.userId = userId;
		a.actorId = actorId;
		a.type = type;
		a.blertId = blertId;
		a.body = body;
		a.createdAt = StubServer.now();
		activities.add(a);
	}

	void deleteBlert(Blert b) {
		blerts.remove(b.id);
		creds.remove(b.id);
		comments.values().removeIf(c -> c.blertId == b.id);
		flags.removeIf(f -> f.blertId == b.id);
		activities.removeIf(a -> a.blertId == b.id);
		for (Integer photoId : b.photoIds) {
			Photo p = photos.remove(photoId);
			if (p != null)
				images.remove(p.imageId);
		}
	}
}
