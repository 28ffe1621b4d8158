/*
 * Stand-in for the RegRadar app's server (the one behind API.DOMAIN), which can't be had here.
 *
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answering every path in
 * controller/API.java with the envelope {status, msg, data} the app's callers parse: status 1 is
 * success, status 0 carries a msg to show. Accounts, tokens, family members, orders, points,
 * uploads and verification codes live in memory; hospitals, sections and doctors come from
 * stubs/server/seed.json (relative to the working directory) or the file named by the system
 * property regradar.seed. Verification codes stand in for SMS: they are printed on System.out and
 * kept for lastCode(phone).
 *
 * Start: see the README (stubserver.RegRadarServer PORT).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegRadarServer {

	static final int TYPE_REGISTER = 1, TYPE_SHARE = 2;
	static final int REGISTER_POINTS = 10, SHARE_POINTS = 5;
	static final int ORDER_GH = 1, ORDER_QH = 2, ORDER_RADAR = 3;
	static final int STATUS_WAITING = 0, STATUS_BOOKED = 2, STATUS_MONITORING = 4;

	static class Account { int uid; String phone, ptxt, did = "", nikename = "", headimg = "", signature = ""; long vipgrade; }
	static class Member { int mid, uid; String name, idcard, phone; }
	static class Point { int uid, type, number; long created; }
	static class Order {
		int id, uid, type, status;
		String code, date, timeStr, feeStart, feeEnd, memberName = "", doctorName = "", baoxiao = "", jiuz = "", ybkh = "";
		JSONObject hospital, section;
		long created, completed;
	}
	static class Slot { JSONObject doctor; LocalDate date; }
	/** A refusal: answered as status 0 with this message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Fail(String msg) { super(msg); }
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Random random = new SecureRandom();

	private final Map<Integer, JSONObject> hospitals = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> sections = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> doctors = new LinkedHashMap<>();

	private final Map<String, Account> accounts = new HashMap<>();   // by phone
	private final Map<String, Account> tokens = new HashMap<>();     // atk -> account
	private final Map<Integer, Member> members = new LinkedHashMap<>();
	private final Map<Integer, Order> orders = new LinkedHashMap<>();
	private final List<Point> points = new ArrayList<>();
	private final Map<String, Integer> booked = new HashMap<>();     // "doctorId|date" -> slots taken
	private final Map<String, byte[]> uploads = new HashMap<>();     // "n.jpeg" -> bytes
	private final Map<String, String> codes = new HashMap<>();       // "purpose:phone" -> code
	private final Map<String, String> lastCodes = new HashMap<>();   // phone -> last code made
	private int nextUid, nextMid, nextOrderId, nextUpload;

	private RegRadarServer(int port) throws IOException {
		reset(); // loads the seed first: a missing seed fails before the port is bound
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "regradar-stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1 on port (0 = any free port) and starts serving. */
	public static RegRadarServer start(int port) {
		try {
			RegRadarServer server = new RegRadarServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last verification code made for this phone (what the SMS would have said), or null. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** Forgets accounts, tokens, members, orders, points, uploads and codes; reloads the seed. */
	public synchronized void reset() {
		accounts.clear(); tokens.clear(); members.clear(); orders.clear(); points.clear();
		booked.clear(); uploads.clear(); codes.clear(); lastCodes.clear();
		nextUid = 10001; nextMid = 1; nextOrderId = 1; nextUpload = 1;
		hospitals.clear(); sections.clear(); doctors.clear();
		Path file = Paths.get(System.getProperty("regradar.seed", "stubs/server/seed.json"));
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			index(seed.getJSONArray("hospitals"), hospitals);
			index(seed.getJSONArray("sections"), sections);
			index(seed.getJSONArray("doctors"), doctors);
		} catch (IOException e) {
			throw new UncheckedIOException("seed file not readable: " + file.toAbsolutePath(), e);
		} catch (JSONException e) {
			throw new IllegalStateException("seed file not valid: " + file.toAbsolutePath(), e);
		}
	}

	private static void index(JSONArray array, Map<Integer, JSONObject> into) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			into.put(o.getInt("id"), o);
		}
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java stubserver.RegRadarServer PORT");
			System.exit(2);
		}
		RegRadarServer server = start(Integer.parseInt(args[0]));
		System.out.println("RegRadar server stand-in listening on http://127.0.0.1:" + server.port() + "/");
	}

	// ---- HTTP ------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			String route = path.toLowerCase(Locale.ROOT);
			if (route.startsWith("upload/")) {
				byte[] image;
				synchronized (this) {
					image = uploads.get(path.substring("upload/".length()));
				}
				if (image == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "image/jpeg", image);
				return;
			}
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
				parseMultipart(body, type, params, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			Object answer;
			synchronized (this) {
				answer = route(route, params, files);
			}
			if (answer == null) {
				send(ex, 404, "application/json; charset=utf-8", bytes(obj("status", 0, "msg", "接口不存在: /" + path, "data", new JSONObject())));
			} else if (answer instanceof String) {
				send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", bytes(answer));
			}
		} catch (Fail f) {
			send(ex, 200, "application/json; charset=utf-8", bytes(obj("status", 0, "msg", f.getMessage(), "data", new JSONObject())));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(String route, Map<String, String> p, Map<String, byte[]> files) {
		switch (route) {
		case "apiv1_code/authcode": return authCode(p);
		case "apiv1_code/ckauthcode": return checkAuthCode(p);
		case "apiv1_reg": return register(p);
		case "apiv1_login": return login(p);
		case "apiv1_user/info": return ok("", accountJson(user(p)));
		case "apiv1_user/edit": return editNickname(p);
		case "apiv1_user/edithead": return editHead(p, files);
		case "apiv1_editpwd": return editPassword(p);
		case "apiv1_repwd": return resetPassword(p);
		case "apiv1_member/code": return memberCode(p);
		case "apiv1_member/add": return addMember(p);
		case "apiv1_member/list": return memberList(p);
		case "apiv1_hospital/hlist": return hospitalList();
		case "apiv1_hospital/sections": return sectionList(p);
		case "apiv1_haodata/datelist": return dateList(p);
		case "apiv1_haodata/list": return doctorList(p);
		case "apiv1_orderform/code": return orderCode(p);
		case "apiv1_orderform/submit": return submitRegistration(p);
		case "apiv1_orderformgrab/submit": return submitGrab(p);
		case "apiv1_orderformmonitor/submit": return submitMonitor(p);
		case "apiv1_orderform/list": return orderList(p);
		case "apiv1_orderform/info": return ok("", orderJson(order(p, false)));
		case "apiv1_orderformmonitor/info": return ok("", orderJson(order(p, true)));
		case "apiv1_integral/list": return pointList(p);
		case "apiv1_vipgrade/share": return share(p);
		case "apiv1_agreement": return agreementPage();
		case "apiv1_share": return sharePage();
		case "guahao.php": return slotPage(p);
		default: return null;
		}
	}

	// ---- codes and accounts ----------------------------------------------------------------

	private static String codePurpose(Map<String, String> p) {
		String mode = need(p, "reqmode");
		if (mode.equals("1")) return "register";
		if (mode.equals("2")) return "password";
		throw new Fail("参数错误: reqmode");
	}

	private JSONObject authCode(Map<String, String> p) {
		String phone = phone(p, "phone");
		String purpose = codePurpose(p);
		if (purpose.equals("password") && !accounts.containsKey(phone)) throw new Fail("该手机号未注册");
		return ok("验证码已发送", obj("code", makeCode(purpose, phone)));
	}

	private JSONObject checkAuthCode(Map<String, String> p) {
		String phone = need(p, "phone");
		checkCode(codePurpose(p), phone, need(p, "code"), false);
		return ok("验证成功", obj("isregphone", accounts.containsKey(phone) ? 1 : 0));
	}

	private JSONObject register(Map<String, String> p) {
		String phone = phone(p, "phone");
		String ptxt = need(p, "ptxt");
		String code = need(p, "code");
		if (accounts.containsKey(phone)) throw new Fail("该手机号已注册");
		checkCode("register", phone, code, true);
		Account a = new Account();
		a.uid = nextUid++;
		a.phone = phone;
		a.ptxt = ptxt;
		a.did = p.getOrDefault("did", "");
		accounts.put(phone, a);
		addPoints(a, TYPE_REGISTER, REGISTER_POINTS);
		return ok("注册成功", session(a));
	}

	private JSONObject login(Map<String, String> p) {
		Account a = accounts.get(need(p, "phone"));
		String ptxt = need(p, "ptxt");
		if (a == null) throw new Fail("该手机号未注册");
		if (!a.ptxt.equals(ptxt)) throw new Fail("密码错误");
		if (p.containsKey("did")) a.did = p.get("did");
		return ok("登录成功", session(a));
	}

	private JSONObject session(Account a) {
		String token;
		do {
			token = String.format("%016x%016x", random.nextLong(), random.nextLong());
		} while (tokens.containsKey(token));
		tokens.put(token, a);
		return obj("token", token, "uid", a.uid, "ackout", a.phone);
	}

	private JSONObject accountJson(Account a) {
		return obj("uid", a.uid, "phone", a.phone, "nikename", a.nikename, "headimg", a.headimg,
				"signature", a.signature, "vipgrade", a.vipgrade, "integral", pointTotal(a));
	}

	private JSONObject editNickname(Map<String, String> p) {
		Account a = user(p);
		String name = p.getOrDefault("nikename", "").trim();
		if (name.isEmpty()) throw new Fail("昵称不能为空");
		if (name.length() > 20) throw new Fail("昵称不能超过20个字");
		a.nikename = name;
		return ok("修改成功", obj("nikename", name));
	}

	private JSONObject editHead(Map<String, String> p, Map<String, byte[]> files) {
		Account a = user(p);
		byte[] image = files.get("headimg");
		if (image == null || image.length == 0) throw new Fail("缺少参数: headimg");
		String name = (nextUpload++) + ".jpeg";
		uploads.put(name, image);
		a.headimg = base() + "upload/" + name;
		return ok("头像修改成功", obj("headimg", a.headimg));
	}

	private JSONObject editPassword(Map<String, String> p) {
		Account a = user(p);
		String old = need(p, "oldptxt");
		String fresh = need(p, "newptxt");
		if (!a.ptxt.equals(old)) throw new Fail("原密码错误");
		a.ptxt = fresh;
		return ok("修改成功", new JSONObject());
	}

	private JSONObject resetPassword(Map<String, String> p) {
		String phone = need(p, "phone");
		String code = need(p, "code");
		String fresh = need(p, "newptxt");
		Account a = accounts.get(phone);
		if (a == null) throw new Fail("该手机号未注册");
		checkCode("password", phone, code, true);
		a.ptxt = fresh;
		return ok("密码重置成功", new JSONObject());
	}

	// ---- family members --------------------------------------------------------------------

	private JSONObject memberCode(Map<String, String> p) {
		user(p);
		makeCode("member", phone(p, "phone"));
		return ok("验证码已发送", new JSONObject());
	}

	private JSONObject addMember(Map<String, String> p) {
		Account a = user(p);
		String name = need(p, "name");
		String idcard = need(p, "idcard");
		String phone = phone(p, "phone");
		String code = need(p, "code");
		if (!idcard.matches("\\d{15}|\\d{17}[\\dXx]")) throw new Fail("身份证号格式不正确");
		for (Member m : members.values()) {
			if (m.uid == a.uid && m.idcard.equalsIgnoreCase(idcard)) throw new Fail("该就诊人已添加");
		}
		checkCode("member", phone, code, true);
		Member m = new Member();
		m.mid = nextMid++;
		m.uid = a.uid;
		m.name = name;
		m.idcard = idcard;
		m.phone = phone;
		members.put(m.mid, m);
		return ok("添加成功", obj("mid", m.mid));
	}

	private JSONObject memberList(Map<String, String> p) {
		Account a = user(p);
		JSONArray list = new JSONArray();
		for (Member m : members.values()) {
			if (m.uid == a.uid) list.put(obj("mid", m.mid, "name", m.name, "idcard", m.idcard, "phone", m.phone));
		}
		// No members yet: data is null, not an empty array.
		return ok("", list.length() == 0 ? JSONObject.NULL : list);
	}

	private Member member(Account a, String mid) {
		Member m = null;
		try {
			m = members.get(Integer.parseInt(mid));
		} catch (NumberFormatException e) {
			// answered below
		}
		if (m == null || m.uid != a.uid) throw new Fail("就诊人不存在");
		return m;
	}

	// ---- hospitals, sections, dates, doctors -----------------------------------------------

	private JSONObject hospitalList() {
		JSONArray list = new JSONArray();
		for (JSONObject h : hospitals.values()) {
			list.put(obj("id", h.optInt("id"), "name", h.optString("name"),
					"fa_cycle", h.optString("fa_cycle"), "fa_time", h.optString("fa_time")));
		}
		return ok("", list);
	}

	private JSONObject sectionList(Map<String, String> p) {
		JSONObject h = hospitals.get(number(p, "hospital_id"));
		if (h == null) throw new Fail("医院不存在");
		JSONArray list = new JSONArray();
		for (JSONObject s : sections.values()) {
			if (s.optInt("hospital_id") == h.optInt("id")) {
				list.put(obj("id", s.optInt("id"), "name", s.optString("name"),
						"hospital_id", h.optInt("id"), "hospital_name", h.optString("name")));
			}
		}
		return ok("", list);
	}

	/** The section named by hospital_id and sections_id; refused unless it belongs to that hospital. */
	private JSONObject section(Map<String, String> p) {
		int hospitalId = number(p, "hospital_id");
		JSONObject s = sections.get(number(p, "sections_id"));
		if (!hospitals.containsKey(hospitalId)) throw new Fail("医院不存在");
		if (s == null || s.optInt("hospital_id") != hospitalId) throw new Fail("科室不存在");
		return s;
	}

	/** Released dates run from today for fa_cycle days; the day after them is the next to be released. */
	private static boolean released(JSONObject hospital, LocalDate date) {
		LocalDate today = LocalDate.now();
		return !date.isBefore(today) && date.isBefore(today.plusDays(hospital.optInt("fa_cycle")));
	}

	private JSONObject dateList(Map<String, String> p) {
		JSONObject h = hospitals.get(section(p).optInt("hospital_id"));
		LocalDate today = LocalDate.now();
		int cycle = h.optInt("fa_cycle");
		JSONArray dates = new JSONArray();
		for (int i = 0; i < cycle; i++) dates.put(today.plusDays(i).toString());
		// Date D is released at fa_time on day D - fa_cycle, so the next one, today + fa_cycle, opens today.
		return ok("", obj("date", dates, "qdate", today.plusDays(cycle).toString(),
				"fdate", today + " " + h.optString("fa_time")));
	}

	private JSONObject doctorList(Map<String, String> p) {
		JSONObject s = section(p);
		LocalDate date = date(need(p, "date"));
		if (!released(hospitals.get(s.optInt("hospital_id")), date)) throw new Fail("该日期的号源尚未发布");
		JSONObject list = new JSONObject();
		for (JSONObject d : doctors.values()) {
			if (d.optInt("sections_id") == s.optInt("id")) put(list, String.valueOf(d.optInt("id")), doctorJson(d, date));
		}
		// A section with no doctors is answered with an empty array, not an empty object.
		return ok("", list.length() == 0 ? new JSONArray() : list);
	}

	private JSONObject doctorJson(JSONObject d, LocalDate date) {
		JSONObject h = hospitals.get(d.optInt("hospital_id"));
		JSONObject s = sections.get(d.optInt("sections_id"));
		int taken = booked.getOrDefault(d.optInt("id") + "|" + date, 0);
		int surplus = surplus(d, date);
		String datid = restsOn(d, date) ? "停诊" : surplus > 0 ? slotLink(d, date) : "约满";
		return obj("id", d.optInt("id"), "doctor_name", d.optString("doctor_name"), "job_title", d.optString("job_title"),
				"specialty", d.optString("specialty"), "strong_point", d.optString("strong_point"),
				"fee", d.optString("fee"), "time_str", d.optString("time_str"), "date", date.toString(),
				"week", date.getDayOfWeek().getValue(), "total", d.optInt("total"), "number", taken, "surplus", surplus,
				"hospital_id", h.optInt("id"), "hospital_name", h.optString("name"),
				"sections_id", s.optInt("id"), "sections_name", s.optString("name"), "datid", datid);
	}

	private static boolean restsOn(JSONObject doctor, LocalDate date) {
		JSONArray rest = doctor.optJSONArray("rest_weekdays");
		for (int i = 0; rest != null && i < rest.length(); i++) {
			if (rest.optInt(i) == date.getDayOfWeek().getValue()) return true;
		}
		return false;
	}

	private int surplus(JSONObject doctor, LocalDate date) {
		if (restsOn(doctor, date)) return 0;
		return Math.max(0, doctor.optInt("total") - booked.getOrDefault(doctor.optInt("id") + "|" + date, 0));
	}

	private String slotLink(JSONObject d, LocalDate date) {
		return base() + "guahao.php?hospital_id=" + d.optInt("hospital_id") + "&sections_id=" + d.optInt("sections_id")
				+ "&doctor_id=" + d.optInt("id") + "&date=" + date;
	}

	/** The doctor and date a datid link names; refused unless it is a released working day. */
	private Slot slot(String datid) {
		Map<String, String> q = new HashMap<>();
		int mark = datid.indexOf('?');
		parseForm(mark >= 0 ? datid.substring(mark + 1) : datid, q);
		Slot slot = new Slot();
		try {
			slot.doctor = doctors.get(Integer.parseInt(q.getOrDefault("doctor_id", "")));
			slot.date = LocalDate.parse(q.getOrDefault("date", ""));
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new Fail("号源不存在");
		}
		if (slot.doctor == null || restsOn(slot.doctor, slot.date)
				|| !released(hospitals.get(slot.doctor.optInt("hospital_id")), slot.date)) {
			throw new Fail("号源不存在");
		}
		return slot;
	}

	// ---- orders ----------------------------------------------------------------------------

	private JSONObject orderCode(Map<String, String> p) {
		Account a = user(p);
		Member m = member(a, need(p, "mid"));
		Slot slot = slot(need(p, "datid"));
		if (!slot.date.toString().equals(need(p, "date"))) throw new Fail("号源信息不符");
		if (surplus(slot.doctor, slot.date) <= 0) throw new Fail("该号源已约满");
		makeCode("order", m.phone);
		return ok("验证码已发送至就诊人手机" + mask(m.phone), new JSONObject());
	}

	private JSONObject submitRegistration(Map<String, String> p) {
		Account a = user(p);
		Member m = member(a, need(p, "mid"));
		Slot slot = slot(need(p, "datid"));
		JSONObject d = slot.doctor;
		if (number(p, "hospital_id") != d.optInt("hospital_id") || number(p, "sections_id") != d.optInt("sections_id")
				|| !slot.date.toString().equals(need(p, "date"))) {
			throw new Fail("号源信息不符");
		}
		String phonecode = need(p, "phonecode");
		if (surplus(d, slot.date) <= 0) throw new Fail("该号源已约满");
		checkCode("order", m.phone, phonecode, true);
		booked.merge(d.optInt("id") + "|" + slot.date, 1, Integer::sum);
		Order o = newOrder(a, ORDER_GH, STATUS_BOOKED, sections.get(d.optInt("sections_id")));
		o.memberName = m.name;
		o.doctorName = d.optString("doctor_name");
		o.date = slot.date.toString();
		o.timeStr = d.optString("time_str");
		o.feeStart = o.feeEnd = d.optString("fee");
		o.completed = o.created;
		o.baoxiao = p.getOrDefault("baoxiao", "");
		o.jiuz = p.getOrDefault("jiuz", "");
		o.ybkh = p.getOrDefault("ybkh", "");
		String summary = "就诊人:" + m.name + "，" + o.hospital.optString("name") + " " + o.section.optString("name")
				+ " " + o.doctorName + "(" + d.optString("job_title") + ")，" + o.date + " " + o.timeStr
				+ "，挂号费" + o.feeStart + "元";
		return ok(summary, obj("id", o.id, "code", o.code));
	}

	private JSONObject submitGrab(Map<String, String> p) {
		Account a = user(p);
		JSONObject s = section(p);
		Member m = member(a, need(p, "mid"));
		LocalDate date = date(need(p, "date"));
		if (date.isBefore(LocalDate.now())) throw new Fail("日期已过");
		String timeStr = need(p, "timestr");
		String[] fees = fees(p);
		Order o = newOrder(a, ORDER_QH, STATUS_WAITING, s);
		o.memberName = m.name;
		o.date = date.toString();
		o.timeStr = timeStr;
		o.feeStart = fees[0];
		o.feeEnd = fees[1];
		o.baoxiao = p.getOrDefault("baoxiao", "");
		o.jiuz = p.getOrDefault("jiuz", "");
		o.ybkh = p.getOrDefault("ybkh", "");
		return ok("抢号订单已提交", obj("id", o.id, "code", o.code));
	}

	private JSONObject submitMonitor(Map<String, String> p) {
		Account a = user(p);
		JSONObject s = section(p);
		List<String> dates = new ArrayList<>();
		for (String one : need(p, "datestr").split(",")) {
			if (!one.trim().isEmpty()) dates.add(date(one.trim()).toString());
		}
		if (dates.isEmpty()) throw new Fail("缺少参数: datestr");
		String timeStr = need(p, "timestr");
		String[] fees = fees(p);
		// The app sends no mid for a radar order; one is taken if given.
		Member m = p.getOrDefault("mid", "").trim().isEmpty() ? null : member(a, p.get("mid").trim());
		Order o = newOrder(a, ORDER_RADAR, STATUS_MONITORING, s);
		o.memberName = m == null ? "" : m.name;
		o.date = String.join(",", dates);
		o.timeStr = timeStr;
		o.feeStart = fees[0];
		o.feeEnd = fees[1];
		return ok("号源雷达已开启监控", obj("id", o.id, "code", o.code));
	}

	/** fee_start and fee_end, both numbers, the first not above the second. */
	private static String[] fees(Map<String, String> p) {
		String start = need(p, "fee_start"), end = need(p, "fee_end");
		double low, high;
		try {
			low = Double.parseDouble(start);
			high = Double.parseDouble(end);
		} catch (NumberFormatException e) {
			throw new Fail("挂号费金额不正确");
		}
		if (low > high) throw new Fail("挂号费的最小金额不能大于最大金额");
		return new String[] { start, end };
	}

	/** Adds a new order: callers make every check first, so a refused request leaves no order behind. */
	private Order newOrder(Account a, int type, int status, JSONObject section) {
		Order o = new Order();
		o.id = nextOrderId++;
		o.uid = a.uid;
		o.type = type;
		o.status = status;
		o.section = section;
		o.hospital = hospitals.get(section.optInt("hospital_id"));
		o.created = System.currentTimeMillis();
		String prefix = type == ORDER_GH ? "GH" : type == ORDER_QH ? "QH" : "LD";
		o.code = prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", o.id);
		orders.put(o.id, o);
		return o;
	}

	private JSONObject orderList(Map<String, String> p) {
		Account a = user(p);
		JSONArray list = new JSONArray();
		List<Order> all = new ArrayList<>(orders.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).uid == a.uid) list.put(orderJson(all.get(i)));
		}
		return ok("", list);
	}

	/** An order of this account: a radar order from the radar endpoint, the others from orderform. */
	private Order order(Map<String, String> p, boolean radar) {
		Account a = user(p);
		Order o = orders.get(number(p, "id"));
		if (o == null || o.uid != a.uid || (o.type == ORDER_RADAR) != radar) throw new Fail("订单不存在");
		return o;
	}

	private static JSONObject orderJson(Order o) {
		return obj("id", o.id, "code", o.code, "type", o.type, "status", o.status,
				"create_time", o.created, "complete_time", o.completed, "m_name", o.memberName,
				"hospital_id", o.hospital.optInt("id"), "hospital_name", o.hospital.optString("name"),
				"sections_id", o.section.optInt("id"), "sections_name", o.section.optString("name"),
				"doctor_name", o.doctorName, "date", o.date, "time_str", o.timeStr,
				"fee_start", o.feeStart, "fee_end", o.feeEnd, "baoxiao", o.baoxiao,
				"jiuz", o.jiuz, "ybkh", o.ybkh);
	}

	// ---- points ----------------------------------------------------------------------------

	private void addPoints(Account a, int type, int number) {
		Point pt = new Point();
		pt.uid = a.uid;
		pt.type = type;
		pt.number = number;
		pt.created = System.currentTimeMillis() / 1000;
		points.add(pt);
	}

	private int pointTotal(Account a) {
		int total = 0;
		for (Point pt : points) if (pt.uid == a.uid) total += pt.number;
		return total;
	}

	private JSONObject pointList(Map<String, String> p) {
		Account a = user(p);
		JSONArray list = new JSONArray();
		for (int i = points.size() - 1; i >= 0; i--) {
			Point pt = points.get(i);
			if (pt.uid == a.uid) list.put(obj("created", pt.created, "number", pt.number, "type", pt.type));
		}
		return ok("", list);
	}

	private JSONObject share(Map<String, String> p) {
		Account a = user(p);
		addPoints(a, TYPE_SHARE, SHARE_POINTS);
		return ok("分享成功，获得" + SHARE_POINTS + "积分", obj("integral", pointTotal(a)));
	}

	// ---- pages -----------------------------------------------------------------------------

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head>\n<body><h2>" + title + "</h2>\n" + body + "\n</body></html>\n";
	}

	private static String agreementPage() {
		return page("挂号雷达用户协议",
				"<p>一、本应用为用户提供医院、科室、医生号源的查询，以及挂号、预约抢号和号源雷达监控服务。</p>"
				+ "<p>二、用户应使用本人手机号注册，并如实填写就诊人的姓名、身份证号和手机号。</p>"
				+ "<p>三、挂号成功后请按时就诊；如需取消，请按医院规定办理。</p>"
				+ "<p>四、用户的账号、密码和就诊人信息仅用于挂号服务，不会提供给第三方。</p>");
	}

	private static String sharePage() {
		return page("挂号雷达", "<p>查号源、挂专家号、预约抢号、号源雷达监控，一个应用全搞定。</p>"
				+ "<p>分享给好友即可获得积分。</p>");
	}

	private String slotPage(Map<String, String> p) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		try {
			Slot slot = slot(query.toString());
			JSONObject d = doctorJson(slot.doctor, slot.date);
			return page("号源", "<p>" + d.optString("hospital_name") + " " + d.optString("sections_name") + "</p><p>"
					+ d.optString("doctor_name") + " " + d.optString("job_title") + "，" + d.optString("date") + " "
					+ d.optString("time_str") + "，挂号费" + d.optString("fee") + "元，剩余号" + d.optInt("surplus") + "</p>");
		} catch (Fail f) {
			return page("号源", "<p>" + f.getMessage() + "</p>");
		}
	}

	// ---- helpers ---------------------------------------------------------------------------

	private String makeCode(String purpose, String phone) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(purpose + ":" + phone, code);
		lastCodes.put(phone, code);
		System.out.println("[RegRadar SMS stand-in] to " + phone + ": 验证码 " + code + " (" + purpose + ")");
		return code;
	}

	private void checkCode(String purpose, String phone, String code, boolean use) {
		if (!code.equals(codes.get(purpose + ":" + phone))) throw new Fail("验证码错误");
		if (use) codes.remove(purpose + ":" + phone);
	}

	private Account user(Map<String, String> p) {
		String atk = p.get("atk");
		if (atk == null || atk.isEmpty()) throw new Fail("请先登录");
		Account a = tokens.get(atk);
		if (a == null) throw new Fail("登录已失效，请重新登录");
		return a;
	}

	private static String need(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.trim().isEmpty()) throw new Fail("缺少参数: " + name);
		return value.trim();
	}

	private static int number(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(need(p, name));
		} catch (NumberFormatException e) {
			throw new Fail("参数错误: " + name);
		}
	}

	private static String phone(Map<String, String> p, String name) {
		String phone = need(p, name);
		if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
		return phone;
	}

	private static LocalDate date(String text) {
		try {
			return LocalDate.parse(text);
		} catch (DateTimeParseException e) {
			throw new Fail("日期格式不正确: " + text);
		}
	}

	private static String mask(String phone) {
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	private String base() {
		return "http://127.0.0.1:" + port() + "/";
	}

	private static JSONObject ok(String msg, Object data) {
		return obj("status", 1, "msg", msg, "data", data);
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] bytes(Object json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			try {
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				throw new Fail("参数编码错误");
			}
		}
	}

	/** Text parts go to params (UTF-8), parts with a filename go to files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!b.find()) throw new Fail("缺少 multipart boundary");
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// A CRLF put ahead of the body lets the first delimiter match like the others.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Pattern name = Pattern.compile("name=\"([^\"]*)\""), filename = Pattern.compile("filename=\"([^\"]*)\"");
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
			start += 2;
			int headersEnd = indexOf(data, blank, start);
			int next = indexOf(data, delimiter, start);
			if (headersEnd < 0 || next < 0 || headersEnd > next) break;
			String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headersEnd + blank.length, next);
			Matcher n = name.matcher(headers);
			if (n.find()) {
				if (filename.matcher(headers).find()) files.put(n.group(1), content);
				else params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		outer:
		for (int i = from; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
