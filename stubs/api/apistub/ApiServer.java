/*
 * Stand-in for the app's API server, which cannot be had here. A small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) answers each GET that BaseActivity.makeRequest sends, from
 * the data file data.json beside it (groups, packages, tests, flash questions, bank details) and
 * state kept in memory (users, attempts, flash answers, likes, comments, spam reports, asked
 * questions and orders). An error is a non-200 reply whose body is a plain message. Image URLs
 * point back at this server, which draws a small PNG. startOnce() starts it on a free port and
 * points the app at it through the system property edgeplus.api.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	public static final String PROPERTY = "edgeplus.api";

	/** A refused request: its status and plain message become the reply. */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class User {
		String id, login, password, name, session;
		List<String> groups = new ArrayList<String>();
		Map<String, JSONObject> attempts = new HashMap<String, JSONObject>(); // testid -> {questionid: answer}
		Map<String, String> flashAnswers = new HashMap<String, String>(); // fqid -> option id
		Set<String> orders = new HashSet<String>(); // package ids
	}

	static class Comment {
		String id, fqid, userId, userName, addedOn, text;
		Set<String> likes = new HashSet<String>();
		Set<String> spam = new HashSet<String>();
	}

	private final JSONObject data;
	private final String base;
	private final Map<String, User> users = new LinkedHashMap<String, User>(); // by login id
	private final List<JSONObject> flash = new ArrayList<JSONObject>();
	private final Map<String, Set<String>> flashLikes = new HashMap<String, Set<String>>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private int nextId = 1001;

	ApiServer(JSONObject data, int port) throws JSONException {
		this.data = data;
		this.base = "http://127.0.0.1:" + port + "/";
		JSONArray arr = data.getJSONArray("flash");
		for (int i = 0; i < arr.length(); i++)
			flash.add(arr.getJSONObject(i));
	}

	/** Starts the stand-in once per JVM and points the app at it; returns the API's base URL. */
	public static synchronized String startOnce() throws Exception {
		if (System.getProperty(PROPERTY) == null) {
			System.setProperty("java.awt.headless", "true");
			InputStream in = ApiServer.class.getResourceAsStream("data.json");
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			final ApiServer server = new ApiServer(data, http.getAddress().getPort());
			http.createContext("/", exchange -> server.handle(exchange));
			http.start();
			System.setProperty(PROPERTY, server.base + "api/");
		}
		return System.getProperty(PROPERTY);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/image/")) {
				body = image(path.substring(7), q);
				type = "image/png";
			} else {
				body = api(path.replaceFirst("^/api/", ""), q).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal r) {
			status = r.status;
			type = "text/plain";
			body = r.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			type = "text/plain";
			body = ("Server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private JSONObject api(String call, Map<String, String> q) throws Exception {
		if (call.equals("user"))
			return register(q);
		if (call.equals("usertests")) {
			User user = bySession(q.get("sessionid"));
			if (!q.containsKey("packageid"))
				return new JSONObject().put("Array", groups(user));
			return new JSONObject().put("Array", tests(user, q.get("groupid"), q.get("packageid")));
		}
		if (call.equals("testdetail"))
			return testDetail(test(q.get("testid")));
		if (call.equals("submittest"))
			return submit(byId(q.get("userid")), test(q.get("testid")), q);
		if (call.equals("reviewtest"))
			return review(byId(q.get("userid")), test(q.get("testid")));
		if (call.equals("flashquestion")) {
			if (q.containsKey("sessionid"))
				return new JSONObject().put("Array", subjects(bySession(q.get("sessionid"))));
			return flashAction(byId(q.get("userid")), q);
		}
		if (call.equals("fqcomment"))
			return commentAction(byId(q.get("userid")), q.get("commentid"), q.get("action"));
		if (call.equals("moretest")) {
			User user = byId(q.get("userid"));
			if (q.containsKey("packageid"))
				return order(user, q.get("packageid"));
			return morePackages(user, q.get("groupid"));
		}
		throw new Refusal(404, "Unknown request: " + call);
	}

	private JSONObject register(Map<String, String> q) throws Exception {
		String login = q.get("loginid");
		if (login == null || login.isEmpty() || q.get("password") == null)
			throw new Refusal(400, "A login id and a password are required.");
		if (users.containsKey(login))
			return new JSONObject().put("Status", 0)
					.put("DisplayMessage", "The login id " + login + " is already registered.");
		User user = new User();
		user.id = String.valueOf(nextId++);
		user.login = login;
		user.password = q.get("password");
		user.name = q.get("name");
		user.session = UUID.randomUUID().toString().replace("-", "");
		for (String g : q.getOrDefault("studygroups", "").split(","))
			if (group(g) != null)
				user.groups.add(g);
		users.put(login, user);
		return new JSONObject().put("Status", 1)
				.put("DisplayMessage", "Welcome " + user.name + ", your account is ready.")
				.put("Session", user.session).put("userID", user.id).put("LoginID", login)
				.put("Name", user.name).put("Groups", groups(user));
	}

	private User bySession(String session) throws Refusal {
		for (User u : users.values())
			if (u.session.equals(session))
				return u;
		throw new Refusal(401, "Your session is not known. Please register or log in again.");
	}

	private User byId(String id) throws Refusal {
		for (User u : users.values())
			if (u.id.equals(id))
				return u;
		throw new Refusal(401, "Unknown user.");
	}

	private JSONObject group(String id) throws JSONException {
		JSONArray arr = data.getJSONArray("groups");
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getString("groupid").equals(id))
				return arr.getJSONObject(i);
		return null;
	}

	private JSONArray groups(User user) throws JSONException {
		JSONArray out = new JSONArray();
		for (String id : user.groups) {
			JSONObject g = group(id);
			out.put(new JSONObject().put("groupid", id).put("groupname", g.getString("groupname"))
					.put("uPackages", g.getJSONArray("packages")));
		}
		return out;
	}

	private JSONObject test(String id) throws Exception {
		JSONArray arr = data.getJSONArray("tests");
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getString("testid").equals(id))
				return arr.getJSONObject(i);
		throw new Refusal(404, "Unknown test.");
	}

	/** Calls f on each question of the test, with its section. */
	private interface QuestionVisitor {
		void visit(JSONObject section, JSONObject question) throws JSONException;
	}

	private static void eachQuestion(JSONObject test, QuestionVisitor f) throws JSONException {
		JSONArray sections = test.getJSONArray("Sections");
		for (int i = 0; i < sections.length(); i++) {
			JSONArray qs = sections.getJSONObject(i).getJSONArray("Questions");
			for (int j = 0; j < qs.length(); j++)
				f.visit(sections.getJSONObject(i), qs.getJSONObject(j));
		}
	}

	private static JSONObject testRow(JSONObject test, User user) throws JSONException {
		final int[] count = { 0 };
		eachQuestion(test, (s, qn) -> count[0]++);
		int time = 0;
		JSONArray sections = test.getJSONArray("Sections");
		for (int i = 0; i < sections.length(); i++)
			time += sections.getJSONObject(i).getInt("SectionTimeLimit");
		String testId = test.getString("testid");
		return new JSONObject().put("testid", testId).put("testname", test.getString("testname"))
				.put("numberofquestions", String.valueOf(count[0])).put("time", String.valueOf(time))
				.put("canreview", user != null && user.attempts.containsKey(testId) ? "1" : "0")
				.put("DisplayMessage", test.getString("DisplayMessage"));
	}

	private JSONArray tests(User user, String groupId, String packageId) throws Exception {
		JSONArray packages = user.groups.contains(groupId) ? group(groupId).getJSONArray("packages") : new JSONArray();
		boolean member = false;
		for (int i = 0; i < packages.length(); i++)
			member |= packages.getJSONObject(i).getString("packageid").equals(packageId);
		if (!member)
			throw new Refusal(404, "Unknown package.");
		JSONArray out = new JSONArray();
		JSONArray arr = data.getJSONArray("tests");
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getString("packageid").equals(packageId))
				out.put(testRow(arr.getJSONObject(i), user));
		return out;
	}

	private JSONObject testDetail(JSONObject test) throws JSONException {
		final Map<JSONObject, JSONObject> sections = new LinkedHashMap<JSONObject, JSONObject>();
		eachQuestion(test, (s, qn) -> {
			if (!sections.containsKey(s))
				sections.put(s, new JSONObject().put("SectionOrderNumber", s.getInt("SectionOrderNumber"))
						.put("SectionName", s.getString("SectionName"))
						.put("SectionTimeLimit", s.getInt("SectionTimeLimit")).put("Questions", new JSONArray()));
			String qid = qn.getString("QuestionID");
			sections.get(s).getJSONArray("Questions").put(new JSONObject().put("SNo", qn.getInt("SNo"))
					.put("QuestionID", qid).put("Question", qn.getString("Question"))
					.put("QuestionImageURL", qn.getBoolean("Image") ? base + "image/question?id=" + qid : "")
					.put("Options", qn.getJSONArray("Options")));
		});
		return new JSONObject().put("Array", new JSONArray().put(testRow(test, null)))
				.put("Sections", new JSONArray(sections.values()));
	}

	private JSONObject submit(User user, JSONObject test, Map<String, String> q) throws Exception {
		final JSONObject attempt = new JSONObject();
		String questions = q.getOrDefault("questions", ""), answers = q.getOrDefault("answers", "");
		if (!questions.isEmpty()) {
			String[] qs = questions.split(","), as = answers.split(",");
			if (qs.length != as.length)
				throw new Refusal(400, "Each question needs one answer.");
			for (int i = 0; i < qs.length; i++)
				attempt.put(qs[i], as[i]);
		}
		final int[] score = { 0, 0 };
		eachQuestion(test, (s, qn) -> {
			score[1]++;
			if (qn.getString("Answer").equals(attempt.optString(qn.getString("QuestionID"))))
				score[0]++;
		});
		user.attempts.put(test.getString("testid"), attempt);
		return new JSONObject().put("Status", 1)
				.put("DisplayMessage", "You scored " + score[0] + " out of " + score[1] + ".");
	}

	private JSONObject review(User user, JSONObject test) throws Exception {
		final JSONObject attempt = user.attempts.get(test.getString("testid"));
		if (attempt == null)
			throw new Refusal(404, "You have not submitted this test yet.");
		final Map<JSONObject, JSONArray> sections = new LinkedHashMap<JSONObject, JSONArray>();
		eachQuestion(test, (s, qn) -> {
			if (!sections.containsKey(s))
				sections.put(s, new JSONArray());
			sections.get(s).put(new JSONObject().put("SNo", qn.getInt("SNo")).put("Question", qn.getString("Question"))
					.put("Options", qn.getJSONArray("Options"))
					.put("YourAnswer", attempt.optString(qn.getString("QuestionID"), ""))
					.put("CorrectOption", qn.getString("Answer")));
		});
		JSONArray out = new JSONArray();
		for (Map.Entry<JSONObject, JSONArray> e : sections.entrySet())
			out.put(new JSONObject().put("SectionName", e.getKey().getString("SectionName")).put("Questions", e.getValue()));
		return new JSONObject().put("Sections", out);
	}

	private JSONArray subjects(User user) throws JSONException {
		JSONArray out = new JSONArray();
		for (String id : user.groups) {
			JSONObject g = group(id);
			out.put(new JSONObject().put("groupname", g.getString("groupname")).put("Subjects", g.getJSONArray("Subjects")));
		}
		return out;
	}

	private JSONObject flashQuestion(String fqid) throws Refusal {
		for (JSONObject fq : flash)
			if (fq.optString("FQID").equals(fqid))
				return fq;
		throw new Refusal(404, "Unknown flash question.");
	}

	private JSONObject flashAction(User user, Map<String, String> q) throws Exception {
		String fqid = q.get("fqid");
		if (q.containsKey("subjectid"))
			ask(user, q);
		else if (fqid != null) {
			flashQuestion(fqid);
			if (q.containsKey("answer"))
				user.flashAnswers.put(fqid, q.get("answer"));
			else if (q.containsKey("comment"))
				comment(user, fqid, q.get("comment"));
			else {
				if (!flashLikes.containsKey(fqid))
					flashLikes.put(fqid, new HashSet<String>());
				flashLikes.get(fqid).add(user.id);
			}
		}
		return flashList(user);
	}

	private void ask(User user, Map<String, String> q) throws Exception {
		JSONObject subject = null, topic = null;
		JSONArray groups = data.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray subjects = groups.getJSONObject(i).getJSONArray("Subjects");
			for (int j = 0; j < subjects.length(); j++)
				if (subjects.getJSONObject(j).getString("subjectid").equals(q.get("subjectid")))
					subject = subjects.getJSONObject(j);
		}
		JSONArray topics = subject == null ? new JSONArray() : subject.getJSONArray("topics");
		for (int i = 0; i < topics.length(); i++)
			if (topics.getJSONObject(i).getString("topicid").equals(q.get("subjectarea")))
				topic = topics.getJSONObject(i);
		if (topic == null)
			throw new Refusal(404, "Unknown subject or topic.");
		JSONArray options = new JSONArray();
		for (String letter : Arrays.asList("a", "b", "c", "d"))
			options.put(new JSONObject().put("id", letter.toUpperCase()).put("value", q.getOrDefault("option" + letter, "")));
		flash.add(new JSONObject().put("FQID", String.valueOf(nextId++)).put("Subject", subject.getString("subjectname"))
				.put("Topic", topic.getString("topicname")).put("Question", q.getOrDefault("question", ""))
				.put("CreatedBy", user.name).put("Options", options)
				.put("CorrectOption", q.getOrDefault("correctoption", "")).put("Explanation", q.getOrDefault("explanation", "")));
	}

	private void comment(User user, String fqid, String text) {
		Comment c = new Comment();
		c.id = String.valueOf(nextId++);
		c.fqid = fqid;
		c.userId = user.id;
		c.userName = user.name;
		c.addedOn = new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date());
		c.text = text;
		comments.add(c);
	}

	private JSONObject commentAction(User user, String commentId, String action) throws Exception {
		Comment c = null;
		for (Comment each : comments)
			if (each.id.equals(commentId))
				c = each;
		if (c == null)
			throw new Refusal(404, "Unknown comment.");
		if ("1".equals(action))
			c.likes.add(user.id);
		else if ("2".equals(action))
			c.spam.add(user.id);
		else if ("3".equals(action) && c.userId.equals(user.id))
			comments.remove(c);
		else
			throw new Refusal(403, "That action is not allowed on this comment.");
		return flashList(user);
	}

	private JSONObject flashList(User user) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject fq : flash) {
			String fqid = fq.getString("FQID");
			JSONArray options = fq.getJSONArray("Options");
			int attempts = 0;
			int[] counts = new int[options.length()];
			for (User u : users.values()) {
				String a = u.flashAnswers.get(fqid);
				for (int i = 0; a != null && i < options.length(); i++)
					if (options.getJSONObject(i).getString("id").equals(a))
						counts[i]++;
				attempts += a == null ? 0 : 1;
			}
			StringBuilder stats = new StringBuilder();
			for (int count : counts)
				stats.append(stats.length() == 0 ? "" : "|").append(count);
			Set<String> likes = flashLikes.getOrDefault(fqid, new HashSet<String>());
			JSONArray cmts = new JSONArray();
			for (Comment c : comments)
				if (c.fqid.equals(fqid) && !c.spam.contains(user.id))
					cmts.put(new JSONObject().put("CommentID", c.id).put("UserName", c.userName).put("AddedOn", c.addedOn)
							.put("Comment", c.text).put("Likes", String.valueOf(c.likes.size()))
							.put("CanLike", c.userId.equals(user.id) || c.likes.contains(user.id) ? 0 : 1)
							.put("Delete", c.userId.equals(user.id) ? 1 : 0));
			list.put(new JSONObject(fq.toString()).put("Likes", String.valueOf(likes.size()))
					.put("CanLike", likes.contains(user.id) ? 1 : 0)
					.put("YourAnswer", user.flashAnswers.getOrDefault(fqid, "0"))
					.put("TotalAttempts", String.valueOf(attempts))
					.put("StatsImage", base + "image/stats?counts=" + stats).put("Comments", cmts));
		}
		return new JSONObject().put("FlashQuestionList", list);
	}

	private JSONObject morePackages(User user, String groupId) throws Exception {
		if (group(groupId) == null)
			throw new Refusal(404, "Unknown group.");
		JSONArray out = new JSONArray();
		JSONArray sale = data.getJSONArray("sale");
		for (int i = 0; i < sale.length(); i++) {
			JSONObject p = sale.getJSONObject(i);
			if (p.getString("groupid").equals(groupId))
				out.put(new JSONObject(p.toString()).put("ImageURL", base + "image/package?id=" + p.getString("TestPackageID"))
						.put("AlreadyPurchased", user.orders.contains(p.getString("TestPackageID")) ? "1" : "0"));
		}
		return new JSONObject().put("Array", out).put("Array2", new JSONArray().put(data.getJSONObject("bank")));
	}

	private JSONObject order(User user, String packageId) throws Exception {
		JSONArray sale = data.getJSONArray("sale");
		for (int i = 0; i < sale.length(); i++)
			if (sale.getJSONObject(i).getString("TestPackageID").equals(packageId)) {
				user.orders.add(packageId);
				return new JSONObject().put("Array", new JSONArray().put(data.getJSONObject("bank")));
			}
		throw new Refusal(404, "Unknown package.");
	}

	/** A solid shape for question and package pictures; for stats, one bar per option's count. */
	private static byte[] image(String kind, Map<String, String> q) throws Exception {
		BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 100);
		if (kind.equals("stats")) {
			String[] texts = q.getOrDefault("counts", "").split("\\|");
			int[] counts = new int[texts.length];
			int max = 1;
			for (int i = 0; i < texts.length; i++) {
				counts[i] = texts[i].isEmpty() ? 0 : Integer.parseInt(texts[i]);
				max = Math.max(max, counts[i]);
			}
			g.setColor(new Color(0x0E91A1));
			for (int i = 0; i < counts.length; i++)
				g.fillRect(10 + i * 36, 95 - 90 * counts[i] / max, 28, 90 * counts[i] / max);
		} else if (kind.equals("question")) {
			g.setColor(new Color(0x1565C0));
			g.fillOval(40, 10, 80, 80);
		} else if (kind.equals("package")) {
			g.setColor(new Color(0x2E7D32));
			g.fillRect(20, 10, 120, 80);
		} else {
			throw new Refusal(404, "Unknown image.");
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
