// Stand-in for the app's backend (stubs/server): the endpoints under /api/v3, one handler per
// group, each answer computed from the Store, in the JSON shapes the app's FSResponse_* and
// FSObject_* classes parse (wrapper objects with a single key, "type" before "data" in stats).
package com.lorveno.stubserver;

import com.lorveno.stubserver.StubServer.Req;
import com.lorveno.stubserver.Store.Activity;
import com.lorveno.stubserver.Store.Blert;
import com.lorveno.stubserver.Store.Comment;
import com.lorveno.stubserver.Store.Conversation;
import com.lorveno.stubserver.Store.Locale;
import com.lorveno.stubserver.Store.Message;
import com.lorveno.stubserver.Store.Photo;
import com.lorveno.stubserver.Store.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers API requests from the shared Store: handle picks a handler by the first path segment,
 * and the handlers read and change the Store's maps and lists, then build JSON maps through the
 * Json helpers. A handler that rejects a request throws Fail, which handle turns into an "error"
 * object with HTTP 200 (from fail), 401 (from needUser outside /auth) or 404 (from notFound). List
 * answers go through list, which cuts one page out of the items and records total_results, page
 * and results_per_page in the metadata. The token's user, if any, changes the answers: blertJson
 * hides exact coordinates from others unless the location is public, and inFeeds drops muted
 * blerts and blerts by muted users.
 */
final class Api {

	static final class Resp {
		final int status;
		final Map<String, Object> body;

		Resp(int status, Map<String, Object> body) {
			this.status = status;
			this.body = body;
		}
	}

	/** Thrown by a handler to answer with an "error" object. */
	static final class Fail extends RuntimeException {
		final int status;
		final String title;

		Fail(int status, String title, String description) {
			super(description);
			this.status = status;
			this.title = title;
		}
	}

	/** Radius of "near me" (blerts and locales), in km. */
	private static final double NEAR_KM = 80;

	private final Store s;

	Api(Store store) {
		s = store;
	}

	Resp handle(Req r) {
		try {
			switch (r.seg[0]) {
			case "auth": return auth(r);
			case "blerts": return blerts(r);
			case "channels": return channels(r);
			case "comments": return comments(r);
			case "users": return users(r);
			case "locales": return locales(r);
			case "maps": return maps(r);
			case "regions": return list(r, new ArrayList<Object>(s.regions.values()), 0,
					o -> Json.obj("region", region((Store.Region) o)));
			case "species": return list(r, new ArrayList<Object>(s.species.values()), 0,
					o -> Json.obj("species", specie((Store.Specie) o)));
			case "private_messages": return privateMessages(r);
			case "conversations": return conversations(r);
			case "activities": return activities(r);
			case "play_store_purchases": return purchases(r);
			case "shares": return shares(r);
			default: throw notFound(r);
			}
		} catch (Fail f) {
			return error(f.status, r, f.title, f.getMessage());
		}
	}

	// ---- envelope helpers ----

	static Resp error(int status, Req r, String title, String description) {
		Map<String, Object> meta = Json.obj("sport", r == null ? "hunting" : r.p("sport", "hunting"));
		return new Resp(status, Json.obj("metadata", meta, "error", Json.obj("title", title, "description", description)));
	}

	private static Fail fail(String title, String description) {
		return new Fail(200, title, description);
	}

	private static Fail notFound(Req r) {
		return new Fail(404, "Not found", "No endpoint " + r.method + " " + r.path);
	}

	private Map<String, Object> meta(Req r) {
		Map<String, Object> meta = Json.obj("sport", r.p("sport", "hunting"));
		User viewer = s.userByToken(r.token);
		if (viewer != null)
			meta.put("user_id", viewer.id);
		return meta;
	}

	private Resp ok(Req r, Map<String, Object> meta, Object result) {
		Map<String, Object> body = Json.obj("metadata", meta);
		if (result != null)
			body.put("result", result);
		return new Resp(200, body);
	}

	private Resp ok(Req r, Object result) {
		return ok(r, meta(r), result);
	}

	/** One page of items: page (1-based) and results_per_page from the request; 0 per page = all. */
	private <T> Resp list(Req r, List<T> items, int defaultPerPage, Function<T, Object> toJson) {
		return list(r, meta(r), items, defaultPerPage, toJson);
	}

