/*
 * MiaServer: stand-in for the app's server (login, captcha, password change, updates, pages,
 * attachments and uploads), which cannot be had here; used by the launcher and the tests.
 * One file, JDK only. Run from the repository root:
 *
 *     java stubs/server/MiaServer.java [port] [datadir]      (defaults: 9299, stubs/server/data)
 *
 * It binds 127.0.0.1 only and answers from the data files in datadir:
 *   server.properties            push broker (pushaddress, pushport: stubs/mosquitto.conf), captcha switch,
 *                                res_version of the pages in res/
 *   users.properties             per user: <id>.password, <id>.offline, <id>.other (a JSON object);
 *                                a password change rewrites the <id>.password line
 *   release/release.properties   version (compared with the client's _version), update_version, update_desc;
 *   release/mia.apk              the APK offered when the versions differ
 *   res/                         pages zipped on demand for the resource update (entries relative to res/)
 *   pages/                       page cache, attachments and downloads: GET or POST of a file's path
 *   uploads/                     upload sink, one folder per upload
 * Tests that change data (password, uploads) should run it on a copy of the data folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MiaServer {

	static File data;
	/** Captcha code last issued per imei. */
	static final Map<String, String> captchas = new ConcurrentHashMap<>();
	static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9299;
		data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", MiaServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("MiaServer http://127.0.0.1:" + port + " data " + data.getAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			String raw = ex.getRequestURI().getRawQuery();
			Map<String, String> q = query(raw);
			// chunked bodies are decoded by HttpServer; read to EOF
			byte[] body = ex.getRequestBody().readAllBytes();
			log(method + " " + path + (raw == null ? "" : "?" + raw) + " body " + body.length + " bytes"
					+ (ex.getRequestHeaders().containsKey("admsPassword") ? " with password" : ""));
			File file;
			if (path.equals("/mia/sysService") && form(body).containsKey("_qString")) {
				text(ex, "application/json", login(form(body).get("_qString")));
			} else if (path.equals("/mia/sysService") && "updatepassword".equals(q.get("_at"))) {
				text(ex, "application/json", password(form(body)));
			} else if (path.equals("/mia/miaServices") && "checkcode".equals(q.get("_dataType"))) {
				send(ex, "image/png", captcha(q.getOrDefault("imei", "")));
			} else if (path.startsWith("/mia/res/") && path.endsWith(".zip")) {
				send(ex, "application/zip", resZip());
			} else if ((file = release(path)) != null) {
				send(ex, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
			} else if ((file = page(path)) != null) {
				send(ex, type(file.getName()), Files.readAllBytes(file.toPath()));
			} else if (method.equals("POST") && isUpload(body)) {
				text(ex, "text/plain", upload(body));
			} else if (method.equals("POST")) {
				text(ex, "application/json", echo(method, path, q, body));
			} else if (path.equals("/")) {
				text(ex, "text/plain", "MiaServer");
			} else {
				byte[] b = ("未找到: " + path).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				ex.getResponseHeaders().set("Connection", "close");
				ex.sendResponseHeaders(404, b.length);
				ex.getResponseBody().write(b);
			}
		} catch (IllegalArgumentException e) {
			text(ex, 400, "text/plain", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			text(ex, 500, "application/json", fail("服务器错误: " + e));
		} finally {
			ex.close();
		}
	}

	// ---------- login, captcha, password ----------

	static String login(String qString) throws IOException {
		Map<String, String> p = query(new String(Base64.getDecoder().decode(qString), StandardCharsets.UTF_8));
		log("login " + p);
		if (!"login".equals(p.get("_at"))) {
			return fail("未知的请求: " + p.get("_at"));
		}
		Properties sys = load("server.properties");
		String id = p.getOrDefault("_userid", "");
		String imei = p.getOrDefault("_imei", "");
		if (Boolean.parseBoolean(sys.getProperty("captcha", "false"))
				&& !p.getOrDefault("_imagecode", "").equals(captchas.get(imei))) {
			return fail("验证码错误");
		}
		Properties users = load("users.properties");
		String pwd = users.getProperty(id + ".password");
		if (id.equals("") || pwd == null || !pwd.equals(p.get("_password"))) {
			return fail("帐号或密码错误");
		}
		Properties rel = load("release/release.properties");
		String version = rel.getProperty("version", "");
		boolean update = !version.equals("") && !version.equals(p.get("_version"));
		String resVersion = sys.getProperty("res_version", "");
		boolean res = !resVersion.equals("") && new File(data, "res").isDirectory()
				&& !resVersion.equals(p.get("_res"));
		StringBuilder d = new StringBuilder("{");
		d.append("\"offline\":").append(json(users.getProperty(id + ".offline", "true")));
		d.append(",\"user\":{\"userid\":").append(json(id)).append(",\"password\":").append(json(pwd)).append("}");
		d.append(",\"other\":").append(users.getProperty(id + ".other", "{}"));
		d.append(",\"pushaddress\":").append(json(sys.getProperty("pushaddress", "127.0.0.1")));
		d.append(",\"pushport\":").append(Integer.parseInt(sys.getProperty("pushport", "18830")));
		d.append(",\"update\":").append(json(String.valueOf(update)));
		d.append(",\"update_url\":").append(json(update && new File(data, "release/mia.apk").isFile() ? "/mia/release/mia.apk" : ""));
		d.append(",\"update_desc\":").append(json(rel.getProperty("update_desc", "")));
		d.append(",\"update_version\":").append(json(rel.getProperty("update_version", "")));
		d.append(",\"res\":").append(json(String.valueOf(res)));
		d.append(",\"res_url\":").append(json(res ? "/mia/res/res_" + resVersion + ".zip" : ""));
		d.append(",\"res_version\":").append(json(resVersion));
		d.append("}");
		return "{\"code\":\"1\",\"message\":\"登录成功\",\"dataset\":" + d + "}";
	}

	static byte[] captcha(String imei) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		captchas.put(imei, code);
		log("captcha for imei '" + imei + "': " + code);
		// seven-segment digits, so no font is needed
		int[] segments = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
		BufferedImage img = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 240, 250));
		g.fillRect(0, 0, 96, 36);
		for (int i = 0; i < 40; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.fillRect(random.nextInt(96), random.nextInt(36), 1, 1);
		}
		g.setColor(new Color(30, 60, 150));
		for (int i = 0; i < 4; i++) {
			int s = segments[code.charAt(i) - '0'];
			int x = 10 + i * 21, y = 6, w = 13, h = 24, t = 3;
			if ((s & 1) != 0) g.fillRect(x, y, w, t);
			if ((s & 2) != 0) g.fillRect(x + w - t, y, t, h / 2);
			if ((s & 4) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
			if ((s & 8) != 0) g.fillRect(x, y + h - t, w, t);
			if ((s & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);
			if ((s & 32) != 0) g.fillRect(x, y, t, h / 2);
			if ((s & 64) != 0) g.fillRect(x, y + h / 2 - 1, w, t);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static synchronized String password(Map<String, String> q) throws IOException {
		Base64.Decoder b64 = Base64.getDecoder();
		String id = new String(b64.decode(q.getOrDefault("_userid", "")), StandardCharsets.UTF_8);
		String oldPwd = new String(b64.decode(q.getOrDefault("_oldPwd", "")), StandardCharsets.UTF_8);
		String newPwd = new String(b64.decode(q.getOrDefault("_newPwd", "")), StandardCharsets.UTF_8);
		log("updatepassword user '" + id + "'");
		String pwd = load("users.properties").getProperty(id + ".password");
		if (pwd == null) {
			return fail("帐号不存在");
		}
		if (!pwd.equals(oldPwd)) {
			return fail("原密码错误");
		}
		if (newPwd.equals("")) {
			return fail("新密码不能为空");
		}
		Path file = new File(data, "users.properties").toPath();
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lines.add(line.startsWith(id + ".password=") ? id + ".password=" + newPwd : line);
		}
		Files.write(file, lines, StandardCharsets.UTF_8);
		return "{\"code\":\"1\",\"message\":\"密码修改成功\"}";
	}

	// ---------- resources, release, pages ----------

	/** The res/ folder as a zip, entries relative to res/ (e.g. bin/index.htm). */
	static byte[] resZip() throws IOException {
		Path root = new File(data, "res").toPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(root)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static File release(String path) {
		return path.equals("/mia/release/mia.apk") ? existing(new File(data, "release/mia.apk")) : null;
	}

	/** A file under pages/ named by the request path, or null. */
	static File page(String path) throws IOException {
		File root = new File(data, "pages").getCanonicalFile();
		File f = new File(root, java.net.URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8)).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? existing(f) : null;
	}

	static File existing(File f) {
		return f.isFile() ? f : null;
	}

	static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".htm") || n.endsWith(".html")) return "text/html; charset=UTF-8";
		if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
		if (n.endsWith(".js")) return "application/javascript; charset=UTF-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg")) return "image/jpeg";
		if (n.endsWith(".pdf")) return "application/pdf";
		return "application/octet-stream";
	}

	// ---------- upload ----------

	static final Pattern OTHER = Pattern.compile("\"other\"\\s*:\\s*(\\d+)");
	static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*(\\d+)");
	static final Pattern FILE = Pattern.compile("\\{[^{}]*\\}");
	static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	static final Pattern SIZE = Pattern.compile("\"size\"\\s*:\\s*(\\d+)");

	/** The 1024-byte zero-padded JSON header of adms.Submit / adms.miaMulti. */
	static String header(byte[] body) {
		int n = 0;
		while (n < 1024 && body[n] != 0) {
			n++;
		}
		return new String(body, 0, n, StandardCharsets.UTF_8);
	}

	static boolean isUpload(byte[] body) {
		if (body.length < 1024 || body[0] != '{') {
			return false;
		}
		String h = header(body);
		return OTHER.matcher(h).find() && DATA.matcher(h).find() && h.contains("\"files\"");
	}

	static synchronized String upload(byte[] body) throws IOException {
		String h = header(body);
		log("upload header " + h);
		Matcher m = OTHER.matcher(h);
		m.find();
		int other = Integer.parseInt(m.group(1));
		m = DATA.matcher(h);
		m.find();
		int dataLen = Integer.parseInt(m.group(1));
		List<String> names = new ArrayList<>();
		List<Integer> sizes = new ArrayList<>();
		m = FILE.matcher(h.substring(h.indexOf("\"files\"")));
		while (m.find()) {
			Matcher name = NAME.matcher(m.group());
			Matcher size = SIZE.matcher(m.group());
			if (name.find() && size.find()) {
				names.add(new File(unescape(name.group(1))).getName());
				sizes.add(Integer.parseInt(size.group(1)));
			}
		}
		long total = 1024L + other + dataLen;
		for (int s : sizes) {
			total += s;
		}
		if (total != body.length) {
			throw new IllegalArgumentException("上传失败: 长度不符 (头信息 " + total + " 字节, 收到 " + body.length + " 字节)");
		}
		File dir = new File(data, "uploads/" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
		dir.mkdirs();
		int pos = 1024;
		Files.write(new File(dir, "other.txt").toPath(), slice(body, pos, other));
		pos += other;
		Files.write(new File(dir, "data.txt").toPath(), slice(body, pos, dataLen));
		pos += dataLen;
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			Files.write(new File(dir, names.get(i)).toPath(), slice(body, pos, sizes.get(i)));
			pos += sizes.get(i);
			list.append(i == 0 ? "" : ", ").append(names.get(i)).append("(").append(sizes.get(i)).append(")");
		}
		log("upload stored in " + dir);
		return "上传成功: other " + other + " 字节, data " + dataLen + " 字节, 文件 " + names.size() + " 个"
				+ (names.isEmpty() ? "" : ": " + list) + " [" + dir.getName() + "]";
	}

	static byte[] slice(byte[] b, int from, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, from, r, 0, len);
		return r;
	}

	static String unescape(String s) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'u' && i + 4 < s.length()) {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			r.append(c);
		}
		return r.toString();
	}

	// ---------- miaPost ----------

	/** Any other POST (miaPost): answered with what was received. */
	static String echo(String method, String path, Map<String, String> q, byte[] body) {
		StringBuilder query = new StringBuilder("{");
		for (Map.Entry<String, String> e : q.entrySet()) {
			query.append(query.length() == 1 ? "" : ",").append(json(e.getKey())).append(":").append(json(e.getValue()));
		}
		query.append("}");
		return "{\"code\":\"1\",\"message\":\"已收到\",\"dataset\":{\"method\":" + json(method) + ",\"path\":" + json(path)
				+ ",\"query\":" + query + ",\"body\":" + json(new String(body, StandardCharsets.UTF_8)) + "}}";
	}

	// ---------- helpers ----------

	/** name=value pairs of a raw query, values kept as sent (never form-decoded). */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (pair.equals("")) {
				continue;
			}
			int i = pair.indexOf('=');
			m.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
		}
		return m;
	}

	/** name=value pairs of a form body (login, password change), values URL-decoded. */
	static Map<String, String> form(byte[] body) {
		Map<String, String> m = query(new String(body, StandardCharsets.UTF_8));
		m.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		return m;
	}

	static Properties load(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(data, name);
		if (f.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		return p;
	}

	static String fail(String message) {
		return "{\"code\":\"-1\",\"message\":" + json(message) + "}";
	}

	/** A JSON string literal. */
	static String json(String s) {
		StringBuilder r = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				r.append('\\').append(c);
			} else if (c < 0x20) {
				r.append(String.format("\\u%04x", (int) c));
			} else {
				r.append(c);
			}
		}
		return r.append('"').toString();
	}

	static void text(HttpExchange ex, String type, String text) throws IOException {
		text(ex, 200, type, text);
	}

	static void text(HttpExchange ex, int status, String type, String text) throws IOException {
		log("-> " + status + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		send(ex, status, type + (type.contains("charset") ? "" : "; charset=UTF-8"), text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		send(ex, 200, type, b);
	}

	static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (load("server.properties").getProperty("encoding", "").equals("deflate") && accept != null && accept.contains("deflate")) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
				d.write(b);
			}
			b = z.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "deflate");
		}
		// one request per connection, as the app asks (a client must not reuse a connection closed here)
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
	}
}
