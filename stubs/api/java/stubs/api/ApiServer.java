/*
 * Stands in for the app's API server, which can't be had: a small working replacement for the tests and the
 * start command. JDK HttpServer and org.json only; the state lives in memory, seeded from stubs/api/seed.json
 * (or the file the system property "stubs.api.seed" names). Routes: stubs/api/ROUTES.md.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

	/** A route: reads the form fields, works on the state, returns a JSONArray, one JSONObject row or null (no rows). */
	interface Route {
		Object run(Map<String, String> f) throws Exception;
	}

	/** Ends a request with an error status (the body is then {"data":[]}). */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			super("HTTP " + code, null, false, false);
			this.code = code;
		}
	}

	/** One person's enrolment in an event. */
	static final class Enr {
		int role = 1;
		boolean priv;
		final Set<Integer> tags = new TreeSet<Integer>(), favorites = new TreeSet<Integer>();
	}

	static final int STAFF = 6, PAGE = 25;
	static final String[] DATE_KEYS = {"dateBegin", "dateEnd", "enrollmentEnd", "date", "timestamp"};

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final long now = System.currentTimeMillis() / 1000, midnight = now - Math.floorMod(now - 3 * 3600, 86400L);

	// The state. Rows are JSON objects keyed by their id; links are sets of ids.
	private final Map<Integer, JSONObject> people = new LinkedHashMap<Integer, JSONObject>(),
			events = new LinkedHashMap<Integer, JSONObject>(), activities = new LinkedHashMap<Integer, JSONObject>(),
			speakers = new LinkedHashMap<Integer, JSONObject>(), tags = new LinkedHashMap<Integer, JSONObject>(),
			ads = new LinkedHashMap<Integer, JSONObject>(), quizzes = new LinkedHashMap<Integer, JSONObject>(),
			questions = new LinkedHashMap<Integer, JSONObject>(), comments = new LinkedHashMap<Integer, JSONObject>(),
			chats = new LinkedHashMap<Integer, JSONObject>(), flow = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, Enr> enrolments = new LinkedHashMap<String, Enr>();          // "eventID:memberID"
	private final Map<Integer, Set<Integer>> attendees = new HashMap<Integer, Set<Integer>>(),  // activityID -> members
			present = new HashMap<Integer, Set<Integer>>();
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();           // "target:id:memberID" -> rating
	private final Map<String, Integer> answers = new HashMap<String, Integer>();           // "quizID:memberID" -> optionID
	private final Set<String> codes = new TreeSet<String>();                               // "eventID:memberID" gave the access code
	private final JSONArray tracking = new JSONArray(), messages = new JSONArray(), devices = new JSONArray();
	private int nextId = 1000;

	private ApiServer(int port) throws IOException {
		load();
		register();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		http.setExecutor(executor);
		http.start();
	}

	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The tracking records received, oldest first. */
	public synchronized JSONArray tracking() {
		return copy(tracking);
	}

	/** The messages staff sent, oldest first. */
	public synchronized JSONArray messages() {
		return copy(messages);
	}

	/** The devices bound for pushes, oldest first. */
	public synchronized JSONArray devices() {
		return copy(devices);
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in at http://127.0.0.1:" + server.getPort() + "/");
	}

	// HTTP

	private void answer(HttpExchange exchange) throws IOException {
		int code = 200;
		JSONArray data = new JSONArray();
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			Route route = routes.get(path);
			if (route == null) throw new Fail(404);
			Map<String, String> f = form(exchange);
			Object out;
			synchronized (this) {
				out = route.run(f);
			}
			if (out instanceof JSONArray) data = (JSONArray) out;
			else if (out != null) data.put(out);
		} catch (Fail e) {
			code = e.code;
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		byte[] body = ("{\"data\":" + data.toString() + "}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String all = (query == null ? "" : query) + "&" + new String(read(exchange.getRequestBody()), "UTF-8");
		for (String pair : all.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return f;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	// Seed

	private void load() throws IOException {
		String path = System.getProperty("stubs.api.seed", "stubs/api/seed.json");
		try {
			JSONObject seed = new JSONObject(new String(read(new FileInputStream(new File(path))), "UTF-8"));
			rows(seed, "people", "memberID", people);
			rows(seed, "events", "eventID", events);
			rows(seed, "activities", "activityID", activities);
			rows(seed, "speakers", "speakerID", speakers);
			rows(seed, "tags", "tagID", tags);
			rows(seed, "ads", "adID", ads);
			rows(seed, "quizzes", "quizID", quizzes);
			rows(seed, "questions", "questionID", questions);
			rows(seed, "comments", "commentID", comments);
			rows(seed, "chats", "chatID", chats);
			rows(seed, "flow", "flowID", flow);
			JSONArray list = seed.optJSONArray("enrolments");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject row = list.getJSONObject(i);
				Enr e = enrol(row.getInt("eventID"), row.getInt("memberID"));
				e.role = row.optInt("roleID", 1);
				e.priv = row.optInt("private", 0) == 1;
				e.tags.addAll(ids(row.optJSONArray("tags")));
				e.favorites.addAll(ids(row.optJSONArray("favorites")));
			}
			for (JSONObject a : activities.values()) {
				attendees.put(a.getInt("activityID"), new TreeSet<Integer>(ids(a.optJSONArray("attendees"))));
				a.remove("attendees");
			}
		} catch (JSONException e) {
			throw new IOException("bad seed " + path, e);
		}
	}

	private void rows(JSONObject seed, String name, String idKey, Map<Integer, JSONObject> into) throws JSONException {
		JSONArray list = seed.optJSONArray(name);
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject row = list.getJSONObject(i);
			for (String key : DATE_KEYS)
				if (row.has(key)) row.put(key, when(row.get(key)));
			into.put(row.getInt(idKey), row);
		}
	}

	/** Seed hours to epoch seconds: a number counts from today's midnight (GMT-3), "now-2" from the start. */
	private long when(Object hours) {
		String s = String.valueOf(hours).trim();
		if (s.startsWith("now")) return now + Math.round((s.length() > 3 ? Double.parseDouble(s.substring(3)) : 0) * 3600);
		return midnight + Math.round(Double.parseDouble(s) * 3600);
	}

	private static List<Integer> ids(JSONArray list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; list != null && i < list.length(); i++) ids.add(list.optInt(i));
		return ids;
	}

	// Helpers for routes

	private static JSONObject row(Object... keysAndValues) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A copy of the given keys of a row (all keys when none are given). */
	private static JSONObject pick(JSONObject from, String... keys) {
		JSONObject o = new JSONObject();
		try {
			if (keys.length == 0) {
				for (Iterator<String> it = from.keys(); it.hasNext(); ) {
					String k = it.next();
					o.put(k, from.get(k));
				}
			}
			for (String k : keys) if (from.has(k)) o.put(k, from.get(k));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static JSONArray copy(JSONArray from) {
		JSONArray o = new JSONArray();
		for (int i = 0; i < from.length(); i++) o.put(from.opt(i));
		return o;
	}

	private static String need(Map<String, String> f, String key) {
		String v = f.get(key);
		if (v == null || v.trim().isEmpty()) throw new Fail(409);
		return v.trim();
	}

	private static int id(Map<String, String> f, String key) {
		try {
			return Integer.parseInt(need(f, key));
		} catch (NumberFormatException e) {
			throw new Fail(404);
		}
	}

	private static <T> T found(T thing) {
		if (thing == null) throw new Fail(404);
		return thing;
	}

	/** The member the token names; 401 without a valid one. */
	private int user(Map<String, String> f) {
		Integer member = tokens.get(f.get("tokenID"));
		if (member == null) throw new Fail(401);
		return member;
	}

	/** The member of a valid token, 0 with no token; 401 for a bad one. */
	private int userOrGuest(Map<String, String> f) {
		return f.get("tokenID") == null || f.get("tokenID").isEmpty() ? 0 : user(f);
	}

	private JSONObject event(Map<String, String> f) {
		return found(events.get(id(f, "eventID")));
	}

	private JSONObject activity(Map<String, String> f) {
		return found(activities.get(id(f, "activityID")));
	}

	private Enr enrolment(int eventID, int memberID) {
		return enrolments.get(eventID + ":" + memberID);
	}

	private Enr enrol(int eventID, int memberID) {
		Enr e = enrolment(eventID, memberID);
		if (e == null) enrolments.put(eventID + ":" + memberID, e = new Enr());
		return e;
	}

	/** The token's member, who must be staff of the event; 401 otherwise. */
	private int staff(Map<String, String> f, int eventID) {
		int member = user(f);
		Enr e = enrolment(eventID, member);
		if (e == null || e.role != STAFF) throw new Fail(401);
		return member;
	}

	private String token(int member) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, member);
		return token;
	}

	private Set<Integer> set(Map<Integer, Set<Integer>> map, int key) {
		Set<Integer> s = map.get(key);
		if (s == null) map.put(key, s = new TreeSet<Integer>());
		return s;
	}

	private static List<JSONObject> sorted(Iterable<JSONObject> rows, final String key, final boolean descending) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : rows) list.add(r);
		// Newest first also among rows of the same second: the later one was added later.
		if (descending) Collections.reverse(list);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(a.optLong(key), b.optLong(key));
				return descending ? -c : c;
			}
		});
		return list;
	}

	private static JSONArray page(List<JSONObject> rows, Map<String, String> f) {
		int offset = 0;
		try {
			offset = Math.max(0, Integer.parseInt(f.containsKey("offset") ? f.get("offset").trim() : "0"));
		} catch (NumberFormatException ignored) {
		}
		JSONArray out = new JSONArray();
		for (int i = offset; i < rows.size() && i < offset + PAGE; i++) out.put(rows.get(i));
		return out;
	}

	private static boolean contains(JSONObject row, String query, String... keys) {
		for (String k : keys) if (row.optString(k).toLowerCase().contains(query.toLowerCase())) return true;
		return false;
	}

	private String name(int member) {
		JSONObject p = people.get(member);
		return p == null ? "" : p.optString("name");
	}

	// Rows as the app reads them

	private JSONObject personOut(int member, int eventID, int viewer) throws JSONException {
		JSONObject p = people.get(member);
		Enr e = enrolment(eventID, member), v = enrolment(eventID, viewer);
		JSONArray tagRows = new JSONArray();
		if (e != null) for (int t : e.tags) tagRows.put(pick(tags.get(t), "tagID", "name", "color"));
		return pick(p, "memberID", "name", "image", "headline", "email", "telephone", "facebookID", "linkedInID")
				.put("tags", tagRows)
				.put("favorite", v != null && v.favorites.contains(member))
				.put("roleID", e == null ? 1 : e.role);
	}

	/** The signed-in member's own row, with a fresh token. */
	private JSONObject signedIn(int member) throws JSONException {
		return personOut(member, 0, member).put("tokenID", token(member));
	}

	private JSONObject eventOut(JSONObject ev, int member) throws JSONException {
		Enr e = enrolment(ev.getInt("eventID"), member);
		return pick(ev, "eventID", "name", "nickname", "description", "cover", "address", "city", "state", "latitude",
				"longitude", "fugleman", "ticketURL", "email", "public")
				.put("dateBegin", ev.optString("dateBegin")).put("dateEnd", ev.optString("dateEnd"))
				.put("enrollmentEnd", ev.optString("enrollmentEnd"))
				.put("approved", e == null ? "-1" : "1");
	}

	private JSONObject activityOut(JSONObject a, int member) throws JSONException {
		return pick(a, "activityID", "eventID", "name", "description", "location")
				.put("dateBegin", a.optString("dateBegin")).put("dateEnd", a.optString("dateEnd"))
				.put("approved", set(attendees, a.getInt("activityID")).contains(member) ? "1" : "0");
	}

	private JSONObject speakerOut(JSONObject s) throws JSONException {
		JSONObject o = pick(s, "speakerID", "eventID", "name", "headline", "description", "image", "facebook", "linkedIn", "twitter");
		JSONArray acts = new JSONArray();
		for (int id : ids(s.optJSONArray("activities")))
			if (activities.containsKey(id)) acts.put(row("activityID", id));
		return o.put("activities", acts);
	}

	private JSONObject chatOut(JSONObject c) {
		return pick(c, "chatID", "eventID", "senderID", "receiverID", "message", "date", "viewed");
	}

	private void register() {
		// Person
		routes.put("person/signIn", f -> {
			String email = need(f, "email"), password = need(f, "password");
			JSONObject p = byKey("email", email);
			if (p == null || !p.optString("password").equals(password)) throw new Fail(401);
			return signedIn(p.getInt("memberID"));
		});
		routes.put("person/signUp", f -> {
			String name = need(f, "name"), email = need(f, "email"), password = need(f, "password");
			if (byKey("email", email) != null) throw new Fail(406);
			return signedIn(newPerson(name, email, password));
		});
		routes.put("person/signInWithFacebook", f -> social(f.get("facebookToken"), "facebookID"));
		routes.put("person/signInWithLinkedIn", f -> social(need(f, "linkedInToken"), "linkedInID"));
		routes.put("person/linkFacebook", f -> link(f, f.get("facebookToken"), "facebookID"));
		routes.put("person/linkLinkedIn", f -> link(f, f.get("linkedInToken"), "linkedInID"));
		routes.put("person/edit", f -> {
			int me = user(f);
			String key = need(f, "key"), value = f.containsKey("value") ? f.get("value").trim() : "";
			if (!Arrays.asList("name", "email", "telephone", "headline", "facebookID", "image").contains(key))
				throw new Fail(404);
			if ((key.equals("name") || key.equals("email")) && value.isEmpty()) throw new Fail(409);
			JSONObject other = key.equals("email") || key.equals("facebookID") && !value.isEmpty() && !value.equals("0")
					? byKey(key, value) : null;
			if (other != null && other.getInt("memberID") != me) throw new Fail(406);
			people.get(me).put(key, value);
			return null;
		});
		routes.put("person/bindDevice", f -> {
			devices.put(row("memberID", user(f), "deviceID", need(f, "deviceID"), "platform", f.get("platform")));
			return null;
		});
		routes.put("person/refresh", f -> {
			int me = user(f), eventID = event(f).getInt("eventID");
			return personOut(me, eventID, me).put("approved", enrolment(eventID, me) == null ? "-1" : "1");
		});
		routes.put("person/getPrivacy", f -> row("private", joined(f).priv ? 1 : 0));
		routes.put("person/setPrivacy", f -> {
			joined(f).priv = "1".equals(need(f, "private"));
			return null;
		});
		routes.put("person/addTag", f -> {
			int me = user(f);
			JSONObject tag = found(tags.get(id(f, "tagID")));
			found(enrolment(tag.getInt("eventID"), me)).tags.add(tag.getInt("tagID"));
			return null;
		});
		routes.put("person/setFavorite", f -> {
			Enr mine = joined(f);
			int other = found(people.get(id(f, "personID"))).getInt("memberID");
			if ("1".equals(need(f, "favorite"))) mine.favorites.add(other);
			else mine.favorites.remove(other);
			return null;
		});

		// Event
		routes.put("event/list", f -> page(eventsFor(0, false, null), f));
		routes.put("event/list.forPerson", f -> page(eventsFor(user(f), true, null), f));
		routes.put("event/find", f -> page(eventsFor(userOrGuest(f), false, need(f, "query")), f));
		routes.put("event/get", f -> eventOut(event(f), userOrGuest(f)));
		routes.put("event/edit", f -> {
			JSONObject ev = event(f);
			staff(f, ev.getInt("eventID"));
			String key = need(f, "key"), value = f.containsKey("value") ? f.get("value").trim() : "";
			if (!Arrays.asList("name", "description", "dateBegin", "dateEnd", "address").contains(key)) throw new Fail(404);
			if (value.isEmpty() && !key.equals("description") && !key.equals("address")) throw new Fail(409);
			ev.put(key, key.startsWith("date") ? seconds(value) : value);
			return null;
		});
		routes.put("event/checkCode", f -> {
			int me = user(f);
			JSONObject ev = event(f);
			if (!ev.optString("public").equals("1") && !ev.optString("accessCode").equals(f.get("code"))) throw new Fail(403);
			codes.add(ev.getInt("eventID") + ":" + me);
			return null;
		});
		routes.put("event/enroll", f -> {
			int me = user(f);
			JSONObject ev = event(f);
			int eventID = ev.getInt("eventID");
			if (enrolment(eventID, me) != null) return null;
			if (clock() > ev.optLong("enrollmentEnd")) throw new Fail(406);
			if (!ev.optString("public").equals("1") && !codes.contains(eventID + ":" + me)) throw new Fail(403);
			enrol(eventID, me);
			return null;
		});
		routes.put("event/tags", f -> {
			user(f);
			int eventID = event(f).getInt("eventID");
			JSONArray out = new JSONArray();
			for (JSONObject t : tags.values())
				if (t.getInt("eventID") == eventID) out.put(pick(t, "tagID", "name", "color"));
			return out;
		});
		routes.put("event/people", f -> {
			int me = user(f), eventID = event(f).getInt("eventID");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Map.Entry<String, Enr> e : enrolments.entrySet()) {
				int member = Integer.parseInt(e.getKey().split(":")[1]);
				if (e.getKey().startsWith(eventID + ":") && (!e.getValue().priv || member == me))
					list.add(personOut(member, eventID, me));
			}
			return byName(list);
		});
		routes.put("event/activities", f -> activitiesOf(event(f).getInt("eventID"), 0));
		routes.put("event/activities.forPerson", f -> activitiesOf(event(f).getInt("eventID"), user(f)));
		routes.put("event/speakers", f -> {
			int eventID = event(f).getInt("eventID");
			JSONArray out = new JSONArray();
			for (JSONObject s : speakers.values()) if (s.getInt("eventID") == eventID) out.put(speakerOut(s));
			return out;
		});
		routes.put("event/flow", f -> {
			int me = user(f), eventID = event(f).getInt("eventID");
			boolean social = "social".equals(f.get("selection")), isStaff = isStaff(eventID, me);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : sorted(flow.values(), "timestamp", true)) {
				String type = r.optString("categoryType");
				boolean internal = type.equals("activity") || type.equals("message") || type.equals("ad");
				if (r.getInt("eventID") != eventID || internal == social) continue;
				int to = r.optInt("activityID");
				if (type.equals("activity")) {
					JSONObject a = activities.get(to);
					if (a != null) rows.add(activityOut(a, me).put("categoryType", type).put("text", a.optString("name"))
							.put("timestamp", r.optLong("timestamp")));
				} else if (!type.equals("message") || to == 0 || isStaff || set(attendees, to).contains(me)) {
					rows.add(pick(r));
				}
			}
			return page(rows, f);
		});
		routes.put("event/sendMessage", f -> message(f, event(f), 0));
		routes.put("activity/sendMessage", f -> {
			JSONObject a = activity(f);
			return message(f, events.get(a.getInt("eventID")), a.getInt("activityID"));
		});
		routes.put("event/feedback", f -> rate(f, "event", event(f).getInt("eventID")));
		routes.put("activity/feedback", f -> rate(f, "activity", activity(f).getInt("activityID")));
		routes.put("event/feedback.pending", f -> {
			int me = user(f), id = id(f, "id");
			String target = f.get("target");
			if (target == null || target.isEmpty()) target = events.containsKey(id) ? "event" : "activity";
			JSONObject thing = (target.equals("event") ? events : activities).get(id);
			boolean in = thing != null && (target.equals("event") ? enrolment(id, me) != null : set(attendees, id).contains(me));
			if (!in || ratings.containsKey(target + ":" + id + ":" + me) || clock() < thing.optLong("dateBegin")) return null;
			return row("id", id, "target", target);
		});
		routes.put("ad/find", f -> {
			int eventID = event(f).getInt("eventID");
			JSONArray out = new JSONArray();
			for (JSONObject ad : ads.values()) if (ad.getInt("eventID") == eventID) out.put(pick(ad));
			return out;
		});

		// Activity
		routes.put("activity/get", f -> activityOut(activity(f), userOrGuest(f)));
		routes.put("activity/create", f -> {
			JSONObject ev = event(f);
			staff(f, ev.getInt("eventID"));
			String name = need(f, "name");
			int id = ++nextId;
			long begin = Math.max(ev.optLong("dateBegin"), clock() / 3600 * 3600);
			if (begin >= ev.optLong("dateEnd")) begin = ev.optLong("dateBegin");
			JSONObject a = row("activityID", id, "eventID", ev.getInt("eventID"), "name", name, "description", "",
					"location", "", "dateBegin", begin, "dateEnd", Math.min(begin + 3600, ev.optLong("dateEnd")));
			activities.put(id, a);
			flow.put(++nextId, row("flowID", nextId, "eventID", ev.getInt("eventID"), "categoryType", "activity",
					"activityID", id, "timestamp", clock()));
			return activityOut(a, 0);
		});
		routes.put("activity/edit", f -> {
			JSONObject a = activity(f), ev = events.get(a.getInt("eventID"));
			staff(f, a.getInt("eventID"));
			String key = need(f, "key"), value = f.containsKey("value") ? f.get("value").trim() : "";
			if (!Arrays.asList("name", "description", "dateBegin", "dateEnd", "location").contains(key)) throw new Fail(404);
			if (key.equals("name") && value.isEmpty()) throw new Fail(409);
			if (key.startsWith("date")) {
				long t = seconds(value);
				if (t < ev.optLong("dateBegin") || t > ev.optLong("dateEnd")) throw new Fail(406);
				a.put(key, t);
			} else a.put(key, value);
			return null;
		});
		routes.put("activity/remove", f -> {
			JSONObject a = activity(f);
			staff(f, a.getInt("eventID"));
			int id = a.getInt("activityID");
			activities.remove(id);
			attendees.remove(id);
			present.remove(id);
			return null;
		});
		routes.put("activity/enroll", f -> {
			int me = user(f);
			set(attendees, activity(f).getInt("activityID")).add(me);
			return null;
		});
		routes.put("activity/dismiss", f -> {
			int me = user(f);
			set(attendees, activity(f).getInt("activityID")).remove(me);
			return null;
		});
		routes.put("activity/speakers", f -> {
			int id = activity(f).getInt("activityID");
			JSONArray out = new JSONArray();
			for (JSONObject s : speakers.values()) if (ids(s.optJSONArray("activities")).contains(id)) out.put(speakerOut(s));
			return out;
		});
		routes.put("speaker/activities", f -> {
			int me = userOrGuest(f);
			JSONObject s = found(speakers.get(id(f, "speakerID")));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int id : ids(s.optJSONArray("activities")))
				if (activities.containsKey(id)) list.add(activityOut(activities.get(id), me));
			return new JSONArray(sorted(list, "dateBegin", false));
		});
		routes.put("activity/comments", f -> {
			user(f);
			int id = activity(f).getInt("activityID");
			JSONArray out = new JSONArray();
			for (JSONObject c : sorted(comments.values(), "date", false)) if (c.getInt("activityID") == id) out.put(commentOut(c));
			return out;
		});
		routes.put("activity/comment", f -> {
			int me = user(f), id = activity(f).getInt("activityID");
			JSONObject c = row("commentID", ++nextId, "activityID", id, "memberID", me, "text", need(f, "text"), "date", clock());
			comments.put(nextId, c);
			return commentOut(c);
		});
		routes.put("activity/people", f -> {
			JSONObject a = activity(f);
			staff(f, a.getInt("eventID"));
			int id = a.getInt("activityID");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int member : set(attendees, id))
				list.add(pick(people.get(member), "memberID", "name", "image", "headline")
						.put("present", set(present, id).contains(member) ? "1" : "0"));
			return byName(list);
		});
		routes.put("activity/presence", f -> {
			JSONObject a = activity(f);
			staff(f, a.getInt("eventID"));
			int member = id(f, "personID");
			if (!set(attendees, a.getInt("activityID")).contains(member)) throw new Fail(404);
			if ("1".equals(need(f, "present"))) set(present, a.getInt("activityID")).add(member);
			else set(present, a.getInt("activityID")).remove(member);
			return null;
		});

		// Questions, quizzes
		routes.put("question/find", f -> {
			int me = user(f);
			JSONObject a = activity(f);
			boolean isStaff = isStaff(a.getInt("eventID"), me);
			JSONArray out = new JSONArray();
			for (JSONObject q : sorted(questions.values(), "date", false))
				if (q.getInt("activityID") == a.getInt("activityID")
						&& (isStaff || q.optString("approved").equals("1") || q.getInt("memberID") == me))
					out.put(questionOut(q));
			return out;
		});
		routes.put("question/ask", f -> {
			int me = user(f), id = activity(f).getInt("activityID");
			JSONObject q = row("questionID", ++nextId, "activityID", id, "memberID", me, "text", need(f, "text"),
					"approved", "0", "date", clock());
			questions.put(nextId, q);
			return questionOut(q);
		});
		routes.put("question/approve", f -> {
			JSONObject q = question(f);
			q.put("approved", "1");
			return null;
		});
		routes.put("question/remove", f -> {
			questions.remove(question(f).getInt("questionID"));
			return null;
		});
		routes.put("quiz/find", f -> {
			int me = user(f), id = activity(f).getInt("activityID");
			JSONArray out = new JSONArray();
			for (JSONObject q : quizzes.values()) if (q.getInt("activityID") == id) out.put(quizOut(q, me, false));
			return out;
		});
		routes.put("quiz/get", f -> quizOut(found(quizzes.get(id(f, "quizID"))), user(f), true));
		routes.put("quiz/answer", f -> {
			int me = user(f);
			JSONObject q = found(quizzes.get(id(f, "quizID")));
			int option = id(f, "optionID");
			boolean known = false;
			for (int i = 0; i < q.getJSONArray("options").length(); i++)
				known |= q.getJSONArray("options").getJSONObject(i).getInt("optionID") == option;
			if (!known) throw new Fail(404);
			if (answers.containsKey(q.getInt("quizID") + ":" + me)) throw new Fail(406);
			answers.put(q.getInt("quizID") + ":" + me, option);
			return null;
		});

		// Chat
		routes.put("chat/list", f -> {
			int me = user(f), eventID = event(f).getInt("eventID");
			Map<Integer, JSONObject> last = new LinkedHashMap<Integer, JSONObject>();
			for (JSONObject c : sorted(chats.values(), "date", true)) {
				int other = c.getInt("senderID") == me ? c.getInt("receiverID") : c.getInt("senderID");
				if (c.getInt("eventID") == eventID && (c.getInt("senderID") == me || c.getInt("receiverID") == me)
						&& !last.containsKey(other))
					last.put(other, row("personID", other, "lastChat", chatOut(c)));
			}
			return new JSONArray(last.values());
		});
		routes.put("chat/history", f -> {
			int me = user(f), eventID = event(f).getInt("eventID"), other = id(f, "personID");
			JSONArray out = new JSONArray();
			for (JSONObject c : sorted(chats.values(), "date", false)) {
				if (c.getInt("eventID") != eventID) continue;
				boolean received = c.getInt("senderID") == other && c.getInt("receiverID") == me;
				if (!received && !(c.getInt("senderID") == me && c.getInt("receiverID") == other)) continue;
				out.put(chatOut(c));
				if (received) c.put("viewed", "1");
			}
			return out;
		});
		routes.put("chat/send", f -> {
			int me = user(f), eventID = event(f).getInt("eventID");
			int other = found(people.get(id(f, "personID"))).getInt("memberID");
			JSONObject c = row("chatID", ++nextId, "eventID", eventID, "senderID", me, "receiverID", other,
					"message", need(f, "message"), "date", clock(), "viewed", "0");
			chats.put(nextId, c);
			return chatOut(c);
		});
		routes.put("chat/setViewed", f -> {
			int me = user(f);
			JSONObject c = found(chats.get(id(f, "chatID")));
			if (c.getInt("receiverID") != me) throw new Fail(404);
			c.put("viewed", "1".equals(f.get("viewed")) ? "1" : "0");
			return null;
		});

		// Tracking
		routes.put("tracking/dispatch", f -> {
			int me = userOrGuest(f);
			JSONArray records = new JSONArray(need(f, "records"));
			for (int i = 0; i < records.length(); i++) tracking.put(records.getJSONObject(i).put("memberID", me));
			return null;
		});
	}

	// Route helpers

	private static long clock() {
		return System.currentTimeMillis() / 1000;
	}

	private static long seconds(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new Fail(406);
		}
	}

	private JSONObject byKey(String key, String value) {
		for (JSONObject p : people.values()) if (p.optString(key).equalsIgnoreCase(value)) return p;
		return null;
	}

	private int newPerson(String name, String email, String password) {
		int id = ++nextId;
		people.put(id, row("memberID", id, "name", name, "email", email, "password", password, "headline", "",
				"telephone", "", "image", "", "facebookID", "0", "linkedInID", "0"));
		return id;
	}

	/** "<id>:<email>", the stand-in token of the Facebook and LinkedIn sign-ins. */
	private static String[] socialToken(String token) {
		String[] parts = token == null ? new String[0] : token.trim().split(":", 2);
		if (parts.length != 2 || parts[0].isEmpty() || !parts[1].contains("@")) throw new Fail(401);
		return parts;
	}

	/** Sign-in by a social id: the person with that id, else with that email (linked now), else a new account. */
	private JSONObject social(String token, String key) throws JSONException {
		String[] t = socialToken(token);
		JSONObject p = byKey(key, t[0]);
		if (p == null) p = byKey("email", t[1]);
		if (p == null) p = people.get(newPerson(t[1].substring(0, t[1].indexOf('@')), t[1], UUID.randomUUID().toString()));
		p.put(key, t[0]);
		return signedIn(p.getInt("memberID"));
	}

	private JSONObject link(Map<String, String> f, String token, String key) throws JSONException {
		int me = user(f);
		String[] t = socialToken(token);
		JSONObject other = byKey(key, t[0]);
		if (other != null && other.getInt("memberID") != me) throw new Fail(406);
		people.get(me).put(key, t[0]);
		return personOut(me, 0, me).put("tokenID", f.get("tokenID"));
	}

	/** The token member's enrolment in the event named; 404 when not enrolled. */
	private Enr joined(Map<String, String> f) {
		int me = user(f);
		return found(enrolment(event(f).optInt("eventID"), me));
	}

	private boolean isStaff(int eventID, int member) {
		Enr e = enrolment(eventID, member);
		return e != null && e.role == STAFF;
	}

	private List<JSONObject> eventsFor(final int member, boolean bestFit, String query) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ev : sorted(events.values(), "dateBegin", false))
			if (query == null || contains(ev, query, "name", "nickname", "city")) list.add(eventOut(ev, member));
		if (bestFit) Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("approved").compareTo(b.optString("approved")) * -1;
			}
		});
		return list;
	}

	private JSONArray activitiesOf(int eventID, int member) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject a : sorted(activities.values(), "dateBegin", false))
			if (a.getInt("eventID") == eventID) out.put(activityOut(a, member));
		return out;
	}

	private static JSONArray byName(List<JSONObject> rows) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("name").compareToIgnoreCase(b.optString("name"));
			}
		});
		return new JSONArray(rows);
	}

	/** A staff message to the event (activityID 0) or to an activity's attendees: kept and put in the flow. */
	private Object message(Map<String, String> f, JSONObject ev, int activityID) {
		int me = staff(f, ev.optInt("eventID"));
		JSONObject m = row("flowID", ++nextId, "eventID", ev.optInt("eventID"), "categoryType", "message",
				"message", need(f, "message"), "senderID", String.valueOf(me), "senderName", name(me),
				"senderRole", String.valueOf(STAFF), "activityID", activityID, "timestamp", clock());
		flow.put(nextId, m);
		messages.put(pick(m));
		return null;
	}

	private Object rate(Map<String, String> f, String target, int id) {
		int me = user(f), rating;
		try {
			rating = Integer.parseInt(need(f, "rating"));
		} catch (NumberFormatException e) {
			throw new Fail(409);
		}
		if (rating < 1 || rating > 5) throw new Fail(409);
		ratings.put(target + ":" + id + ":" + me, rating);
		return null;
	}

	/** The question named, for staff of its event (401 otherwise). */
	private JSONObject question(Map<String, String> f) {
		user(f);
		JSONObject q = found(questions.get(id(f, "questionID")));
		staff(f, found(activities.get(q.optInt("activityID"))).optInt("eventID"));
		return q;
	}

	private JSONObject commentOut(JSONObject c) throws JSONException {
		JSONObject p = people.get(c.getInt("memberID"));
		return pick(c, "commentID", "activityID", "memberID", "text", "date")
				.put("name", p.optString("name")).put("image", p.optString("image"));
	}

	private JSONObject questionOut(JSONObject q) throws JSONException {
		return pick(q, "questionID", "activityID", "memberID", "text", "approved", "date")
				.put("memberName", name(q.getInt("memberID")));
	}

	private JSONObject quizOut(JSONObject q, int member, boolean withOptions) throws JSONException {
		Integer answered = answers.get(q.getInt("quizID") + ":" + member);
		JSONObject o = pick(q, "quizID", "activityID", "text").put("answered", answered == null ? 0 : answered);
		return withOptions ? o.put("options", q.getJSONArray("options")) : o;
	}
}