	private <T> Resp list(Req r, Map<String, Object> meta, List<T> items, int defaultPerPage, Function<T, Object> toJson) {
		int perPage = r.i("results_per_page", defaultPerPage);
		if (perPage <= 0)
			perPage = items.size();
		int page = Math.max(1, r.i("page", 1));
		List<Object> result = Json.arr();
		for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++)
			result.add(toJson.apply(items.get(i)));
		meta.put("total_results", items.size());
		meta.put("page", page);
		meta.put("results_per_page", perPage);
		return ok(r, meta, result);
	}

	private User viewer(Req r) {
		return s.userByToken(r.token);
	}

	/** The signed-in user, or HTTP 401 (200 under /auth). */
	private User needUser(Req r) {
		User u = s.userByToken(r.token);
		if (u == null)
			throw new Fail(r.seg[0].equals("auth") ? 200 : 401, "Not signed in", "Please sign in and try again.");
		return u;
	}

	private static int id(String segment) {
		try {
			return Integer.parseInt(segment);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private Blert blert(int id) {
		Blert b = s.blerts.get(id);
		if (b == null)
			throw fail("Not found", "That blert no longer exists.");
		return b;
	}

	private User user(int id) {
		User u = s.users.get(id);
		if (u == null)
			throw fail("Not found", "No such user.");
		return u;
	}

	private Locale locale(int id) {
		Locale l = s.locales.get(id);
		if (l == null)
			throw fail("Not found", "No such location.");
		return l;
	}

	private static boolean blank(String v) {
		return v == null || v.trim().isEmpty();
	}

	// ---- JSON of the objects ----

	private Map<String, Object> image(Req r, int imageId) {
		Store.Image img = imageId < 0 ? null : s.images.get(imageId);
		String url = img == null ? r.base + "/images/0.png"
				: r.base + "/images/" + img.id + (img.contentType.contains("png") ? ".png" : ".jpg");
		return Json.obj("url", url, "thumb", Json.obj("url", url), "stamp", Json.obj("url", url));
	}

	private Map<String, Object> region(Store.Region g) {
		return Json.obj("id", g.id, "name", g.name);
	}

	private Map<String, Object> specie(Store.Specie sp) {
		return Json.obj("id", sp.id, "name", sp.name, "blert_count", s.blertCountForSpecie(sp.id));
	}

	private Map<String, Object> userJson(Req r, User u) {
		List<Blert> mine = filter(b -> b.userId == u.id);
		int creds = 0;
		for (Blert b : mine)
			creds += s.credCount(b.id);
		int followers = s.followersOf(u.id).size();
		Store.Region home = s.regions.get(u.regionId);
		Map<String, Object> m = Json.obj("id", u.id, "name", u.name, "full_name", u.fullName, "resume_url", "");
		m.put("blert_count", mine.size());
		counts(m, mine, followers);
		m.put("follower_count", followers);
		m.put("follows_count", s.followedBy(u.id).size());
		m.put("avatar", image(r, u.avatarImageId));
		m.put("home_region", Json.obj("region", home == null ? null : region(home)));
		m.put("region_subscriptions", Json.arr());
		m.put("bio", u.bio);
		m.put("bio_link", u.bioLink);
		m.put("account_level", u.accountLevel != null ? u.accountLevel : u.gold ? "gold" : "free");
		m.put("city", u.city);
		m.put("state", u.state);
		m.put("reputation_stars", Math.min(5, creds / 5));
		m.put("member_since", StubServer.iso(u.createdAt));
		return m;
	}

	/** The FSObject_HasBlerts counters (also the metadata of "details"). */
	private void counts(Map<String, Object> m, List<Blert> blerts, int followers) {
		int complete = 0, intel = 0, shared = 0;
		for (Blert b : blerts) {
			if (s.isComplete(b))
				complete++;
			if (b.hasIntel)
				intel++;
			if (s.hasSharedLocation(b))
				shared++;
		}
		m.put("blerts_count", blerts.size());
		m.put("blerts_complete_count", complete);
		m.put("blerts_with_intel_count", intel);
		m.put("blerts_with_shared_locations_count", shared);
		m.put("followers_count", followers);
	}

	private Map<String, Object> localeJson(Locale l) {
		List<Blert> here = filter(b -> b.waterbodyId == l.id);
		Map<String, Object> m = Json.obj("id", l.id, "name", l.name, "blert_count", here.size());
		counts(m, here, s.localeFollowers(l.id).size());
		m.put("latitude", l.latitude);
		m.put("longitude", l.longitude);
		m.put("state", l.state);
		Store.Region g = s.regions.get(l.regionId);
		m.put("secondary_text", g == null ? "" : g.name);
		return m;
	}

	private Map<String, Object> photoJson(Req r, Photo p) {
		return Json.obj("id", p.id, "taken_at", StubServer.iso(p.takenAt), "image", image(r, p.imageId));
	}

	/** Exact coordinates go only to the owner unless the location is public. */
	private Map<String, Object> blertJson(Req r, Blert b) {
		User viewer = viewer(r);
		boolean showLocation = b.latitude != null && (b.locationPublic || (viewer != null && viewer.id == b.userId));
		Store.Specie sp = s.species.get(b.specieId);
		Locale l = s.locales.get(b.waterbodyId);
		List<Object> photos = Json.arr();
		for (Integer pid : b.photoIds) {
			Photo p = s.photos.get(pid);
			if (p != null)
				photos.add(Json.obj("photo", photoJson(r, p)));
		}
		Map<String, Object> m = Json.obj("id", b.id, "token", b.token, "body", b.body, "secondary_text", b.secondaryText);
		m.put("created_at", StubServer.iso(b.createdAt));
		m.put("updated_at", StubServer.iso(b.updatedAt));
		m.put("blert_type", b.blertType);
		m.put("featured", b.featured);
		m.put("is_complete", s.isComplete(b));
		m.put("has_intel", b.hasIntel);
		m.put("is_muted", b.isMuted);
		m.put("force_popular", b.forcePopular);
		m.put("location_public", b.locationPublic);
		m.put("location_trusted", false);
		m.put("comment_count", s.commentCount(b.id));
		m.put("cred_count", s.credCount(b.id));
		m.put("latitude", showLocation ? b.latitude : 0.0);
		m.put("longitude", showLocation ? b.longitude : 0.0);
		m.put("specie", sp == null ? null : specie(sp));
		m.put("user", userJson(r, s.users.get(b.userId)));
		m.put("waterbody", l == null ? null : localeJson(l));
		m.put("photos", photos);
		return m;
	}

	private Map<String, Object> wrapBlert(Req r, Blert b) {
		return Json.obj("blert", blertJson(r, b));
	}

	private Map<String, Object> wrapUser(Req r, User u) {
		return Json.obj("user", userJson(r, u));
	}

	private Map<String, Object> commentJson(Req r, Comment c) {
		return Json.obj("id", c.id, "body", c.body, "created_at", StubServer.iso(c.createdAt), "commentable_id", c.blertId,
				"user", userJson(r, s.users.get(c.userId)));
	}

	private Map<String, Object> messageJson(Req r, Message pm) {
		Map<String, Object> m = Json.obj("id", pm.id, "to_user_id", pm.toId, "from_user_id", pm.fromId, "flagged", pm.flagged,
				"body", pm.body, "created_at", StubServer.iso(pm.createdAt));
		if (pm.readAt != null)
			m.put("read_at", StubServer.iso(pm.readAt));
		m.put("from_user", wrapUser(r, s.users.get(pm.fromId)));
		m.put("to_user", wrapUser(r, s.users.get(pm.toId)));
		return m;
	}

	private Map<String, Object> conversationJson(Req r, Conversation c, User viewer) {
		List<Message> msgs = s.messagesOf(c, viewer.id);
		List<Object> users = Json.arr();
		users.add(wrapUser(r, s.users.get(c.userA)));
		users.add(wrapUser(r, s.users.get(c.userB)));
		return Json.obj("id", c.id, "key", c.userA + "-" + c.userB, "message_count", msgs.size(),
				"last_message_at", StubServer.iso(c.lastMessageAt),
				"last_message", Json.obj("private_message", msgs.isEmpty() ? null : messageJson(r, msgs.get(0))),
				"users", users);
	}

	// ---- blert lists ----

	/** Blerts matching the test, newest first. */
	private List<Blert> filter(Predicate<Blert> test) {
		List<Blert> result = new ArrayList<Blert>();
		for (Blert b : s.blerts.values())
			if (test.test(b))
				result.add(0, b);
		return result;
	}

	/** For public feeds: no moderator-muted blerts (except the owner's) and none by users the viewer muted. */
	private boolean inFeeds(Blert b, User viewer) {
		if (viewer == null)
			return !b.isMuted;
		return (!b.isMuted || b.userId == viewer.id) && !s.isMuted(viewer.id, b.userId);
	}

	private Resp blertList(Req r, List<Blert> blerts) {
		return list(r, blerts, 12, b -> wrapBlert(r, b));
	}

	private Resp blertList(Req r, Map<String, Object> meta, List<Blert> blerts, int perPage) {
		return list(r, meta, blerts, perPage, b -> wrapBlert(r, b));
	}

	private List<Blert> feedOf(User u) {
		LinkedHashMap<Integer, Instant> users = s.userFollows.get(u.id);
		LinkedHashMap<Integer, Instant> places = s.localeFollows.get(u.id);
		return filter(b -> inFeeds(b, u) && (b.userId == u.id || (users != null && users.containsKey(b.userId))
				|| (places != null && places.containsKey(b.waterbodyId))));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<Blert> near(Req r, User viewer, double lat, double lng) {
		return filter(b -> inFeeds(b, viewer) && b.latitude != null && km(lat, lng, b.latitude, b.longitude) <= NEAR_KM);
	}

	// ---- auth ----

	private Resp authAnswer(Req r, User u, String token) {
		Map<String, Object> meta = Json.obj("sport", r.p("sport", "hunting"), "auth_token", token, "user_id", u.id);
		return ok(r, meta, wrapUser(r, u));
	}

	private int storeImage(StubServer.Part part) {
		Store.Image img = new Store.Image();
		img.id = s.nextId();
		img.data = part.data;
		img.contentType = part.contentType != null && part.contentType.startsWith("image/") ? part.contentType : "image/jpeg";
		s.images.put(img.id, img);
		return img.id;
	}

	private String newToken(User u) {
		String token = s.randomToken(32);
		s.tokens.put(token, u.id);
		return token;
	}

	private Resp auth(Req r) {
		String op = r.seg.length > 1 ? r.seg[1] : "";
		if (op.equals("login") && r.method.equals("POST")) {
			User u = s.userByEmail(r.p("user[email]"));
			if (u == null || !u.password.equals(r.p("user[password]")))
				throw fail("Login failed", "The email or password is incorrect.");
			return authAnswer(r, u, newToken(u));
		}
		if (op.equals("register") && r.method.equals("POST")) {
			String email = r.p("user[email]"), name = r.p("user[name]"), password = r.p("user[password]");
			if (blank(email) || !email.contains("@"))
				throw fail("Registration failed", "Please enter a valid email address.");
			if (s.userByEmail(email) != null)
				throw fail("Registration failed", "That email address is already registered.");
			if (blank(name))
				throw fail("Registration failed", "Please choose a user name.");
			if (s.userByName(name) != null)
				throw fail("Registration failed", "That user name is taken.");
			checkPassword(password, r.p("user[password_confirmation]"));
			int regionId = r.i("user[home_region_id]", 0);
			if (regionId > 0 && !s.regions.containsKey(regionId))
				throw fail("Registration failed", "No such region.");
			User u = new User();
			u.id = s.nextId();
			u.email = email.trim();
			u.name = name.trim();
			u.password = password;
			u.regionId = regionId;
			u.deviceToken = r.p("user[android_device_token]");
			u.createdAt = StubServer.now();
			if (r.files.containsKey("user[avatar]"))
				u.avatarImageId = storeImage(r.files.get("user[avatar]"));
			s.users.put(u.id, u);
			return authAnswer(r, u, newToken(u));
		}
		if (op.equals("update") && r.method.equals("PUT")) {
			User u = needUser(r);
			if (!u.password.equals(r.p("user[current_password]")))
				throw fail("Update failed", "The current password is incorrect.");
			String email = r.p("user[email]"), name = r.p("user[name]"), password = r.p("user[password]");
			if (!blank(email)) {
				User other = s.userByEmail(email);
				if (!email.contains("@") || (other != null && other != u))
					throw fail("Update failed", "That email address can't be used.");
			}
			if (!blank(name)) {
				User other = s.userByName(name);
				if (other != null && other != u)
					throw fail("Update failed", "That user name is taken.");
			}
			if (!blank(password))
				checkPassword(password, r.p("user[password_confirmation]"));
			int regionId = r.i("user[home_region_id]", 0);
			if (regionId > 0 && !s.regions.containsKey(regionId))
				throw fail("Update failed", "No such region.");
			if (!blank(email))
				u.email = email.trim();
			if (!blank(name))
				u.name = name.trim();
			if (!blank(password))
				u.password = password;
			if (regionId > 0)
				u.regionId = regionId;
			u.fullName = r.p("user[full_name]", u.fullName);
			u.bio = r.p("user[bio]", u.bio);
			u.bioLink = r.p("user[bio_link]", u.bioLink);
			u.deviceToken = r.p("user[android_device_token]", u.deviceToken);
			if (r.files.containsKey("user[avatar]"))
				u.avatarImageId = storeImage(r.files.get("user[avatar]"));
			return authAnswer(r, u, r.token);
		}
		if (op.equals("push_token") && r.method.equals("PUT")) {
			User u = needUser(r);
			u.pushToken = r.p("device_push_token");
			return authAnswer(r, u, r.token);
		}
		throw notFound(r);
	}

	private static void checkPassword(String password, String confirmation) {
		if (blank(password) || password.length() < 6)
			throw fail("Password too short", "The password needs at least 6 characters.");
		if (!password.equals(confirmation))
			throw fail("Passwords differ", "The password and its confirmation don't match.");
	}

	// ---- blerts ----

	private Resp blerts(Req r) {
		User viewer = viewer(r);
		String op = r.seg.length > 1 ? r.seg[1] : "";
		String m = r.method;
		if (op.isEmpty() && m.equals("POST"))
			return createBlert(r, needUser(r));
		int blertId = id(op);
		if (blertId > 0) {
			String sub = r.seg.length > 2 ? r.seg[2] : "";
			Blert b = blert(blertId);
			if (sub.isEmpty() && m.equals("PUT"))
				return editBlert(r, editableBlert(needUser(r), b));
			if (sub.isEmpty() && m.equals("DELETE")) {
				s.deleteBlert(editableBlert(needUser(r), b));
				return ok(r, null);
			}
			if (sub.equals("flags") && m.equals("POST")) {
				Store.Flag f = new Store.Flag();
				f.id = s.nextId();
				f.blertId = b.id;
				f.userId = needUser(r).id;
				f.createdAt = StubServer.now();
				s.flags.add(f);
				return ok(r, Json.obj("flag", Json.obj("id", f.id, "blert_id", b.id)));
			}
			if (sub.equals("feature") && (m.equals("PUT") || m.equals("DELETE"))) {
				ownBlert(needUser(r), b).featured = m.equals("PUT");
				touch(b);
				return ok(r, wrapBlert(r, b));
			}
			throw notFound(r);
		}
		if (op.equals("create_photo") && m.equals("POST")) {
			User u = needUser(r);
			StubServer.Part part = r.files.get("image");
			if (part == null || part.data.length == 0)
				throw fail("Upload failed", "No image was received.");
			Photo p = new Photo();
			p.id = s.nextId();
			p.userId = u.id;
			p.imageId = storeImage(part);
			Instant taken = StubServer.parseDate(r.p("taken_at"));
			p.takenAt = taken != null ? taken : StubServer.now();
			s.photos.put(p.id, p);
			return ok(r, Json.obj("photo", photoJson(r, p)));
		}
		if (op.equals("set_cred") && m.equals("POST")) {
			User u = needUser(r);
			Blert b = blert(r.i("id", -1));
			boolean give = r.flag("cred_value");
			LinkedHashMap<Integer, Instant> given = s.creds.computeIfAbsent(b.id, k -> new LinkedHashMap<Integer, Instant>());
			if (give && !given.containsKey(u.id)) {
				given.put(u.id, StubServer.now());
				s.addActivity(b.userId, u.id, 1, b.id, u.name + " gave cred to your blert.");
			} else if (!give) {
				given.remove(u.id);
			}
			Map<String, Object> meta = meta(r);
			meta.put("cred_value", give ? "1" : "0");
			return ok(r, meta, wrapBlert(r, b));
		}
		if (!m.equals("GET"))
			throw notFound(r);
		switch (op) {
		case "lookup": {
			for (Blert b : s.blerts.values())
				if (b.token.equals(r.p("token")))
					return ok(r, wrapBlert(r, b));
			throw fail("Not found", "That blert no longer exists.");
		}
		case "check_cred": {
			Blert b = blert(r.i("blert_id", -1));
			int userId = r.i("user_id", viewer == null ? -1 : viewer.id);
			Map<String, Object> meta = meta(r);
			meta.put("cred_status", s.hasCred(b.id, userId) ? "true" : "false");
			return ok(r, meta, wrapBlert(r, b));
		}
		case "get_credders": {
			Blert b = blert(r.i("blert_id", -1));
			List<User> credders = new ArrayList<User>();
			LinkedHashMap<Integer, Instant> given = s.creds.get(b.id);
			if (given != null)
				for (Integer uid : given.keySet())
					credders.add(0, s.users.get(uid));
			return list(r, credders, 0, u -> wrapUser(r, u));
		}
		case "build_share_email": {
			Blert b = blert(r.i("blert_id", -1));
			User owner = s.users.get(b.userId);
			String link = r.base + "/blerts/" + b.token;
			String body = "<p>Check out this blert by " + html(owner.name) + " on Hunting Scout:</p>"
					+ (blank(b.body) ? "" : "<p>" + html(b.body) + "</p>")
					+ "<p><a href=\"" + link + "\">" + link + "</a></p>";
			return ok(r, Json.obj("email", Json.obj("subject", "A blert by " + owner.name + " on Hunting Scout", "body", body)));
		}
		case "nearme": {
			Double lat = r.d("latitude"), lng = r.d("longitude");
			if (lat == null || lng == null)
				throw fail("No location", "Latitude and longitude are needed.");
			Instant since = StubServer.now().minusSeconds(3600L * r.i("hours_ago", 72));
			List<Blert> found = near(r, viewer, lat, lng);
			found.removeIf(b -> b.createdAt.isBefore(since));
			found.sort(Comparator.comparingDouble(b -> km(lat, lng, b.latitude, b.longitude)));
			return blertList(r, found);
		}
		case "popular": {
			List<Blert> found = filter(b -> inFeeds(b, viewer) && (b.forcePopular || s.credCount(b.id) > 0));
			found.sort(Comparator.comparing((Blert b) -> !b.forcePopular).thenComparing(b -> -s.credCount(b.id))
					.thenComparing(b -> -b.id));
			return blertList(r, found);
		}
		case "search": {
			int userId = r.i("user_id", 0), localeId = r.i("waterbody_id", 0), specieId = r.i("specie_id", 0);
			boolean credded = r.flag("credded"), shared = r.flag("has_shared_loc"), intel = r.flag("has_intel");
			return blertList(r, filter(b -> (userId <= 0 || (credded ? s.hasCred(b.id, userId) : b.userId == userId))
					&& (localeId <= 0 || b.waterbodyId == localeId) && (specieId <= 0 || b.specieId == specieId)
					&& (!shared || s.hasSharedLocation(b)) && (!intel || b.hasIntel)));
		}
		case "feed": {
			User u = r.p("user_id") != null ? user(r.i("user_id", -1)) : needUser(r);
			return blertList(r, feedOf(u));
		}
		case "featured": {
			int userId = r.i("user_id", -1);
			return blertList(r, filter(b -> b.featured && b.userId == userId));
		}
		default:
			throw notFound(r);
		}
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// A change always moves updated_at forward, also within the second of the last one, so that
	// the app's object manager takes the changed copy as the newest.
	private static void touch(Blert b) {
		Instant now = StubServer.now();
		b.updatedAt = b.updatedAt != null && !now.isAfter(b.updatedAt) ? b.updatedAt.plusSeconds(1) : now;
	}

	private Blert ownBlert(User u, Blert b) {
		if (b.userId != u.id)
			throw fail("Not allowed", "Only the author can change this blert.");
		return b;
	}

	/** As the app's canAuthedUserEdit: the author, or a moderator. */
	private Blert editableBlert(User u, Blert b) {
		return moderator(u) ? b : ownBlert(u, b);
	}

	/** Level proteamplus or above. */
	private static boolean moderator(User u) {
		String level = u.accountLevel == null ? "" : u.accountLevel.toLowerCase(java.util.Locale.US);
		return level.equals("proteamplus") || level.equals("staff") || level.equals("admin");
	}

	private Resp createBlert(Req r, User u) {
		int photoId = r.i("photo_id", 0);
		Blert b = new Blert();
		b.blertType = r.i("blert[blert_type]", photoId > 0 ? 0 : 1);
		b.body = r.p("blert[body]", "");
		// A text blert may carry a photo too: the picture the app makes of its text.
		if (b.blertType == 0 || photoId > 0) {
			Photo p = s.photos.get(photoId);
			if (p == null || p.userId != u.id || p.blertId > 0)
				throw fail("Photo missing", "Upload a photo before posting a photo blert.");
			b.photoIds.add(p.id);
		}
		if (b.blertType != 0 && blank(b.body)) {
			throw fail("Text missing", "A text blert needs some text.");
		}
		b.id = s.nextId();
		b.userId = u.id;
		String token;
		do
			token = s.randomToken(8);
		while (tokenTaken(token));
		b.token = token;
		b.createdAt = StubServer.now();
		applyBlertParams(r, b);
		for (Integer pid : b.photoIds)
			s.photos.get(pid).blertId = b.id;
		s.blerts.put(b.id, b);
		return ok(r, wrapBlert(r, b));
	}

	private boolean tokenTaken(String token) {
		for (Blert b : s.blerts.values())
			if (b.token.equals(token))
				return true;
		return false;
	}

	private Resp editBlert(Req r, Blert b) {
		applyBlertParams(r, b);
		return ok(r, wrapBlert(r, b));
	}

	/** The fields createBlert and editBlert share; absent ones keep their value. */
	private void applyBlertParams(Req r, Blert b) {
		int specieId = r.i("blert[specie_id]", 0), localeId = r.i("blert[waterbody_id]", 0);
		if (specieId > 0 && !s.species.containsKey(specieId))
			throw fail("Unknown species", "No such species.");
		if (localeId > 0 && !s.locales.containsKey(localeId))
			throw fail("Unknown location", "No such location.");
		if (specieId > 0)
			b.specieId = specieId;
		if (localeId > 0)
			b.waterbodyId = localeId;
		b.body = r.p("blert[body]", b.body);
		b.secondaryText = r.p("blert[secondary_text]", b.secondaryText);
		if (r.p("blert[latitude]") != null || r.p("blert[longitude]") != null) {
			b.latitude = r.d("blert[latitude]");
			b.longitude = r.d("blert[longitude]");
			if (b.latitude == null || b.longitude == null)
				b.latitude = b.longitude = null;
		}
		if (r.p("blert[location_public]") != null)
			b.locationPublic = r.flag("blert[location_public]") && b.latitude != null;
		if (r.p("blert[is_muted]") != null)
			b.isMuted = r.flag("blert[is_muted]");
		if (r.p("blert[has_intel]") != null)
			b.hasIntel = r.flag("blert[has_intel]");
		if (r.p("blert[force_popular]") != null)
			b.forcePopular = r.flag("blert[force_popular]");
		touch(b);
	}

	// ---- channels ----

	private Resp channels(Req r) {
		if (!r.method.equals("GET"))
			throw notFound(r);
		User viewer = viewer(r);
		if (r.seg.length == 1)
			return list(r, s.channels, 0, c -> Json.obj("channel", Json.obj("name", c.name, "token", c.token)));
		switch (r.seg[1]) {
		case "latest":
			return blertList(r, filter(b -> inFeeds(b, viewer) && b.blertType == 0));
		case "following":
			return blertList(r, viewer == null ? new ArrayList<Blert>() : feedOf(viewer));
		case "question_forum":
			return blertList(r, filter(b -> inFeeds(b, viewer) && b.blertType == 1));
		case "blerts_near_me": {
			Double lat = r.d("latitude"), lng = r.d("longitude");
			if (lat == null || lng == null)
				throw fail("No location", "Latitude and longitude are needed.");
			return blertList(r, near(r, viewer, lat, lng));
		}
		default:
			throw fail("Not found", "No such channel.");
		}
	}

	// ---- comments ----

	private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_.-]+)");

	private Resp comments(Req r) {
		String op = r.seg.length > 1 ? r.seg[1] : "";
		if (op.equals("search") && r.method.equals("GET")) {
			Blert b = blert(r.i("blert_id", -1));
			List<Comment> found = new ArrayList<Comment>();
			for (Comment c : s.comments.values())
				if (c.blertId == b.id)
					found.add(0, c);
			return list(r, found, 0, c -> Json.obj("comment", commentJson(r, c)));
		}
		if (op.isEmpty() && r.method.equals("POST")) {
			User u = needUser(r);
			Blert b = blert(r.i("blert_id", -1));
			String body = r.p("comment[body]");
			if (blank(body))
				throw fail("Empty comment", "Write something first.");
			Comment c = new Comment();
			c.id = s.nextId();
			c.blertId = b.id;
			c.userId = u.id;
			c.body = body;
			c.createdAt = StubServer.now();
			s.comments.put(c.id, c);
			touch(b);
			s.addActivity(b.userId, u.id, 2, b.id, u.name + " commented on your blert: " + body);
			Set<Integer> told = new HashSet<Integer>();
			Matcher mention = MENTION.matcher(body);
			while (mention.find()) {
				User named = s.userByName(mention.group(1));
				if (named != null && named.id != b.userId && told.add(named.id))
					s.addActivity(named.id, u.id, 4, b.id, u.name + " mentioned you: " + body);
			}
			return ok(r, Json.obj("comment", commentJson(r, c)));
		}
		int commentId = id(op);
		if (commentId > 0 && r.method.equals("DELETE")) {
			User u = needUser(r);
			Comment c = s.comments.get(commentId);
			if (c == null)
				throw fail("Not found", "That comment no longer exists.");
			// As the app's canAuthedUserDelete: the author, or a moderator.
			if (c.userId != u.id && !moderator(u))
				throw fail("Not allowed", "Only the author can delete this comment.");
			s.comments.remove(c.id);
			return ok(r, null);
		}
		throw notFound(r);
	}

	// ---- users ----

	private Resp users(Req r) {
		String op = r.seg.length > 1 ? r.seg[1] : "";
		boolean get = r.method.equals("GET");
		int userId = id(op);
		if (userId > 0 && r.seg.length == 3 && get) {
			User u = user(userId);
			if (r.seg[2].equals("details")) {
				Map<String, Object> meta = meta(r);
				counts(meta, filter(b -> b.userId == u.id), s.followersOf(u.id).size());
				return ok(r, meta, wrapUser(r, u));
			}
			if (r.seg[2].equals("stats"))
				return ok(r, Json.obj("stats", userStats(r, u)));
		}
		switch (op + " " + r.method) {
		case "find GET": {
			User u = r.p("user_id") != null ? s.users.get(r.i("user_id", -1)) : s.userByName(r.p("user_name"));
			if (u == null)
				throw fail("Not found", "No such user.");
			return ok(r, wrapUser(r, u));
		}
		case "search GET": {
			String q = r.p("query", "").trim().toLowerCase();
			List<User> found = new ArrayList<User>();
			for (User u : s.users.values())
				if (u.name.toLowerCase().contains(q) || u.fullName.toLowerCase().contains(q))
					found.add(u);
			found.sort(Comparator.comparing(u -> u.name.toLowerCase()));
			return list(r, found, 20, u -> wrapUser(r, u));
		}
		case "follower_of GET":
			return list(r, s.followersOf(user(r.i("subject_user_id", -1)).id), 0, u -> wrapUser(r, u));
		case "followed_by GET":
			return list(r, s.followedBy(user(r.i("subject_user_id", -1)).id), 0, u -> wrapUser(r, u));
		case "follow POST": {
			User me = needUser(r);
			User other = user(r.i("followed_user_id", -1));
			if (other == me)
				throw fail("Not allowed", "You can't follow yourself.");
			LinkedHashMap<Integer, Instant> mine = s.userFollows.computeIfAbsent(me.id, k -> new LinkedHashMap<Integer, Instant>());
			boolean follow = r.flag("follow_status");
			if (follow && !mine.containsKey(other.id)) {
				mine.put(other.id, StubServer.now());
				s.addActivity(other.id, me.id, 3, 0, me.name + " started following you.");
			} else if (!follow) {
				mine.remove(other.id);
			}
			Map<String, Object> meta = meta(r);
			meta.put("follow_status", String.valueOf(follow));
			return ok(r, meta, wrapUser(r, other));
		}
		case "follow_status GET": {
			User subject = user(r.i("subject_user_id", -1));
			Map<String, Object> meta = meta(r);
			meta.put("follow_status", String.valueOf(s.follows(r.i("follower_user_id", -1), subject.id)));
			return ok(r, meta, wrapUser(r, subject));
		}
		case "muted_by GET": {
			List<User> found = new ArrayList<User>();
			LinkedHashSet<Integer> muted = s.mutes.get(user(r.i("user_id", -1)).id);
			if (muted != null)
				for (Integer id : muted)
					found.add(s.users.get(id));
			return list(r, found, 0, u -> wrapUser(r, u));
		}
		case "muted_for GET": {
			int mutedId = user(r.i("user_id", -1)).id;
			List<User> found = new ArrayList<User>();
			for (User u : s.users.values())
				if (s.isMuted(u.id, mutedId))
					found.add(u);
			return list(r, found, 0, u -> wrapUser(r, u));
		}
		case "mute POST": {
			User me = needUser(r);
			User other = user(r.i("muted_user_id", -1));
			boolean mute = r.flag("mute_status");
			LinkedHashSet<Integer> mine = s.mutes.computeIfAbsent(me.id, k -> new LinkedHashSet<Integer>());
			if (mute && other != me)
				mine.add(other.id);
			else
				mine.remove(other.id);
			Map<String, Object> meta = meta(r);
			meta.put("mute_status", String.valueOf(mine.contains(other.id)));
			return ok(r, meta, wrapUser(r, other));
		}
		case "mute_status GET": {
			User other = user(r.i("muted_user_id", -1));
			Map<String, Object> meta = meta(r);
			meta.put("mute_status", String.valueOf(s.isMuted(r.i("muter_user_id", -1), other.id)));
			return ok(r, meta, wrapUser(r, other));
		}
		default:
			throw notFound(r);
		}
	}

	private static Map<String, Object> row(String title, int value) {
		return Json.obj("title", title, "title_image", "", "value", value);
	}

	private static Map<String, Object> section(String name, String type, List<Object> data) {
		return Json.obj("section", Json.obj("name", name, "type", type, "data", data));
	}

	private List<Object> topBlerts(Req r, List<Blert> blerts) {
		List<Blert> sorted = new ArrayList<Blert>(blerts);
		sorted.sort(Comparator.comparing((Blert b) -> -s.credCount(b.id)).thenComparing(b -> -b.id));
		List<Object> data = Json.arr();
		for (Blert b : sorted.subList(0, Math.min(3, sorted.size())))
			data.add(wrapBlert(r, b));
		return data;
	}

	private List<Object> userStats(Req r, User u) {
		List<Blert> mine = filter(b -> b.userId == u.id);
		int credReceived = 0, credGiven = 0, commentsMade = 0;
		for (Blert b : mine)
			credReceived += s.credCount(b.id);
		for (Blert b : s.blerts.values())
			if (s.hasCred(b.id, u.id))
				credGiven++;
		for (Comment c : s.comments.values())
			if (c.userId == u.id)
				commentsMade++;
		List<User> followers = s.followersOf(u.id);
		List<Object> summary = Json.arr();
		summary.add(row("Blerts", mine.size()));
		summary.add(row("Followers", followers.size()));
		summary.add(row("Following", s.followedBy(u.id).size()));
		summary.add(row("Cred Received", credReceived));
		summary.add(row("Cred Given", credGiven));
		summary.add(row("Comments", commentsMade));
		List<Object> recent = Json.arr();
		for (User f : followers.subList(0, Math.min(5, followers.size())))
			recent.add(wrapUser(r, f));
		List<Object> sections = Json.arr();
		sections.add(section("Summary", "list", summary));
		sections.add(section("Top Blerts", "blert", topBlerts(r, mine)));
		sections.add(section("Recent Followers", "users", recent));
		return sections;
	}

	private List<Object> localeStats(Req r, Locale l) {
		List<Blert> here = filter(b -> b.waterbodyId == l.id);
		Set<Integer> species = new HashSet<Integer>();
		Map<Integer, Integer> perUser = new LinkedHashMap<Integer, Integer>();
		for (Blert b : here) {
			if (b.specieId > 0)
				species.add(b.specieId);
			perUser.merge(b.userId, 1, Integer::sum);
		}
		List<Object> summary = Json.arr();
		summary.add(row("Blerts", here.size()));
		summary.add(row("Followers", s.localeFollowers(l.id).size()));
		summary.add(row("Species", species.size()));
		summary.add(row("Hunters", perUser.size()));
		List<Integer> hunters = new ArrayList<Integer>(perUser.keySet());
		hunters.sort(Comparator.comparing((Integer id) -> -perUser.get(id)));
		List<Object> top = Json.arr();
		for (Integer id : hunters.subList(0, Math.min(5, hunters.size())))
			top.add(wrapUser(r, s.users.get(id)));
		List<Object> sections = Json.arr();
		sections.add(section("Summary", "list", summary));
		sections.add(section("Top Blerts", "blert", topBlerts(r, here)));
		sections.add(section("Top Hunters", "users", top));
		return sections;
	}

	// ---- locales and maps ----

	private Resp localeList(Req r, Map<String, Object> meta, List<Locale> found) {
		return list(r, meta, found, 0, l -> Json.obj("waterbody", localeJson(l)));
	}

	private Resp locales(Req r) {
		String op = r.seg.length > 1 ? r.seg[1] : "";
		boolean get = r.method.equals("GET");
		int localeId = id(op);
		if (localeId > 0 && r.seg.length == 3 && get) {
			Locale l = locale(localeId);
			switch (r.seg[2]) {
			case "details": {
				Map<String, Object> meta = meta(r);
				counts(meta, filter(b -> b.waterbodyId == l.id), s.localeFollowers(l.id).size());
				return ok(r, meta, Json.obj("waterbody", localeJson(l)));
			}
			case "stats":
				return ok(r, Json.obj("stats", localeStats(r, l)));
			case "featured_blerts":
				return blertList(r, filter(b -> b.featured && b.waterbodyId == l.id));
			default:
				throw notFound(r);
			}
		}
		switch (op + " " + r.method) {
		case " GET": {
			int regionId = r.i("region_id", 0);
			List<Locale> found = new ArrayList<Locale>();
			for (Locale l : s.locales.values())
				if (regionId <= 0 || l.regionId == regionId)
					found.add(l);
			found.sort(Comparator.comparing(l -> l.name));
			return localeList(r, meta(r), found);
		}
		case "nearme GET": {
			Double lat = r.d("latitude"), lng = r.d("longitude");
			if (lat == null || lng == null)
				throw fail("No location", "Latitude and longitude are needed.");
			List<Locale> found = new ArrayList<Locale>();
			for (Locale l : s.locales.values())
				if (km(lat, lng, l.latitude, l.longitude) <= NEAR_KM)
					found.add(l);
			found.sort(Comparator.comparingDouble(l -> km(lat, lng, l.latitude, l.longitude)));
			return localeList(r, meta(r), found);
		}
		case "bbox GET": {
			double[] box = box(r);
			List<Locale> found = new ArrayList<Locale>();
			for (Locale l : s.locales.values())
				if (inBox(box, l.latitude, l.longitude))
					found.add(l);
			return localeList(r, meta(r), found);
		}
		case "followed_by GET":
			return list(r, s.localeFollowers(locale(r.i("locale_id", -1)).id), 0, u -> wrapUser(r, u));
		case "follower_of GET": {
			List<Locale> found = new ArrayList<Locale>();
			LinkedHashMap<Integer, Instant> followed = s.localeFollows.get(user(r.i("user_id", -1)).id);
			if (followed != null)
				for (Integer id : followed.keySet())
					found.add(0, s.locales.get(id));
			return localeList(r, meta(r), found);
		}
		case "follow POST": {
			User me = needUser(r);
			Locale l = locale(r.i("locale_id", -1));
			LinkedHashMap<Integer, Instant> mine = s.localeFollows.computeIfAbsent(me.id, k -> new LinkedHashMap<Integer, Instant>());
			boolean follow = r.flag("follow_status");
			if (follow)
				mine.putIfAbsent(l.id, StubServer.now());
			else
				mine.remove(l.id);
			Map<String, Object> meta = meta(r);
			meta.put("follow_status", String.valueOf(follow));
			// no result: the app keeps its locale (counts from details) and moves the follower count by one
			return ok(r, meta, null);
		}
		case "follow_status GET": {
			Locale l = locale(r.i("locale_id", -1));
			Map<String, Object> meta = meta(r);
			meta.put("follow_status", String.valueOf(s.followsLocale(r.i("user_id", -1), l.id)));
			return ok(r, meta, null);
		}
		default:
			throw notFound(r);
		}
	}

	/** ne and sw ("lat,lng") as {north, east, south, west}. */
	private static double[] box(Req r) {
		try {
			String[] ne = r.p("ne").split(","), sw = r.p("sw").split(",");
			return new double[] { Double.parseDouble(ne[0].trim()), Double.parseDouble(ne[1].trim()),
					Double.parseDouble(sw[0].trim()), Double.parseDouble(sw[1].trim()) };
		} catch (RuntimeException e) {
			throw fail("Bad area", "ne and sw must be given as latitude,longitude.");
		}
	}

	private static boolean inBox(double[] box, double lat, double lng) {
		boolean lngIn = box[3] <= box[1] ? lng >= box[3] && lng <= box[1] : lng >= box[3] || lng <= box[1];
		return lat <= box[0] && lat >= box[2] && lngIn;
	}

	private Resp maps(Req r) {
		if (!r.method.equals("GET"))
			throw notFound(r);
		User viewer = viewer(r);
		double[] box = box(r);
		String filter = r.p("blert_filter", "");
		Instant from = StubServer.parseDate(r.p("start_date")), to = StubServer.parseDate(r.p("end_date"));
		Set<Integer> species = new HashSet<Integer>();
		for (String id : r.p("blert_species", "").split(","))
			if (id(id.trim()) > 0)
				species.add(id(id.trim()));
		int localeId = r.i("locale_id", 0);
		Predicate<Blert> matches = b -> (from == null || !b.createdAt.isBefore(from)) && (to == null || !b.createdAt.isAfter(to))
				&& (species.isEmpty() || species.contains(b.specieId)) && (localeId <= 0 || b.waterbodyId == localeId);
		if (r.p("results", "blerts").equals("locales")) {
			List<Locale> found = new ArrayList<Locale>();
			for (Locale l : s.locales.values())
				if (inBox(box, l.latitude, l.longitude))
					found.add(l);
			List<Blert> exact = filter(b -> matches.test(b) && s.hasSharedLocation(b) && inBox(box, b.latitude, b.longitude));
			Map<String, Object> meta = meta(r);
			meta.put("blerts_location_public", exact.size());
			return localeList(r, meta, found);
		}
		if (filter.equals("locales")) {
			// the blerts at the box's waterbodies, as the waterbody pins count them
			return blertList(r, meta(r), filter(b -> matches.test(b) && s.locales.containsKey(b.waterbodyId)
					&& inBox(box, s.locales.get(b.waterbodyId).latitude, s.locales.get(b.waterbodyId).longitude)), 0);
		}
		boolean mine = filter.equals("my"), onlyPublic = filter.equals("public");
		List<Blert> found = filter(b -> b.latitude != null && inBox(box, b.latitude, b.longitude) && matches.test(b)
				&& (mine ? viewer != null && b.userId == viewer.id
						: b.locationPublic || (!onlyPublic && viewer != null && b.userId == viewer.id)));
		return blertList(r, meta(r), found, 0);
	}

	// ---- private messages and conversations ----

	private Message ownMessage(User me, int id) {
		Message m = s.messages.get(id);
		if (m == null || m.deletedFor.contains(me.id) || (m.fromId != me.id && m.toId != me.id))
			throw fail("Not found", "That message no longer exists.");
		return m;
	}

	/** Marks the viewer's received messages of the page as read. */
	private Resp messageList(Req r, User me, List<Message> msgs) {
		Resp resp = list(r, msgs, 20, m -> Json.obj("private_message", messageJson(r, m)));
		Map<?, ?> meta = (Map<?, ?>) resp.body.get("metadata");
		int page = (Integer) meta.get("page"), perPage = (Integer) meta.get("results_per_page");
		Instant now = StubServer.now();
		for (Message m : msgs.subList(Math.min(msgs.size(), (page - 1) * perPage), Math.min(msgs.size(), page * perPage)))
			if (m.toId == me.id && m.readAt == null)
				m.readAt = now;
		return resp;
	}

	private Resp privateMessages(Req r) {
		User me = needUser(r);
		String op = r.seg.length > 1 ? r.seg[1] : "";
		if (op.isEmpty() && r.method.equals("GET")) {
			int otherId = r.i("user_id", 0);
			Instant from = StubServer.parseDate(r.p("start_date")), to = StubServer.parseDate(r.p("end_date"));
			List<Message> found = new ArrayList<Message>();
			for (Message m : s.messages.values())
				if (!m.deletedFor.contains(me.id) && (m.fromId == me.id || m.toId == me.id)
						&& (otherId <= 0 || m.fromId == otherId || m.toId == otherId)
						&& (from == null || !m.createdAt.isBefore(from)) && (to == null || !m.createdAt.isAfter(to)))
					found.add(0, m);
			return messageList(r, me, found);
		}
		if (op.isEmpty() && r.method.equals("POST")) {
			User to = user(r.i("private_message[to_user_id]", -1));
			String body = r.p("private_message[body]");
			if (to == me)
				throw fail("Not allowed", "You can't message yourself.");
			if (blank(body))
				throw fail("Empty message", "Write something first.");
			Conversation c = s.conversationBetween(me.id, to.id, true);
			Message m = new Message();
			m.id = s.nextId();
			m.conversationId = c.id;
			m.fromId = me.id;
			m.toId = to.id;
			m.body = body;
			m.createdAt = StubServer.now();
			s.messages.put(m.id, m);
			c.lastMessageAt = m.createdAt;
			s.addActivity(to.id, me.id, 5, 0, me.name + " sent you a message.");
			return ok(r, Json.obj("private_message", messageJson(r, m)));
		}
		if (op.equals("received_since_last_checked") && r.method.equals("GET")) {
			List<Message> found = new ArrayList<Message>();
			for (Message m : s.messages.values())
				if (m.toId == me.id && !m.deletedFor.contains(me.id) && m.createdAt.isAfter(me.lastCheckedMessages))
					found.add(0, m);
			me.lastCheckedMessages = StubServer.now();
			return list(r, found, 0, m -> Json.obj("private_message", messageJson(r, m)));
		}
		int messageId = id(op);
		if (messageId > 0 && r.method.equals("PUT")) {
			Message m = ownMessage(me, messageId);
			if (r.p("private_message[flagged]") != null)
				m.flagged = r.flag("private_message[flagged]");
			return ok(r, Json.obj("private_message", messageJson(r, m)));
		}
		if (messageId > 0 && r.method.equals("DELETE")) {
			ownMessage(me, messageId).deletedFor.add(me.id);
			return ok(r, null);
		}
		throw notFound(r);
	}

	private Conversation ownConversation(User me, int id) {
		Conversation c = s.conversations.get(id);
		if (c == null || (c.userA != me.id && c.userB != me.id))
			throw fail("Not found", "No such conversation.");
		return c;
	}

	private Resp conversations(Req r) {
		User me = needUser(r);
		String op = r.seg.length > 1 ? r.seg[1] : "";
		if (!r.method.equals("GET"))
			throw notFound(r);
		if (op.isEmpty()) {
			List<Conversation> found = new ArrayList<Conversation>();
			for (Conversation c : s.conversations.values())
				if ((c.userA == me.id || c.userB == me.id) && !s.messagesOf(c, me.id).isEmpty())
					found.add(c);
			found.sort(Comparator.comparing((Conversation c) -> c.lastMessageAt).reversed().thenComparing(c -> -c.id));
			return list(r, found, 0, c -> Json.obj("conversation", conversationJson(r, c, me)));
		}
		if (op.equals("search"))
			return ok(r, Json.obj("conversation", conversationJson(r, ownConversation(me, r.i("conversation_id", -1)), me)));
		Conversation c = ownConversation(me, id(op));
		return messageList(r, me, s.messagesOf(c, me.id));
	}

	// ---- activities, purchases, shares ----

	private Resp activities(Req r) {
		if (!(r.seg.length > 1 && r.seg[1].equals("recent") && r.method.equals("GET")))
			throw notFound(r);
		User me = needUser(r);
		// start_date is the app's last-fetch mark, renewed after every page (FSActivityListFragment),
		// not a bound: recent activity is all of the user's, newest first, paged.
		List<Activity> found = new ArrayList<Activity>();
		for (Activity a : s.activities)
			if (a.userId == me.id)
				found.add(0, a);
		return list(r, found, 100, a -> {
			Blert b = s.blerts.get(a.blertId);
			return Json.obj("activity", Json.obj("id", a.id, "created_at", StubServer.iso(a.createdAt), "activity_type", a.type,
					"body", a.body, "blert", b == null ? null : blertJson(r, b), "user", userJson(r, s.users.get(a.actorId))));
		});
	}

	private Resp purchases(Req r) {
		if (r.seg.length == 1 && r.method.equals("GET"))
			return list(r, s.products, 0, p -> Json.obj("play_store_product", Json.obj("id", p.id, "title", p.title,
					"play_store_product_id", p.productId, "description", p.description, "price", p.price,
					"expires_in_days", p.expiresInDays, "subscription", p.subscription)));
		if (!(r.seg.length == 2 && r.seg[1].equals("verify") && r.method.equals("POST")))
			throw notFound(r);
		User me = needUser(r);
		String productId = r.p("productId");
		boolean known = false;
		for (Store.Product p : s.products)
			known |= p.productId.equals(productId);
		Store.Receipt receipt = new Store.Receipt();
		receipt.userId = me.id;
		receipt.packageName = r.p("packageName");
		receipt.productId = productId;
		receipt.token = r.p("token");
		receipt.purchaseDate = r.p("purchase_date");
		receipt.verified = known && StubServer.purchasesVerified();
		s.receipts.add(receipt);
		if (receipt.verified)
			me.gold = true;
		Map<String, Object> meta = meta(r);
		meta.put("purchase_verified", receipt.verified);
		Map<String, Object> body = Json.obj("metadata", meta, "result", Json.obj("play_store_receipt",
				Json.obj("play_store_product_id", productId, "verified", receipt.verified)));
		if (!receipt.verified)
			body.put("error", Json.obj("title", "Purchase not verified", "description",
					known ? "The purchase could not be verified with Google Play." : "Unknown product."));
		return new Resp(200, body);
	}

	private Resp shares(Req r) {
		String kind = r.seg.length == 2 ? r.seg[1] : "";
		String recipients = kind.equals("email_application") ? r.p("email") : kind.equals("sms_application") ? r.p("sms") : null;
		if (!r.method.equals("POST") || (!kind.equals("email_application") && !kind.equals("sms_application")))
			throw notFound(r);
		if (blank(recipients))
			throw fail("Nobody to invite", "Choose at least one contact.");
		User me = viewer(r);
		Store.Share share = new Store.Share();
		share.userId = me == null ? 0 : me.id;
		share.kind = kind;
		share.recipients = recipients;
		share.createdAt = StubServer.now();
		s.shares.add(share);
		return ok(r, null);
	}
}
