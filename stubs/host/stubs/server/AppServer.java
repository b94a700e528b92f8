/*
 * Stand-in for the app's own backend: the VyuCall servlets (Registration, StatusMsgRequest,
 * ProfileRequest, VideoRequest, ImageRequest) behind PropertiesNew.url, each reached as
 * <base><Servlet>?method=<name>. It runs on loopback, keeps its state in memory (users by full
 * msisdn, OTPs, contacts with the app's contact ids, statuses, profiles, videos, images) and
 * answers every url_* endpoint in the shape the app's parsers read. OTPs are printed to System.out
 * and readable through lastOtp, since no SMS can be sent.
 */
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class AppServer {

	private static final String TAG = "AppServer";
	private static final long OTP_VALID_MS = 10 * 60 * 1000L;
	private static final int OTP_MAX_TRIES = 3;
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private static AppServer instance;

	private final HttpServer server;
	private final String url;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Otp> otps = new HashMap<String, Otp>();
	private final Map<String, byte[]> videos = new HashMap<String, byte[]>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, byte[]> thumbs = new HashMap<String, byte[]>();
	private long lastId = 0;
	private long lastTime = 0;
	private String forcedCode, forcedDescription;

	private static class Otp {
		String otp;
		long created;
		int tries;
		boolean used;
	}

	private static class Profile {
		String id, msg;
		Set<String> contacts = new TreeSet<String>(); // empty: the generic profile
		long time;
	}

	private static class User {
		String msisdn, name;
		Map<String, String> contacts = new LinkedHashMap<String, String>(); // contact msisdn -> the app's contact id
		String statusId, statusMsg;
		long statusExpiry, statusTime;
		boolean statusOn = true, statusByBackend;
		List<Profile> profiles = new ArrayList<Profile>();
		long profileTime;
		boolean profileByBackend;
		String videoId, imageId;
		boolean videoOn, imageOn, videoByBackend, imageByBackend;
		long videoTime, imageTime;
	}

	/** A binary reply (a download). */
	private static class Media {
		final String type;
		final byte[] bytes;

		Media(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	private AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/VyuCall/";
		log("listening at " + url);
	}

	/**
	 * Starts the one server of this class loader (on stub.port if set, else a free port) and sets
	 * server.url. Each Robolectric sandbox (each test configuration) loads its own copy of this
	 * class; a later sandbox finds stub.port taken and takes a free port.
	 */
	public static synchronized String startOnce() {
		if (instance == null) {
			try {
				try {
					instance = new AppServer(Integer.getInteger("stub.port", 0));
				} catch (BindException e) {
					instance = new AppServer(0);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		System.setProperty("server.url", instance.url);
		return instance.url;
	}

	public static synchronized AppServer get() {
		return instance;
	}

	public static void main(String[] a) throws IOException {
		instance = new AppServer(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
		System.setProperty("server.url", instance.url);
		System.out.println(instance.url);
	}

	// ------------------------------------------------------------------ state access for tests

	public synchronized String lastOtp(String fullMsisdn) {
		Otp otp = otps.get(msisdn(fullMsisdn));
		return otp == null ? null : otp.otp;
	}

	/** Every reply answers this success code (e.g. "2" or "3") with this description until cleared. */
	public synchronized void forceSuccessCode(String code, String description) {
		forcedCode = code;
		forcedDescription = description;
	}

	public synchronized void clearForcedCode() {
		forcedCode = null;
		forcedDescription = null;
	}

	public synchronized void reset() {
		users.clear();
		otps.clear();
		videos.clear();
		images.clear();
		thumbs.clear();
		clearForcedCode();
	}

	public synchronized void registerUser(String fullMsisdn, String name) {
		String msisdn = msisdn(fullMsisdn);
		User u = users.get(msisdn);
		if (u == null) {
			u = new User();
			u.msisdn = msisdn;
			users.put(msisdn, u);
		}
		u.name = name;
	}

	/** Sets the user's status as the backend would; returns its msgId. */
	public synchronized String setStatus(String msisdn, String text, long durationMs) {
		User u = known(msisdn);
		status(u, text, durationMs, true);
		return u.statusId;
	}

	/** Sets the user's generic profile as the backend would; returns its profileId. */
	public synchronized String setProfile(String msisdn, String text) {
		User u = known(msisdn);
		Profile pr = new Profile();
		u.profiles.add(pr);
		profile(u, pr, text, null, true);
		return pr.id;
	}

	/** Sets the user's video as the backend would; returns its videoId. */
	public synchronized String putVideo(String msisdn, byte[] mp4) {
		return video(known(msisdn), mp4, true);
	}

	/** Sets the user's image (thumbnail: the image itself if null) as the backend would; returns its imageId. */
	public synchronized String putImage(String msisdn, byte[] jpeg, byte[] thumbJpeg) {
		return image(known(msisdn), jpeg, thumbJpeg, true);
	}

	public synchronized void addContact(String ownerMsisdn, String contactId, String contactMsisdn) {
		known(ownerMsisdn).contacts.put(msisdn(contactMsisdn), contactId);
	}

	private User known(String msisdn) {
		User u = users.get(msisdn(msisdn));
		if (u == null) {
			throw new IllegalStateException("not registered: " + msisdn);
		}
		return u;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, Object> p = new HashMap<String, Object>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String text = new String(body, StandardCharsets.UTF_8);
			if (type != null && type.startsWith("multipart/")) {
				parseMultipart(body, type, p, files);
			} else if (text.trim().startsWith("{")) {
				p.putAll((JSONObject) new JSONParser().parse(text));
			} else {
				parseForm(text, p);
			}
			String method = path.substring(path.lastIndexOf('/') + 1) + "." + str(p, "method");
			log(method + " msisdn=" + str(p, "msisdn") + (files.isEmpty() ? "" : " files=" + files.keySet()));
			Object reply;
			synchronized (this) {
				reply = forcedCode != null ? reply(forcedCode, forcedDescription) : dispatch(method, p, files);
			}
			if (reply instanceof Media) {
				send(ex, ((Media) reply).type, ((Media) reply).bytes);
			} else {
				send(ex, "application/json", ascii(((JSONObject) reply).toJSONString()).getBytes(StandardCharsets.US_ASCII));
			}
		} catch (Exception e) {
			log("" + e);
			send(ex, "application/json", ascii(reply("0", "Server error: " + e).toJSONString()).getBytes(StandardCharsets.US_ASCII));
		}
	}

	private Object dispatch(String method, Map<String, Object> p, Map<String, byte[]> files) {
		switch (method) {
		case "Registration.otpGenerate":
			return otp(p, false);
		case "Registration.otpReGenerate":
			return otp(p, true);
		case "Registration.register":
			return register(p, false);
		case "Registration.editUser":
			return register(p, true);
		case "VideoRequest.downloadVideo":
			return download(videos, "video/mp4", str(p, "videoId"));
		case "ImageRequest.downloadImage":
			return download(images, "image/jpeg", str(p, "imageId"));
		case "ImageRequest.downloadThumbnail":
			return download(thumbs, "image/jpeg", str(p, "imageId"));
		case "StatusMsgRequest.getStatus":
			return getStatus(p);
		case "ProfileRequest.getProfile":
			return getProfile(p);
		}
		User u = users.get(msisdn(str(p, "msisdn")));
		if (u == null) {
			return reply("0", "This number is not registered");
		}
		switch (method) {
		case "Registration.addContacts":
			if (p.get("username") != null) {
				u.name = str(p, "username");
			}
			putContacts(u, p.get("contacts"));
			return reply("1", null);
		case "Registration.editUserName":
			u.name = str(p, "username");
			return reply("1", null);
		case "StatusMsgRequest.setStatus":
			return setStatus(u, p);
		case "StatusMsgRequest.changeStatusFlag":
			u.statusOn = "1".equals(str(p, "msgStatus"));
			return reply("1", null);
		case "StatusMsgRequest.deleteStatus":
			u.statusId = null;
			return reply("1", null);
		case "ProfileRequest.setProfile":
			Profile pr = new Profile();
			u.profiles.add(pr);
			profile(u, pr, str(p, "message"), str(p, "contact_msisdn"), false);
			JSONObject r = reply("1", null);
			in(r).put("profileId", pr.id);
			return r;
		case "ProfileRequest.editProfile":
			Profile old = findProfile(u, str(p, "profileId"));
			if (old == null) {
				return reply("0", "This profile does not exist");
			}
			profile(u, old, str(p, "message"), str(p, "contact_msisdn"), false);
			return reply("1", null);
		case "ProfileRequest.deleteProfile":
			if (!u.profiles.remove(findProfile(u, str(p, "profileId")))) {
				return reply("0", "This profile does not exist");
			}
			return reply("1", null);
		case "VideoRequest.uploadVideo":
			if (files.get("uploaded_file") == null) {
				return reply("0", "No video file was uploaded");
			}
			video(u, files.get("uploaded_file"), false);
			u.videoOn = !"0".equals(str(p, "videoStatus"));
			return reply("1", "Video tone uploaded");
		case "VideoRequest.changeVideoStatus":
			u.videoOn = "1".equals(str(p, "videoStatus"));
			return reply("1", null);
		case "ImageRequest.uploadImage":
			if (files.get("uploaded_image") == null) {
				return reply("0", "No image file was uploaded");
			}
			image(u, files.get("uploaded_image"), files.get("uploaded_thumbnail"), false);
			return reply("1", "Profile photo uploaded");
		case "ImageRequest.changeImageStatus":
			u.imageOn = "1".equals(str(p, "imageStatus"));
			return reply("1", null);
		case "StatusMsgRequest.completeStatus":
		case "ProfileRequest.completeProfile":
		case "VideoRequest.completeVideo":
		case "ImageRequest.completeImage":
			return complete(u, method.substring(method.indexOf(".complete") + 9));
		case "ProfileRequest.getOwnInfo":
			return getOwnInfo(u, p);
		}
		return reply("0", "Unknown method " + method);
	}

	// ------------------------------------------------------------------ endpoints

	private JSONObject otp(Map<String, Object> p, boolean again) {
		String msisdn = msisdn(str(p, "msisdn"));
		if (msisdn == null) {
			return otpError("501", "This mobile number is not valid");
		}
		Otp otp = otps.get(msisdn);
		if (again && otp == null) {
			return otpError("501", "No OTP was requested for " + msisdn);
		}
		if (!again && otp != null && !otp.used && otp.tries < OTP_MAX_TRIES
				&& now() - otp.created < OTP_VALID_MS) {
			return otpError("506", "The OTP sent to " + msisdn + " is still valid. Please enter it.");
		}
		otp = new Otp();
		otp.otp = String.format("%06d", random.nextInt(1000000));
		otp.created = now();
		otps.put(msisdn, otp);
		log("OTP for " + msisdn + " is " + otp.otp);
		return reply("1", null);
	}

	/** register, and editUser (which also moves everything from old_msisdn to msisdn). */
	private JSONObject register(Map<String, Object> p, boolean edit) {
		String msisdn = msisdn(str(p, "msisdn"));
		Otp otp = msisdn == null ? null : otps.get(msisdn);
		if (otp == null || otp.used) {
			return otpError("501", "No OTP was requested for this number");
		}
		if (now() - otp.created >= OTP_VALID_MS) {
			return otpError("503", "The OTP has expired. Please request a new one.");
		}
		if (otp.tries >= OTP_MAX_TRIES) {
			return otpError("505", "Too many wrong OTPs. Please request a new one.");
		}
		if (!otp.otp.equals(str(p, "otp"))) {
			otp.tries++;
			return otpError("504", "The OTP is not correct");
		}
		otp.used = true;
		User u = users.get(msisdn);
		User old = edit ? users.remove(msisdn(str(p, "old_msisdn"))) : null;
		if (old != null) {
			u = old;
		}
		if (u == null) {
			u = new User();
		}
		u.msisdn = msisdn;
		u.name = str(p, "username");
		u.contacts.remove(msisdn);
		users.put(msisdn, u);
		putContacts(u, p.get("contacts"));
		log((edit ? "moved " + str(p, "old_msisdn") + " to " : "registered ") + msisdn + " (" + u.name + "), ReferenceNumber="
				+ str(p, "ReferenceNumber") + ", sendSmsToContactNumbers=" + str(p, "sendSmsToContactNumbers"));
		return reply("1", edit ? "Your number has been changed" : "You are registered");
	}

	private JSONObject setStatus(User u, Map<String, Object> p) {
		long duration;
		try {
			duration = Long.parseLong(str(p, "duration"));
		} catch (Exception e) {
			return reply("0", "The duration is not valid");
		}
		status(u, str(p, "message"), duration, false);
		JSONObject r = reply("1", null);
		in(r).put("msgId", u.statusId);
		return r;
	}

	/** getStatus: msgStatus and durationLeft as JSON numbers. */
	private JSONObject getStatus(Map<String, Object> p) {
		User c = users.get(msisdn(str(p, "contact_msisdn")));
		if (c == null) {
			return reply("0", "This number is not registered");
		}
		JSONObject r = reply("1", null);
		putStatus(in(r), c, false);
		return r;
	}

	private JSONObject getProfile(Map<String, Object> p) {
		User c = users.get(msisdn(str(p, "contact_msisdn")));
		if (c == null) {
			return reply("0", "This number is not registered");
		}
		JSONObject r = reply("1", null);
		putProfile(in(r), c, msisdn(str(p, "msisdn")));
		return r;
	}

	/** completeStatus/Profile/Video/Image: one entry per registered contact of the user, all values strings. */
	private JSONObject complete(User u, String what) {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> e : u.contacts.entrySet()) {
			User c = users.get(e.getKey());
			if (c == null) {
				continue;
			}
			JSONObject o = new JSONObject();
			o.put("contact_msisdn", c.msisdn);
			o.put("contact_msisdn_id", e.getValue());
			if (what.equals("Status")) {
				putStatus(o, c, true);
			} else if (what.equals("Profile")) {
				putProfile(o, c, u.msisdn);
			} else if (what.equals("Video") && c.videoId != null && c.videoOn) {
				o.put("videoId", c.videoId);
			} else if (what.equals("Image") && c.imageId != null && c.imageOn) {
				o.put("imageId", c.imageId);
			}
			list.add(o);
		}
		JSONObject r = reply("1", null);
		if (what.equals("Status")) {
			in(r).put("syncTime", "" + syncTime());
			in(r).put("msgDefault", "1");
		}
		in(r).put("contact_msisdn_details", list);
		return r;
	}

	/**
	 * getOwnInfo, all values strings. On a fresh install (lastSyncTime 0) the status and generic
	 * profile are restored; otherwise only what the backend set since lastSyncTime. Image and
	 * video only when set by the backend, since the app deletes its own copy on receiving them.
	 */
	private JSONObject getOwnInfo(User u, Map<String, Object> p) {
		long last;
		try {
			last = Long.parseLong(str(p, "lastSyncTime"));
		} catch (Exception e) {
			last = 0;
		}
		JSONObject r = reply("1", null);
		in(r).put("syncTime", "" + syncTime());
		if (u.statusId != null && u.statusExpiry > now() && (last == 0 || u.statusByBackend && u.statusTime > last)) {
			JSONObject s = new JSONObject();
			putStatus(s, u, true);
			r.put("status", s);
		}
		Profile g = findProfile(u, null);
		if (g != null && (last == 0 || u.profileByBackend && u.profileTime > last)) {
			JSONObject o = new JSONObject();
			o.put("profileId", g.id);
			o.put("profileMsg", g.msg);
			r.put("profile", o);
		}
		if (u.imageId != null && u.imageOn && u.imageByBackend && u.imageTime > last) {
			JSONObject o = new JSONObject();
			o.put("imageId", u.imageId);
			r.put("image", o);
		}
		if (u.videoId != null && u.videoOn && u.videoByBackend && u.videoTime > last) {
			JSONObject o = new JSONObject();
			o.put("videoId", u.videoId);
			r.put("video", o);
		}
		return r;
	}

	private Object download(Map<String, byte[]> store, String type, String id) {
		byte[] bytes = store.get(id);
		if (bytes == null) {
			return reply("0", "No file with id " + id);
		}
		return new Media(type, bytes);
	}

	// ------------------------------------------------------------------ state changes

	private void putContacts(User u, Object contacts) {
		if (contacts instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) contacts).entrySet()) {
				String number = msisdn(String.valueOf(e.getValue()));
				if (number != null && !number.equals(u.msisdn)) {
					u.contacts.put(number, String.valueOf(e.getKey()));
				}
			}
		}
	}

	private void status(User u, String text, long durationMs, boolean byBackend) {
		u.statusId = nextId();
		u.statusMsg = text;
		u.statusExpiry = now() + durationMs;
		u.statusTime = syncTime();
		u.statusByBackend = byBackend;
	}

	/** Sets a profile; like the app, it drops the user's other profiles for the same contacts. */
	private void profile(User u, Profile pr, String msg, String contacts, boolean byBackend) {
		if (pr.id == null) {
			pr.id = nextId();
		}
		pr.msg = msg == null ? "" : msg;
		pr.contacts.clear();
		if (contacts != null) {
			for (String s : contacts.split("\\|")) {
				if (msisdn(s) != null) {
					pr.contacts.add(msisdn(s));
				}
			}
		}
		pr.time = syncTime();
		u.profiles.removeIf(o -> o != pr && o.contacts.equals(pr.contacts));
		if (pr.contacts.isEmpty()) {
			u.profileTime = pr.time;
			u.profileByBackend = byBackend;
		}
	}

	private String video(User u, byte[] mp4, boolean byBackend) {
		u.videoId = nextId();
		videos.put(u.videoId, mp4);
		u.videoOn = true;
		u.videoTime = syncTime();
		u.videoByBackend = byBackend;
		return u.videoId;
	}

	private String image(User u, byte[] jpeg, byte[] thumb, boolean byBackend) {
		u.imageId = nextId();
		images.put(u.imageId, jpeg);
		thumbs.put(u.imageId, thumb != null ? thumb : jpeg);
		u.imageOn = true;
		u.imageTime = syncTime();
		u.imageByBackend = byBackend;
		return u.imageId;
	}

	/** The profile with this id, or with id null the generic one (no contacts). */
	private static Profile findProfile(User u, String id) {
		for (Profile pr : u.profiles) {
			if (id == null ? pr.contacts.isEmpty() : pr.id.equals(id)) {
				return pr;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ reply parts

	private void putStatus(JSONObject o, User c, boolean strings) {
		long left = c.statusId == null ? 0 : Math.max(0, c.statusExpiry - now());
		o.put("msgStatus", strings ? (c.statusOn ? "1" : "0") : (Object) (c.statusOn ? 1L : 0L));
		o.put("msgId", left > 0 ? c.statusId : "0");
		o.put("statusMsg", left > 0 ? c.statusMsg : "");
		o.put("durationLeft", strings ? "" + left : (Object) left);
	}

	/** The contact's profile for this viewer: the latest naming the viewer, else the generic one. */
	private void putProfile(JSONObject o, User c, String viewer) {
		Profile best = null;
		for (Profile pr : c.profiles) {
			if (pr.contacts.contains(viewer) && (best == null || pr.time > best.time)) {
				best = pr;
			}
		}
		if (best == null) {
			best = findProfile(c, null);
		}
		o.put("profileId", best == null ? "0" : best.id);
		o.put("profileMsg", best == null ? "" : best.msg);
	}

	private static JSONObject reply(String success, String description) {
		JSONObject response = new JSONObject();
		response.put("success", success);
		if (description != null) {
			response.put("description", description);
		}
		JSONObject root = new JSONObject();
		root.put("response", response);
		return root;
	}

	private static JSONObject otpError(String code, String description) {
		JSONObject r = reply("4", description);
		in(r).put("code", code);
		return r;
	}

	private static JSONObject in(JSONObject root) {
		return (JSONObject) root.get("response");
	}

	// ------------------------------------------------------------------ helpers

	private String nextId() {
		return "" + (++lastId);
	}

	/** Server clock in ms, strictly increasing, for syncTime and change stamps. */
	private long syncTime() {
		lastTime = Math.max(now(), lastTime + 1);
		return lastTime;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/** The canonical "+digits" form; '+' arrives raw or as a space. Null if not a number. */
	private static String msisdn(String raw) {
		if (raw == null || !raw.trim().matches("[+ ]*[0-9]{6,15}")) {
			return null;
		}
		return "+" + raw.replaceAll("[^0-9]", "");
	}

	private static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? null : v.toString().trim();
	}

	private static void parseForm(String s, Map<String, Object> p) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** multipart/form-data split on its boundary: file parts into files, the others into p. */
	private static void parseMultipart(byte[] body, String type, Map<String, Object> p, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (name.find()) {
				byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, head).contains("filename=")) {
					files.put(name.group(1), content);
				} else {
					p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** JSON kept ASCII-only: every other character as a \\uXXXX escape. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char ch : json.toCharArray()) {
			sb.append(ch < 128 ? "" + ch : String.format("\\u%04x", (int) ch));
		}
		return sb.toString();
	}

	/** HTTP 200 with an exact Content-Length (no chunking, no gzip). */
	private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static void log(String msg) {
		System.out.println(TAG + ": " + msg);
	}
}
