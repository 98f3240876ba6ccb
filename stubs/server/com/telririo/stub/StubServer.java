/*
 * Stand-in for the app's own servers, which can't be had: the web API at http://www.notesapp.example/api/
 * (accounts, log-in tokens and session keys, profiles, friends, shares, public / hot / newest / black-horse
 * note lists, attachment lists, two-way sync, avatar upload, files), the version check and download at
 * http://www.notehub.example/download/android/, and the FTP server ftp.sync.example:21 (Apache FtpServer)
 * for attachment files. Everything is kept in memory (files in a temporary folder) for the JVM's life.
 * stubs/hosts maps the host names to 127.0.0.1 (-Djdk.net.hosts.file).
 */
package com.telririo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telririo.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer implements HttpHandler {
	public static final String API = "http://www.notesapp.example/api/";
	static final String DOWNLOAD = "http://www.notehub.example/download/android/";
	static final String FTP_USER = "FTP_USER", FTP_PASSWORD = "FTP_PASSWORD";
	static final int SYNC_PAGE = 50;
	static final String[] CATE = {"catId", "name", "description", "privacy", "createTime", "updateTime", "userId", "parentId", "deleted"};
	static final String[] ATTA = {"attachmentId", "noteId", "createTime", "serverPath", "clientPath", "updateTime", "name", "size", "deleted"};
	static final String[] NOTE = {"noteId", "categoryId", "userId", "title", "description", "content", "type", "size", "source",
			"sourceProgram", "serverPath", "url", "thumbnail", "createGpsX", "createGpsY", "sourceUrl", "hasVoice", "hasPicture",
			"hasEncrypt", "hasAttachment", "privacy", "viewCount", "likeCount", "commentCount", "collectCount", "shareCount",
			"tagCount", "attachmentCount", "createTime", "syncTime", "updateTime", "createType", "deleted"};
	static final Set<String> NUMBERS = Set.of("catId", "privacy", "userId", "parentId", "deleted", "attachmentId", "noteId", "size",
			"categoryId", "type", "viewCount", "likeCount", "commentCount", "collectCount", "shareCount", "tagCount",
			"attachmentCount", "createType");
	// profile fields a client may not set through sync/user/upload.xml
	static final Pattern FIXED = Pattern.compile("userId|login|password|userEmail|picture|type|defaultCategoryId|.*Time|.*Quota|.*Used|usagePeriod|has.*Count");

	private static StubServer instance;

	/** The FTP home of FTP_USER; HTTP serves its files under /api/ too (head images, note resources). */
	public final File ftpRoot;
	/** The version the server offers (versionInfo.xml) and the file it downloads. */
	public volatile int versionCode = 2;
	public volatile String versionName = "1.1", versionDescription = "新版本：同步更快，修正了一些问题。", apkName = "telririo.apk";
	public volatile byte[] apk = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/** Feedback received by feedback.xml: content, email, tel. */
	public final List<String[]> feedbacks = new ArrayList<>();
	/** The mails sent: address and new password (password/forget.xml). */
	public final List<String[]> mails = new ArrayList<>();

	static final class Account {
		int id;
		String login, email, pwd;
		long signUp, lastSignIn, clock, defaultCat;
		final Map<String, String> prof = new LinkedHashMap<>();
		final Set<Integer> friends = new LinkedHashSet<>();
	}

	/** A category, note or attachment: its fields as element name to text, plus what the server keeps about it. */
	static final class Rec {
		long id, stamp;
		int owner;
		final Map<String, String> f = new HashMap<>();
		final Map<String, Map<String, String>> res = new LinkedHashMap<>();
		final Set<Integer> likes = new HashSet<>(), collects = new HashSet<>();
		final Map<Integer, Long> shares = new LinkedHashMap<>();
	}

	private final Map<Integer, Account> users = new LinkedHashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<Long, Rec> cates = new LinkedHashMap<>(), notes = new LinkedHashMap<>(), atts = new LinkedHashMap<>();
	private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int nextUid = 1001;
	private long nextId = 9000000001L;

	private StubServer(File root) {
		ftpRoot = root;
	}

	/** Starts the HTTP (80) and FTP (21) servers once per JVM (class loader) and returns them. */
	public static synchronized StubServer start() {
		if (instance != null)
			return instance;
		try {
			StubServer s = new StubServer(Files.createTempDirectory("stub-ftp").toFile().getCanonicalFile());
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
			http.createContext("/", s);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}));
			FtpServerFactory sf = new FtpServerFactory();
			ListenerFactory lf = new ListenerFactory();
			lf.setPort(21);
			sf.addListener("default", lf.createListener());
			ConnectionConfigFactory cc = new ConnectionConfigFactory();
			cc.setMaxLogins(1000);
			cc.setAnonymousLoginEnabled(false);
			sf.setConnectionConfig(cc.createConnectionConfig());
			UserManager um = new PropertiesUserManagerFactory().createUserManager();
			BaseUser u = new BaseUser();
			u.setName(FTP_USER);
			u.setPassword(FTP_PASSWORD);
			u.setHomeDirectory(s.ftpRoot.getPath());
			u.setAuthorities(List.<Authority>of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			um.save(u);
			sf.setUserManager(um);
			FtpServer ftp = sf.createServer();
			ftp.start();
			http.start();
			return instance = s;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	// ---- client side, for tests and the start command: calls the API as the app does ----

	/** GET API + path, or POST the form (name, value, name, value...) when one is given; returns the body. */
	public static String call(String path, String... form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		if (form.length > 0) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(b.toString().getBytes(UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** Lower-case hex MD5, as the app's MD5Util must give it. */
	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** prelogin + login with the stored (MD5) password; returns the skey, or null when refused. */
	public static String login(String usr, String md5Password) throws IOException {
		String index = UUID.randomUUID().toString();
		String token = call("prelogin.xml?index=" + index).trim();
		Matcher m = Pattern.compile("<skey>([^<]*)</skey>").matcher(call("login.xml", "usr", usr, "pwd", md5(token + "-" + md5Password), "index", index));
		return m.find() ? m.group(1) : null;
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/xml; charset=UTF-8";
		byte[] body;
		try {
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			byte[] in = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = ct != null && ct.startsWith("multipart/") ? multipart(in, ct) : null;
			if (parts == null && in.length > 0)
				p.putAll(form(new String(in, UTF_8)));
			if (parts != null && parts.containsKey("skey"))
				p.put("skey", new String(parts.get("skey"), UTF_8));
			Object r;
			synchronized (this) {
				r = route(ex.getRequestURI().getPath().replaceAll("/+", "/"), p, parts);
			}
			if (r == null) {
				status = 404;
				body = "not found".getBytes(UTF_8);
			} else if (r instanceof byte[]) {
				type = "application/octet-stream";
				body = (byte[]) r;
			} else if (r.toString().startsWith("<")) {
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + r).getBytes(UTF_8);
			} else {
				type = "text/plain; charset=UTF-8";
				body = r.toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
		if (path.equals("/download/android/versionInfo.xml"))
			return "<versionInfo><versionCode>" + versionCode + "</versionCode><versionName>" + esc(versionName) + "</versionName><fileName>"
					+ esc(apkName) + "</fileName><url>" + esc(DOWNLOAD + apkName) + "</url><description>" + esc(versionDescription) + "</description></versionInfo>";
		if (path.equals("/download/android/" + apkName))
			return apk;
		if (!path.startsWith("/api/"))
			return null;
		String rel = path.substring(5);
		Account me = user(p.get("skey"));
		switch (rel) {
		case "prelogin.xml": {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(p.getOrDefault("index", ""), token);
			return token;
		}
		case "login.xml": {
			Account a = find(p.get("usr"));
			String token = tokens.remove(p.getOrDefault("index", ""));
			if (a == null || token == null || !md5(token + "-" + a.pwd).equalsIgnoreCase(p.getOrDefault("pwd", "")))
				return "<loginInfo>" + result(0, "用户名或密码错误") + "</loginInfo>";
			return loginInfo("loginInfo", a);
		}
		case "quickregister.xml": {
			String usr = p.getOrDefault("usr", ""), email = p.getOrDefault("email", ""), pwd = p.getOrDefault("pwd", "");
			if (usr.isEmpty() || pwd.isEmpty() || find(usr) != null || find(email) != null)
				return "<registerInfo>" + result(0, "此帐号已被使用") + "</registerInfo>";
			return loginInfo("registerInfo", register(usr, email, pwd.toLowerCase()));
		}
		case "checkuser.xml":
			return String.valueOf(find(p.get("usr")) == null);
		case "logout.xml":
			sessions.remove(p.get("skey"));
			return action(1, "");
		case "feedback.xml":
			feedbacks.add(new String[] {p.get("content"), p.get("email"), p.get("tel")});
			return action(1, "谢谢您的反馈");
		case "password/forget.xml": {
			Account u = find(p.get("email"));
			if (u == null)
				return action(0, "该邮箱没有注册");
			String pwd = UUID.randomUUID().toString().substring(0, 8);
			u.pwd = md5(pwd);
			mails.add(new String[] {u.email, pwd});
			return action(1, "新密码已发送到您的邮箱");
		}
		case "sync/user/request.xml":
			return me == null ? action(0, "请先登录") : "<userDTO>" + result(1, "") + userXml(me, me, true) + "</userDTO>";
		case "sync/user/upload.xml":
			return me == null ? action(0, "请先登录") : profile(me, p.get("xml"));
		case "sync/avatar/upload.xml":
			return me == null || parts == null || !parts.containsKey("avatar") ? action(0, "上传失败") : avatar(me, parts);
		case "sync/upload.xml":
			return me == null ? "<confirm><code>0</code><msg>请先登录</msg></confirm>" : upload(me, p.get("xml"));
		case "friend/list.xml": {
			Account u = users.get(toInt(p.get("userId"), me == null ? 0 : me.id));
			return userList(u == null ? List.of() : u.friends.stream().map(users::get).collect(Collectors.toList()), p, me);
		}
		case "friend/search.xml": {
			String w = p.getOrDefault("name", "");
			return userList(me == null ? List.of() : me.friends.stream().map(users::get).filter(u -> nick(u).contains(w)).collect(Collectors.toList()), p, me);
		}
		case "search/user.xml": {
			String w = p.getOrDefault("word", "");
			return userList(users.values().stream().filter(u -> nick(u).contains(w) || u.login.contains(w)).collect(Collectors.toList()), p, me);
		}
		case "friend/add.xml":
		case "friend/delete.xml": {
			Account u = users.get(toInt(p.get("uid"), 0));
			if (me == null || u == null || u == me)
				return action(0, "操作失败");
			boolean add = rel.equals("friend/add.xml");
			if (add == me.friends.contains(u.id))
				return action(0, add ? "你们已经是好友" : "你们还不是好友");
			if (add) {
				me.friends.add(u.id);
				u.friends.add(me.id);
			} else {
				me.friends.remove(u.id);
				u.friends.remove(me.id);
			}
			return action(1, "");
		}
		case "note/share/list.xml":
			return noteList(me == null ? List.of() : live(n -> n.shares.containsKey(me.id),
					Comparator.comparing((Rec n) -> -n.shares.get(me.id))), p, me);
		case "note/new/list.xml":
			return noteList(live(this::isPublic, Comparator.comparing((Rec n) -> -time(n))), p, me);
		case "note/hot/list.xml": {
			String hot = p.getOrDefault("hotType", "LIKE");
			return noteList(live(this::isPublic, Comparator.comparing((Rec n) -> -(hot.equals("COLLECT") ? n.collects.size()
					: hot.equals("COMMENT") ? toInt(n.f.get("commentCount"), 0) : n.likes.size())).thenComparing(n -> -time(n))), p, me);
		}
		case "search/note.xml": {
			String w = p.getOrDefault("word", "").toLowerCase();
			return noteList(live(n -> isPublic(n) && (field(n, "title") + field(n, "content")).toLowerCase().contains(w),
					Comparator.comparing((Rec n) -> -time(n))), p, me);
		}
		case "blackhorse/notelist.xml": {
			long since = toLong(p.get("time"), 0);
			p.put("pid", "1");
			return noteList(live(n -> isPublic(n) && time(n) >= since, Comparator.comparing(this::time)), p, me);
		}
		}
		String[] s = rel.split("/");
		String last = s[s.length - 1];
		if (s.length == 3 && s[0].equals("user") && last.equals("show.xml")) {
			Account u = users.get(toInt(s[1], 0));
			return u == null ? "<userInfo>" + result(0, "用户不存在") + "</userInfo>" : "<userInfo>" + result(1, "") + userXml(u, me, false) + "</userInfo>";
		}
		if (s.length == 3 && s[0].equals("note")) {
			Rec n = notes.get(toLong(s[1], 0));
			boolean seen = n != null && visible(n, me);
			switch (last) {
			case "show.xml":
				return noteList(seen ? List.of(n) : List.of(), Map.of(), me).replace("<code>1</code>", seen ? "<code>1</code>" : "<code>0</code>");
			case "like.xml":
			case "collect.xml":
				if (!seen || me == null)
					return action(0, "操作失败");
				(last.equals("like.xml") ? n.likes : n.collects).add(me.id);
				return action(1, "");
			case "share.xml":
			case "unshare.xml":
				if (n == null || me == null || n.owner != me.id)
					return action(0, "操作失败");
				for (String uid : p.getOrDefault("uids", "").split(",")) {
					Account u = users.get(toInt(uid.trim(), 0));
					if (u != null && u != me && last.equals("share.xml"))
						n.shares.put(u.id, System.currentTimeMillis());
					else if (u != null)
						n.shares.remove(u.id);
				}
				return action(1, "");
			}
		}
		if (s.length == 3 && s[0].equals("notelist") && s[1].equals("public") && last.endsWith(".xml")) {
			int uid = toInt(last.substring(0, last.length() - 4), 0);
			return noteList(live(n -> n.owner == uid && isPublic(n), Comparator.comparing((Rec n) -> -time(n))), p, me);
		}
		if (s.length == 3 && s[0].equals("attachment") && last.equals("list.xml")) {
			Rec n = notes.get(toLong(s[1], 0));
			if (n == null || !visible(n, me))
				return "<attachmentListInfo>" + result(0, "笔记不存在") + "</attachmentListInfo>";
			StringBuilder b = new StringBuilder("<attachmentListInfo>").append(result(1, ""));
			for (Rec a : atts.values())
				if (String.valueOf(n.id).equals(a.f.get("noteId")) && "0".equals(field(a, "deleted")))
					b.append(xml("attachment", a, ATTA, false));
			return b.append("</attachmentListInfo>");
		}
		if (s.length == 3 && s[0].equals("sync") && last.equals("request.xml"))
			return me == null ? "<syncDTO>" + result(0, "请先登录") + "<hasMore>false</hasMore></syncDTO>" : syncList(me, s[1], p.get("last_sync_time"));
		if (s.length == 2 && s[0].equals("login") && last.endsWith(".xml")) {
			String key = last.substring(0, last.length() - 4) + "Login", id = p.getOrDefault("thirdLogin", "");
			if (id.isEmpty())
				return "<loginInfo>" + result(0, "登录失败") + "</loginInfo>";
			Account a = users.values().stream().filter(u -> id.equals(u.prof.get(key))).findFirst().orElse(null);
			if (a == null) {
				a = register(key + "_" + id, "", md5(UUID.randomUUID().toString()));
				a.prof.put(key, id);
			}
			return loginInfo("loginInfo", a);
		}
		File f = new File(ftpRoot, rel).getCanonicalFile();
		return f.getPath().startsWith(ftpRoot.getPath() + File.separator) && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// ---- accounts ----

	private Account register(String usr, String email, String pwd) {
		Account a = new Account();
		a.id = nextUid++;
		a.login = usr;
		a.email = email;
		a.pwd = pwd;
		a.signUp = a.lastSignIn = System.currentTimeMillis();
		a.prof.put("nickName", usr.contains("@") ? usr.substring(0, usr.indexOf('@')) : usr);
		a.prof.put("introduction", "");
		a.prof.put("picture", "");
		a.prof.put("sex", "2");
		users.put(a.id, a);
		Rec c = new Rec();
		c.id = a.defaultCat = nextId++;
		c.owner = a.id;
		c.stamp = stamp(a);
		String now = dates.format(c.stamp);
		c.f.putAll(Map.of("catId", String.valueOf(c.id), "name", "默认分类", "description", "", "privacy", "0", "createTime", now,
				"updateTime", now, "parentId", "0", "deleted", "0"));
		cates.put(c.id, c);
		return a;
	}

	private Account find(String usr) {
		if (usr == null || usr.isEmpty())
			return null;
		return users.values().stream().filter(u -> usr.equals(u.login) || usr.equals(u.email)).findFirst().orElse(null);
	}

	private Account user(String skey) {
		Integer id = skey == null ? null : sessions.get(skey);
		return id == null ? null : users.get(id);
	}

	private String loginInfo(String root, Account a) {
		String skey = UUID.randomUUID().toString().replace("-", "");
		sessions.put(skey, a.id);
		a.lastSignIn = System.currentTimeMillis();
		long shared = notes.values().stream().filter(n -> n.shares.containsKey(a.id) && "0".equals(field(n, "deleted"))).count();
		StringBuilder b = new StringBuilder("<").append(root).append('>').append(result(1, ""));
		el(el(el(b, "uid", a.id), "skey", skey), "shareCount", shared);
		return b.append(userXml(a, a, true)).append("</").append(root).append('>').toString();
	}

	/** full: the account's own view (log-in, profile download), with its password and every profile field. */
	private String userXml(Account u, Account viewer, boolean full) {
		StringBuilder b = el(new StringBuilder("<user>"), "userId", u.id);
		if (full)
			el(el(el(el(b, "login", u.login), "password", u.pwd), "userEmail", u.email), "defaultCategoryId", u.defaultCat);
		for (Map.Entry<String, String> e : u.prof.entrySet())
			if (full || e.getKey().matches("nickName|picture|introduction|sex"))
				el(b, e.getKey(), e.getValue());
		el(b, "friendCount", u.friends.size());
		el(b, "publicCount", notes.values().stream().filter(n -> n.owner == u.id && isPublic(n) && "0".equals(field(n, "deleted"))).count());
		el(b, "isFriend", viewer != null && viewer.friends.contains(u.id) ? 1 : 0);
		el(el(b, "signUpTime", dates.format(u.signUp)), "lastSignInTime", dates.format(u.lastSignIn));
		return b.append("</user>").toString();
	}

	private String userList(List<Account> all, Map<String, String> p, Account viewer) {
		int ps = Math.max(1, toInt(p.get("ps"), 20)), from = Math.min(all.size(), Math.max(0, toInt(p.get("pid"), 1) - 1) * ps), to = Math.min(all.size(), from + ps);
		StringBuilder b = el(new StringBuilder("<userListInfo>").append(result(1, "")), "hasMore", to < all.size());
		for (Account u : all.subList(from, to))
			b.append(userXml(u, viewer, false));
		return b.append("</userListInfo>").toString();
	}

	private String profile(Account me, String xml) throws Exception {
		Element root = parse(xml);
		Element u = (Element) root.getElementsByTagName("user").item(0);
		for (Node c = u == null ? null : u.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && !FIXED.matcher(c.getNodeName()).matches())
				me.prof.put(c.getNodeName(), c.getTextContent());
		Node sex = root.getElementsByTagName("sex").item(0);
		if (sex != null)
			me.prof.put("sex", sex.getTextContent());
		return action(1, "");
	}

	private String avatar(Account me, Map<String, byte[]> parts) throws IOException {
		String name = new String(parts.getOrDefault("avatar#file", new byte[0]), UTF_8);
		name = "head_" + System.currentTimeMillis() + (name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.\\w]", "") : ".jpg");
		String rel = Utils.generatePath(me.id, "/") + "/" + name;
		File f = new File(ftpRoot, rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), parts.get("avatar"));
		me.prof.put("picture", API + rel);
		return "<actionInfo>" + result(1, "") + "<picture>" + esc(API + rel) + "</picture></actionInfo>";
	}

	// ---- notes, categories, attachments ----

	private String noteList(List<Rec> all, Map<String, String> p, Account viewer) {
		int ps = Math.max(1, toInt(p.get("ps"), 20)), from = Math.min(all.size(), Math.max(0, toInt(p.get("pid"), 1) - 1) * ps), to = Math.min(all.size(), from + ps);
		StringBuilder b = el(new StringBuilder("<noteListInfo>").append(result(1, "")), "hasMore", to < all.size());
		for (Rec n : all.subList(from, to))
			b.append("<richNote>").append(xml("note", n, NOTE, false)).append(userXml(users.get(n.owner), viewer, false)).append("</richNote>");
		return b.append("</noteListInfo>").toString();
	}

	private List<Rec> live(Predicate<Rec> which, Comparator<Rec> order) {
		return notes.values().stream().filter(n -> "0".equals(field(n, "deleted")) && which.test(n)).sorted(order).collect(Collectors.toList());
	}

	private boolean isPublic(Rec n) {
		return !"0".equals(field(n, "privacy"));
	}

	private boolean visible(Rec n, Account me) {
		return me != null && n.owner == me.id || "0".equals(field(n, "deleted")) && (isPublic(n) || me != null && n.shares.containsKey(me.id));
	}

	/** A record as XML: its fields in the given order (numbers never empty); sync notes carry Base64 content, list notes a tag list. */
	private String xml(String tag, Rec r, String[] names, boolean sync) {
		StringBuilder b = new StringBuilder("<").append(tag).append('>');
		for (String k : names) {
			String v = field(r, k);
			el(b, k, sync && k.equals("content") ? Base64.getEncoder().encodeToString(v.getBytes(UTF_8)) : v);
		}
		if (tag.equals("note") && !sync)
			b.append("<tagList></tagList>");
		return b.append("</").append(tag).append('>').toString();
	}

	private String field(Rec r, String k) {
		switch (k) {
		case "userId":
			return String.valueOf(r.owner);
		case "likeCount":
			return String.valueOf(r.likes.size());
		case "collectCount":
			return String.valueOf(r.collects.size());
		case "syncTime":
			return dates.format(r.stamp);
		case "attachmentCount":
			if (r.f.containsKey("title"))
				return String.valueOf(atts.values().stream().filter(a -> String.valueOf(r.id).equals(a.f.get("noteId")) && "0".equals(field(a, "deleted"))).count());
		}
		String v = r.f.getOrDefault(k, "");
		if (v.isEmpty() && k.endsWith("Time"))
			return dates.format(r.stamp);
		return v.isEmpty() && NUMBERS.contains(k) ? "0" : v;
	}

	private long time(Rec n) {
		try {
			return dates.parse(field(n, "updateTime")).getTime();
		} catch (Exception e) {
			return n.stamp;
		}
	}

	/** Each change of a user's records gets its own second, so "changed since" and paging never skip or repeat. */
	private long stamp(Account u) {
		u.clock = Math.max(u.clock + 1, System.currentTimeMillis() / 1000);
		return u.clock * 1000;
	}

	private String syncList(Account me, String type, String since) {
		long after = toLong(since, 0) / 1000;
		Map<Long, Rec> src = type.equals("category") ? cates : type.equals("note") ? notes : type.equals("attachment") ? atts : Map.of();
		List<Rec> l = src.values().stream().filter(r -> r.owner == me.id && r.stamp / 1000 > after)
				.sorted(Comparator.comparing((Rec r) -> r.stamp)).collect(Collectors.toList());
		boolean more = l.size() > SYNC_PAGE;
		if (more)
			l = l.subList(0, SYNC_PAGE);
		String list = type.equals("category") ? "cateList" : type.equals("note") ? "noteList" : type.equals("attachment") ? "attachmentList" : "tagList";
		StringBuilder b = new StringBuilder("<syncDTO><").append(list).append('>');
		for (Rec r : l) {
			if (type.equals("category"))
				b.append(xml("category", r, CATE, true));
			else if (type.equals("attachment"))
				b.append(xml("attachment", r, ATTA, true));
			else {
				b.append("<noteWithResource>").append(xml("note", r, NOTE, true)).append("<resourceList>");
				for (Map<String, String> x : r.res.values()) {
					String rel = ftpPath(r.owner, r.id, x.get("name"));
					File file = new File(ftpRoot, rel);
					el(el(el(el(el(el(b.append("<resource>"), "noteId", r.id), "serverPath", API + rel), "clientPath", x.getOrDefault("clientPath", "")),
							"name", x.get("name")), "size", file.isFile() ? file.length() : 0), "createTime", x.getOrDefault("createTime", dates.format(r.stamp)));
					b.append("</resource>");
				}
				b.append("</resourceList></noteWithResource>");
			}
		}
		b.append("</").append(list).append('>');
		if (!l.isEmpty())
			el(b, "lastTime", dates.format(l.get(l.size() - 1).stamp));
		return el(b, "hasMore", more).append("</syncDTO>").toString();
	}

	private String upload(Account me, String xml) throws Exception {
		Element root = parse(xml);
		for (Element c : children(root, "category"))
			store(cates, me, c, "catId");
		for (Element nw : children(root, "noteWithResource")) {
			Rec n = store(notes, me, (Element) nw.getElementsByTagName("note").item(0), "noteId");
			if (n == null)
				continue;
			try {
				n.f.put("content", new String(Base64.getMimeDecoder().decode(n.f.getOrDefault("content", "")), UTF_8));
			} catch (IllegalArgumentException e) {
				// not Base64: kept as sent
			}
			for (Element r : children(nw, "resource")) {
				Map<String, String> x = fields(r);
				String name = x.getOrDefault("name", "");
				if (!name.isEmpty())
					n.res.put(name, x);
			}
		}
		for (Element c : children(root, "attachment")) {
			Rec a = store(atts, me, c, "attachmentId");
			if (a != null) {
				a.f.put("serverPath", ftpPath(me.id, toLong(a.f.get("noteId"), 0), a.f.getOrDefault("name", "")));
				a.f.put("clientPath", "");
			}
		}
		return "<confirm><code>1</code><msg></msg><lastUpdateTime>" + dates.format(System.currentTimeMillis()) + "</lastUpdateTime></confirm>";
	}

	/** Creates or updates the record the element describes, unless another user owns that id. */
	private Rec store(Map<Long, Rec> m, Account me, Element e, String idName) {
		Map<String, String> f = fields(e);
		long id = toLong(f.get(idName), 0);
		Rec r = m.get(id);
		if (e == null || r != null && r.owner != me.id)
			return null;
		if (r == null) {
			r = new Rec();
			r.id = id;
			r.owner = me.id;
			m.put(id, r);
		}
		r.f.putAll(f);
		r.stamp = stamp(me);
		return r;
	}

	private Map<String, String> fields(Element e) {
		Map<String, String> f = new HashMap<>();
		for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element))
				continue;
			String k = c.getNodeName(), v = c.getTextContent();
			if (k.endsWith("Time"))
				try {
					v = dates.format(dates.parse(v.trim()));
				} catch (Exception x) {
					v = "";
				}
			f.put(k, v);
		}
		return f;
	}

	/** Where the app puts an attachment over FTP (SyncAgent.uploadAttachment), relative to the FTP home. */
	private static String ftpPath(int uid, long noteId, String name) {
		return Utils.generatePath(uid, "/") + "/" + Utils.generatePath(noteId, "/") + "/" + name;
	}

	// ---- small helpers ----

	private static String result(int code, String msg) {
		return "<version>1</version><result><code>" + code + "</code><msg>" + esc(msg) + "</msg></result>";
	}

	private static String action(int code, String msg) {
		return "<actionInfo>" + result(code, msg) + "</actionInfo>";
	}

	private static StringBuilder el(StringBuilder b, String name, Object value) {
		return b.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int toInt(String s, int d) {
		return (int) toLong(s, d);
	}

	private static long toLong(String s, long d) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml == null ? "<x/>".getBytes(UTF_8) : xml.getBytes(UTF_8))).getDocumentElement();
	}

	private static List<Element> children(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		List<Element> r = new ArrayList<>();
		for (int i = 0; i < l.getLength(); i++)
			r.add((Element) l.item(i));
		return r;
	}

	private static String nick(Account u) {
		return u.prof.getOrDefault("nickName", "");
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
			}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** multipart/form-data as commons-httpclient 3.1 sends it: part name to bytes, and "name#file" to the file name. */
	private static Map<String, byte[]> multipart(byte[] in, String ct) {
		String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Map<String, byte[]> m = new HashMap<>();
		for (String part : new String(in, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("[ ;]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (!n.find())
				continue;
			String body = part.substring(h + 4);
			m.put(n.group(1), body.substring(0, body.endsWith("\r\n") ? body.length() - 2 : body.length()).getBytes(ISO_8859_1));
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
			if (fn.find())
				m.put(n.group(1) + "#file", fn.group(1).getBytes(ISO_8859_1));
		}
		return m;
	}
}
