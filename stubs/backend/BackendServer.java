/*
 * Stand-in for the app's PHP backend, which can't be had here: a small in-memory HTTP server on the
 * JDK's com.sun.net.httpserver. It answers Login.php, account.php, cost_issue.php, get_bill.php,
 * hospital.php and member.php as the app calls them, serves the order types' intro pages and the
 * users' head pictures, and starts from the data in seed.json beside this file.
 * Alone: mvn -B -q compile exec:java   (listens on 127.0.0.1:18080, or on the port given by -Dexec.args)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {
	static final String DIR = "stubs/backend/";
	static final String OK = "20010", NO_USER = "20011", USER_EXISTS = "20012", BAD_SIGN = "40023",
			NONE = "40024", REFUSED = "40025", NOT_ENOUGH = "40026";
	/** Calls whose callers parse a JSON array: their errors are bare codes, the others' a Tag. */
	static final Set<String> LISTS = new HashSet<>(Arrays.asList("get_account_money", "get_notice",
			"get_order_type", "get_type_detail_new", "get_rec", "get_peizhen_detail", "get_peihu_detail",
			"get_hos_list", "get_dep_list", "get_doctor_list", "get_member_list"));
	/** The form fields that issue and update_rec store, by the name the app sends them under. */
	static final String[] FIELDS = { "city_id", "hos_id", "hos_name", "dep_id", "doctor_id",
			"start_time", "c_name", "phone", "card_num", "address", "address_desc", "memo", "money",
			"lat", "lng", "days", "care" };

	private final HttpServer server;
	private final JSONObject seed;
	private final Map<String, JSONObject> users = new HashMap<>();
	private final List<JSONObject> orders = new ArrayList<>();
	private int nextId = 1;

	public static BackendServer start(int port) throws Exception {
		return new BackendServer(port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("backend stand-in listening on http://127.0.0.1:" + port + "/");
	}

	private BackendServer(int port) throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")),
				StandardCharsets.UTF_8));
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject u = new JSONObject(seedUsers.getJSONObject(i).toString());
			u.put("password", md5(md5(md5(u.getString("password")))));
			users.put(u.getString("userid"), u);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		String contentType = "text/html; charset=utf-8";
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("intro")) {
				JSONObject t = find(seed.getJSONArray("order_types"), "type_id", q.get("type_id"));
				body = ("<html><head><meta charset=\"utf-8\"></head><body><h3>" + t.getString("title")
						+ "</h3><p>" + t.getString("intro") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("upload/") && path.endsWith(".png")) {
				body = Files.readAllBytes(Paths.get(DIR + "head.png"));
				contentType = "image/png";
			} else {
				body = answer(path, q, ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String file, Map<String, String> q, String host) throws Exception {
		String type = q.get("type"), userid = q.get("userid");
		boolean list = LISTS.contains(type);
		if (!md5(userid + q.get("da")).equals(q.get("para"))) {
			return list ? BAD_SIGN : tag(BAD_SIGN).toString();
		}
		Object out;
		switch (file) {
		case "Login.php": out = login(type, userid, q); break;
		case "account.php": out = account(type, users.get(userid), q); break;
		case "cost_issue.php": out = costIssue(type, userid, q); break;
		case "get_bill.php": out = bill(type, userid, q, host); break;
		case "hospital.php": out = hospital(type, q); break;
		case "member.php": out = members(userid); break;
		default: throw new IllegalArgumentException(file);
		}
		if (out instanceof JSONArray && ((JSONArray) out).length() == 0) {
			return NONE;
		}
		return out.toString();
	}

	private JSONObject login(String type, String userid, Map<String, String> q) throws Exception {
		JSONObject u = users.get(userid);
		String msgs = q.get("msgs");
		switch (type) {
		case "user_login":
			if (u == null) return tag(NO_USER);
			if (!u.getString("password").equals(msgs)) return tag(NONE);
			return pick(u, "regdate", "headpic").put("Tag", OK);
		case "user_reg":
			if (u != null) return tag(USER_EXISTS);
			if (msgs.isEmpty()) return tag(REFUSED);
			users.put(userid, new JSONObject().put("userid", userid).put("password", msgs)
					.put("regdate", now("yyyy-MM-dd")).put("money", "0"));
			return tag(OK);
		case "reset_pass":
			if (u == null) return tag(NO_USER);
			if (msgs.isEmpty()) return tag(REFUSED);
			u.put("password", msgs);
			return tag(OK);
		}
		throw new IllegalArgumentException(type);
	}

	private Object account(String type, JSONObject u, Map<String, String> q) throws Exception {
		if (u == null) return LISTS.contains(type) ? new JSONArray() : tag(NO_USER);
		BigDecimal balance = new BigDecimal(u.getString("money"));
		switch (type) {
		case "get_account_money":
			return new JSONArray().put(pick(u, "money", "true_name", "bank_name", "bank_card").put("username", u.get("userid")));
		case "get_bank_name":
			String pre = q.getOrDefault("bank_card_pre", "");
			JSONObject bank = find(seed.getJSONArray("banks"), "pre", pre);
			return new JSONObject().put("bank_name", bank == null ? JSONObject.NULL : bank.get("bank_name"));
		case "account_set_bank":
			for (String k : new String[] { "true_name", "bank_name", "bank_card" }) {
				u.put(k, q.getOrDefault(k, ""));
			}
			return tag(OK);
		case "account_will_draw":
			BigDecimal amount = amount(q.get("pay_money"));
			if (amount == null || amount.signum() <= 0) return tag(REFUSED);
			if (amount.compareTo(balance) > 0) return tag(NOT_ENOUGH);
			u.put("money", money(balance.subtract(amount)));
			return tag(OK);
		case "get_notice":
			JSONObject city = find(seed.getJSONArray("cities"), "city_id", q.get("cityid"));
			return city == null ? new JSONArray() : new JSONArray().put(pick(city, "notice", "telephone"));
		case "pay_at_hospital":
			JSONObject order = own(u.getString("userid"), q.get("rec_id"));
			if (order == null) return tag(REFUSED);
			BigDecimal fromAccount = amount(q.get("account_pay"));
			fromAccount = fromAccount == null ? BigDecimal.ZERO
					: fromAccount.max(BigDecimal.ZERO).min(new BigDecimal(order.getString("money")));
			if (fromAccount.compareTo(balance) > 0) return tag(NOT_ENOUGH);
			u.put("money", money(balance.subtract(fromAccount)));
			order.put("pay_type", "5").put("check_result", "0");
			return tag(OK);
		}
		throw new IllegalArgumentException(type);
	}

	private JSONObject costIssue(String type, String userid, Map<String, String> q) throws Exception {
		JSONObject order;
		if (type.equals("issue")) {
			JSONObject t = find(seed.getJSONArray("order_types"), "type_id", q.get("type_id"));
			if (t == null || !users.containsKey(userid)) return tag(REFUSED);
			int id = nextId++;
			order = pick(t, "type_id", "title", "order_type", "need_doctor", "need_reg", "unit")
					.put("id", String.valueOf(id)).put("userid", userid)
					.put("serviceid", now("yyyyMMdd") + String.format("%04d", id))
					.put("state", "0").put("pay_type", "0").put("posttime", now("yyyy-MM-dd HH:mm:ss"))
					.put("check_result", "0").put("nurse_name", "").put("nurse_sex", "").put("nurse_phone", "");
			for (String k : FIELDS) {
				order.put(k, q.getOrDefault(k, ""));
			}
			orders.add(order);
		} else if (type.equals("update_rec")) {
			order = own(userid, q.get("rec_id"));
			if (order == null) return tag(REFUSED);
			for (String k : FIELDS) {
				String v = q.getOrDefault(k, "");
				if (!v.isEmpty()) order.put(k, v);
			}
		} else {
			throw new IllegalArgumentException(type);
		}
		JSONObject dep = find(depart(order.getString("hos_id")), "dep_id", order.getString("dep_id"));
		JSONObject doctor = dep == null ? null : find(dep.getJSONArray("doctors"), "doctor_id", order.getString("doctor_id"));
		order.put("dep_name", dep == null ? "" : dep.get("dep_name"))
				.put("doctor", doctor == null ? "" : doctor.get("doctor_name"))
				.put("cname", order.get("c_name"));
		if (order.getString("order_type").equals("1")) {
			order.put("hos_name", order.get("address"));
		}
		return type.equals("issue") ? tag(OK).put("serviceid", order.get("serviceid")).put("rec_id", order.get("id")) : tag(OK);
	}

	private Object bill(String type, String userid, Map<String, String> q, String host) throws Exception {
		JSONArray types = seed.getJSONArray("order_types");
		String[] typeKeys = { "type_id", "title", "price", "unit", "discount", "order_type", "need_doctor", "need_reg" };
		if (type.equals("get_order_type")) {
			JSONArray out = new JSONArray();
			for (int i = 0; i < types.length(); i++) out.put(pick(types.getJSONObject(i), typeKeys));
			return out;
		}
		if (type.equals("get_type_detail_new")) {
			JSONObject t = find(types, "type_id", q.get("rec_id"));
			if (t == null) return new JSONArray();
			return new JSONArray().put(pick(t, typeKeys).put("net", "http://" + host + "/intro?type_id=" + t.get("type_id")));
		}
		if (type.equals("get_rec")) {
			int from = Integer.parseInt(q.get("from")), size = Integer.parseInt(q.get("to"));
			JSONObject u = users.get(userid);
			JSONArray out = new JSONArray();
			int seen = 0;
			for (int i = orders.size() - 1; i >= 0 && out.length() < size; i--) {
				JSONObject o = orders.get(i);
				if (o.getString("userid").equals(userid) && o.getString("state").equals(q.get("rec_type")) && seen++ >= from) {
					out.put(pick(o, "id", "userid", "title", "hos_name", "start_time", "cname", "need_doctor", "need_reg",
							"posttime", "money", "state", "pay_type", "serviceid", "unit", "order_type")
							.put("headpic", u != null && u.has("headpic") ? u.get("headpic") : JSONObject.NULL));
				}
			}
			return out;
		}
		JSONObject order = own(userid, q.get("rec_id"));
		switch (type) {
		case "get_peizhen_detail":
			return order == null ? new JSONArray() : new JSONArray().put(pick(order, "title", "hos_name", "dep_id",
					"dep_name", "doctor", "start_time", "cname", "phone", "card_num", "address", "address_desc", "memo",
					"need_reg", "posttime", "money", "state", "pay_type", "serviceid", "unit", "nurse_name", "nurse_sex",
					"nurse_phone", "check_result"));
		case "get_peihu_detail":
			if (order == null) return new JSONArray();
			JSONObject city = find(seed.getJSONArray("cities"), "city_id", order.getString("city_id"));
			return new JSONArray().put(pick(order, "id", "serviceid", "title", "cname", "phone", "start_time", "posttime",
					"money", "state", "pay_type", "unit", "days", "care", "memo", "nurse_name", "nurse_sex", "nurse_phone",
					"check_result").put("hos_address", order.get("address"))
					.put("city", city == null ? JSONObject.NULL : city.get("city_name")));
		}
		if (order == null) return tag(REFUSED);
		switch (type) {
		case "rec_list_cancel":
			order.put("state", "2");
			break;
		case "rec_list_repeat":
			order.put("state", "0");
			if (!q.getOrDefault("start_time", "").isEmpty()) order.put("start_time", q.get("start_time"));
			break;
		case "rec_list_delete":
			orders.remove(order);
			break;
		default:
			throw new IllegalArgumentException(type);
		}
		return tag(OK);
	}

	private JSONArray hospital(String type, Map<String, String> q) throws Exception {
		JSONArray out = new JSONArray();
		if (type.equals("get_hos_list")) {
			JSONArray all = seed.getJSONArray("hospitals");
			for (int i = 0; i < all.length(); i++) {
				JSONObject h = all.getJSONObject(i);
				if (h.getString("city_id").equals(q.get("city_id"))) out.put(pick(h, "hos_id", "hos_name"));
			}
		} else if (type.equals("get_dep_list")) {
			JSONArray deps = depart(q.get("hos_id"));
			for (int i = 0; i < deps.length(); i++) out.put(pick(deps.getJSONObject(i), "dep_id", "dep_name"));
		} else if (type.equals("get_doctor_list")) {
			JSONArray deps = depart(q.get("hos_id"));
			for (int i = 0; i < deps.length(); i++) {
				JSONObject d = deps.getJSONObject(i);
				if (q.getOrDefault("dep_id", "").isEmpty() || d.getString("dep_id").equals(q.get("dep_id"))) {
					JSONArray docs = d.getJSONArray("doctors");
					for (int j = 0; j < docs.length(); j++) out.put(docs.getJSONObject(j));
				}
			}
		} else {
			throw new IllegalArgumentException(type);
		}
		return out;
	}

	/** The distinct patients (name and phone) of the user's own orders, newest first. */
	private JSONArray members(String userid) throws Exception {
		JSONArray out = new JSONArray();
		Set<String> seen = new HashSet<>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			JSONObject o = orders.get(i);
			if (o.getString("userid").equals(userid) && seen.add(o.getString("cname") + "\n" + o.getString("phone"))) {
				out.put(pick(o, "c_name", "phone", "address", "address_desc", "lat", "lng").put("card_no", o.get("card_num")));
			}
		}
		return out;
	}

	private JSONArray depart(String hosId) throws Exception {
		JSONObject h = find(seed.getJSONArray("hospitals"), "hos_id", hosId);
		return h == null ? new JSONArray() : h.getJSONArray("departs");
	}

	private JSONObject own(String userid, String recId) throws Exception {
		for (JSONObject o : orders) {
			if (o.getString("id").equals(recId) && o.getString("userid").equals(userid)) return o;
		}
		return null;
	}

	static JSONObject find(JSONArray rows, String key, String value) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
		}
		return null;
	}

	static JSONObject pick(JSONObject from, String... keys) throws Exception {
		JSONObject out = new JSONObject();
		for (String k : keys) out.put(k, from.has(k) ? from.get(k) : JSONObject.NULL);
		return out;
	}

	static JSONObject tag(String tag) throws Exception {
		return new JSONObject().put("Tag", tag);
	}

	static BigDecimal amount(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static String money(BigDecimal m) {
		return m.signum() == 0 ? "0" : m.stripTrailingZeros().toPlainString();
	}

	static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}
}
