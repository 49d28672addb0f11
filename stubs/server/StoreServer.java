// Stands in for the shop's store server, which can't be had here: the Magento SOAP API v2 (urn:Magento) the app
// calls, its login, enquiry, order and push-registration endpoints, and the category and product images.
// JDK only. Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/StoreServer.java [port] [datafile]
// (defaults 80, stubs/catalog.properties); it listens at the address shop.example resolves to.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StoreServer implements AutoCloseable {

	private static final String SOAP_PATH = "/magento/index.php/api/v2_soap/";
	private static final String MEDIA_PATH = "/magento/media/";
	private static final String LOGIN_PATH = "/store/login.php";
	private static final String ENQUIRY_PATH = "/store/enquiry.php";
	private static final String ORDER_PATH = "/store/order.php";
	private static final String GCM_REGISTER_PATH = "/store/gcm/register";
	private static final String GCM_UNREGISTER_PATH = "/store/gcm/unregister";
	private static final String UPDATE_PATH = "/store/update.php";

	private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private static StoreServer current;

	/**
	 * One post to the order or enquiry endpoint: the number it was answered with, its fields (query string and
	 * form body; a name posted again, like each order line's, keeps every value in order) and the raw body.
	 */
	public static class Post {
		public final String number;
		public final long time;
		public final Map<String, List<String>> fields;
		public final String body;

		Post(String number, Map<String, List<String>> fields, String body) {
			this.number = number;
			this.time = System.currentTimeMillis();
			this.fields = fields;
			this.body = body;
		}

		/** The first value posted under this name, or null. */
		public String get(String name) {
			List<String> values = fields.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}
	}

	static class Fault extends RuntimeException {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Category {
		int id, parent, position;
		String name, image;
		List<Category> children = new ArrayList<>();
	}

	static class Product {
		int id, qty;
		String sku, type, name, shortDescription, description, price, image, video, createdAt, updatedAt;
		Map<String, String> groupPrices = new HashMap<>();
		Map<Integer, Integer> categories = new LinkedHashMap<>();
		List<String[]> additional = new ArrayList<>();
		List<String> configurable = new ArrayList<>();
		List<Integer> associated = new ArrayList<>();
		Map<String, String> options = new HashMap<>();
	}

	static class Attribute {
		String code, id, label;
		Map<String, String> options = new HashMap<>();
	}

	static class User {
		String name, imei, group;
	}

	private final HttpServer server;
	private boolean log;
	private final SecureRandom random = new SecureRandom();

	private String apiUsername, apiKey;
	private long sessionLifetime;
	private String appVersion;
	private final Map<Integer, Category> categories = new TreeMap<>();
	private final Map<Integer, Product> products = new TreeMap<>();
	private final Map<String, Attribute> attributes = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();

	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<Integer, Map<String, String>> customers = new TreeMap<>();
	private final List<Post> orders = new ArrayList<>();
	private final List<Post> enquiries = new ArrayList<>();
	private final List<String> registrations = new ArrayList<>();
	private long nextOrder = 100000001;
	private long nextEnquiry = 1;

	/** Starts the server at the address that shop.example names (stubs/hosts); stop it with stop() or close(). */
	public static synchronized StoreServer start(int port, Path data) throws IOException {
		StoreServer s = new StoreServer(port, data);
		current = s;
		return s;
	}

	/** The server started last. */
	public static synchronized StoreServer current() {
		return current;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/catalog.properties");
		StoreServer s = start(port, data);
		s.log = true;
		System.out.println("StoreServer: http://shop.example:" + s.port() + SOAP_PATH + " data " + data);
	}

	private StoreServer(int port, Path data) throws IOException {
		load(data);
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("shop.example"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void close() {
		stop();
	}

	public synchronized List<Post> orders() {
		return new ArrayList<>(orders);
	}

	public synchronized List<Post> enquiries() {
		return new ArrayList<>(enquiries);
	}

	/** The push registration ids the server holds, in the order they came. */
	public synchronized List<String> registrations() {
		return new ArrayList<>(registrations);
	}

	/** Customers by id: the data file's and those customerCustomerCreate made (their customerData fields). */
	public synchronized Map<Integer, Map<String, String>> customers() {
		return new TreeMap<>(customers);
	}

	/** The open SOAP sessions. */
	public synchronized List<String> sessions() {
		return new ArrayList<>(sessions.keySet());
	}

	// ---------------------------------------------------------------- data file

	private void load(Path data) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		apiUsername = p.getProperty("api.username");
		apiKey = p.getProperty("api.apikey");
		sessionLifetime = Long.parseLong(p.getProperty("api.session_lifetime", "3600")) * 1000;
		appVersion = p.getProperty("app.version", "1");

		for (int id : ids(p, "category")) {
			Category c = new Category();
			c.id = id;
			c.parent = Integer.parseInt(p.getProperty("category." + id + ".parent", "0"));
			c.position = Integer.parseInt(p.getProperty("category." + id + ".position", "0"));
			c.name = p.getProperty("category." + id + ".name");
			c.image = blankToNull(p.getProperty("category." + id + ".image"));
			categories.put(id, c);
		}
		for (Category c : categories.values()) {
			Category parent = categories.get(c.parent);
			if (parent != null) {
				parent.children.add(c);
			}
		}
		for (Category c : categories.values()) {
			c.children.sort(Comparator.comparingInt((Category k) -> k.position).thenComparingInt(k -> k.id));
		}

		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\.");
			if (k[0].equals("attribute") && k.length >= 3) {
				Attribute a = attributes.computeIfAbsent(k[1], code -> new Attribute());
				a.code = k[1];
				if (k[2].equals("id")) {
					a.id = p.getProperty(key);
				} else if (k[2].equals("label")) {
					a.label = p.getProperty(key);
				} else if (k[2].equals("option") && k.length == 4) {
					a.options.put(k[3], p.getProperty(key));
				}
			}
		}

		for (int id : ids(p, "product")) {
			String pre = "product." + id + ".";
			Product pr = new Product();
			pr.id = id;
			pr.sku = p.getProperty(pre + "sku");
			pr.type = p.getProperty(pre + "type", "simple");
			pr.name = p.getProperty(pre + "name");
			pr.shortDescription = p.getProperty(pre + "short_description", "");
			pr.description = p.getProperty(pre + "description", "");
			pr.price = p.getProperty(pre + "price", "0.00");
			pr.qty = Integer.parseInt(p.getProperty(pre + "qty", "0"));
			pr.image = blankToNull(p.getProperty(pre + "image"));
			pr.video = blankToNull(p.getProperty(pre + "video"));
			pr.createdAt = p.getProperty(pre + "created_at");
			pr.updatedAt = p.getProperty(pre + "updated_at");
			for (String c : list(p.getProperty(pre + "categories"), ",")) {
				String[] cp = c.split(":");
				pr.categories.put(Integer.parseInt(cp[0].trim()), cp.length > 1 ? Integer.parseInt(cp[1].trim()) : 0);
			}
			for (String a : list(p.getProperty(pre + "additional"), ";")) {
				int colon = a.indexOf(':');
				pr.additional.add(new String[] { a.substring(0, colon).trim(), a.substring(colon + 1).trim() });
			}
			pr.configurable.addAll(list(p.getProperty(pre + "configurable_attributes"), ","));
			for (String a : list(p.getProperty(pre + "associated"), ",")) {
				pr.associated.add(Integer.parseInt(a));
			}
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith(pre + "price.")) {
					pr.groupPrices.put(key.substring((pre + "price.").length()), p.getProperty(key));
				} else if (key.startsWith(pre + "option.")) {
					pr.options.put(key.substring((pre + "option.").length()), p.getProperty(key));
				}
			}
			products.put(id, pr);
		}

		for (int id : ids(p, "user")) {
			User u = new User();
			u.name = p.getProperty("user." + id + ".name");
			u.imei = blankToNull(p.getProperty("user." + id + ".imei"));
			u.group = blankToNull(p.getProperty("user." + id + ".group"));
			users.put(u.name.toLowerCase(), u);
		}

		for (int id : ids(p, "customer")) {
			Map<String, String> fields = new TreeMap<>();
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith("customer." + id + ".")) {
					fields.put(key.substring(("customer." + id + ".").length()), p.getProperty(key));
				}
			}
			customers.put(id, fields);
		}
	}

	private static TreeSet<Integer> ids(Properties p, String kind) {
		TreeSet<Integer> ids = new TreeSet<>();
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\.");
			if (k.length >= 3 && k[0].equals(kind)) {
				ids.add(Integer.parseInt(k[1]));
			}
		}
		return ids;
	}

	private static List<String> list(String value, String separator) {
		List<String> items = new ArrayList<>();
		if (value != null) {
			for (String s : value.split(separator)) {
				if (!s.trim().isEmpty()) {
					items.add(s.trim());
				}
			}
		}
		return items;
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (log) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			// A GET of this path with ?wsdl has no body to parse, so it gets a Bad Request fault,
			// unlike Magento, which answers it with the service's WSDL.
			if (path.equals(SOAP_PATH)) {
				soap(ex, body);
			} else if (path.startsWith(MEDIA_PATH)) {
				// Any path ending in an image extension gets a generated picture, unlike a real
				// media folder, which answers 404 for a file it lacks.
				image(ex, path);
			} else if (path.equals(LOGIN_PATH)) {
				send(ex, 200, "text/plain", login(form(ex, body)));
			} else if (path.equals(ORDER_PATH)) {
				post(ex, body, orders, true);
			} else if (path.equals(ENQUIRY_PATH)) {
				post(ex, body, enquiries, false);
			} else if (path.equals(GCM_REGISTER_PATH) || path.equals(GCM_UNREGISTER_PATH)) {
				String regId = first(form(ex, body), "regId");
				if (regId == null) {
					send(ex, 400, "text/plain", "regId missing");
				} else {
					synchronized (this) {
						registrations.remove(regId);
						if (path.equals(GCM_REGISTER_PATH)) {
							registrations.add(regId);
						}
					}
					send(ex, 200, "text/plain", "OK");
				}
			} else if (path.equals(UPDATE_PATH)) {
				send(ex, 200, "text/plain", appVersion);
			} else {
				send(ex, 404, "text/plain", "not found: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "server error: " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("text") ? type + "; charset=utf-8" : type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	/** The query string's and a form body's fields (a body of another type is kept only as text). */
	private static Map<String, List<String>> form(HttpExchange ex, byte[] body) {
		Map<String, List<String>> fields = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), fields);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.contains("x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), fields);
		}
		return fields;
	}

	private static void parseForm(String s, Map<String, List<String>> fields) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq == -1 ? pair : pair.substring(0, eq));
			String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
			fields.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String first(Map<String, List<String>> fields, String name) {
		List<String> values = fields.get(name);
		return values == null || values.isEmpty() || values.get(0).trim().isEmpty() ? null : values.get(0).trim();
	}

	/** The login endpoint answers, as text: the user's group id, or 404 (no name), 403 (unknown), 203 (other imei). */
	private synchronized String login(Map<String, List<String>> fields) {
		String name = first(fields, "name");
		String imei = first(fields, "imei");
		if (name == null) {
			return "404";
		}
		User u = users.get(name.toLowerCase());
		if (u == null) {
			return "403";
		}
		if (u.imei != null && !u.imei.equals(imei)) {
			return "203";
		}
		if (u.imei == null) {
			u.imei = imei;
		}
		return u.group == null ? "202" : u.group;
	}

	private void post(HttpExchange ex, byte[] body, List<Post> into, boolean order) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "text/plain", "POST the fields");
			return;
		}
		Map<String, List<String>> fields = form(ex, body);
		String text = new String(body, StandardCharsets.UTF_8);
		if (fields.isEmpty() && text.trim().isEmpty()) {
			send(ex, 400, "text/plain", "nothing posted");
			return;
		}
		String number;
		synchronized (this) {
			number = String.valueOf(order ? nextOrder++ : nextEnquiry++);
			into.add(new Post(number, fields, text));
		}
		send(ex, 200, "text/plain", number);
	}

	/** A PNG of one solid circle whose colour comes from the path. */
	private static void image(HttpExchange ex, String path) throws IOException {
		String lower = path.toLowerCase();
		if (!(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif"))) {
			send(ex, 404, "text/plain", "not found: " + path);
			return;
		}
		int hash = path.hashCode();
		Color colour = Color.getHSBColor((hash & 0xffff) / 65536f, 0.5f + ((hash >>> 16) & 0x7f) / 254f, 0.85f);
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 160);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(colour);
		g.fillOval(20, 20, 120, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange ex, byte[] body) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "shop.example:" + port();
		}
		StringBuilder sb = new StringBuilder();
		String op = null;
		try {
			Element call;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
				Element soapBody = child(envelope, "Body");
				call = soapBody == null ? null : child(soapBody, null);
			} catch (Exception e) {
				call = null;
			}
			if (call == null) {
				throw new Fault("Client", "Bad Request");
			}
			op = call.getLocalName();
			Map<String, Element> args = new HashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.putIfAbsent(n.getLocalName(), (Element) n);
				}
			}
			synchronized (this) {
				switch (op) {
				case "login":
					loginCall(sb, args);
					break;
				case "catalogCategoryTree":
					categoryTree(sb, args);
					break;
				case "catalogCategoryAssignedProducts":
					assignedProducts(sb, args, host);
					break;
				case "catalogProductInfo":
					productInfo(sb, args, host);
					break;
				case "customerCustomerCreate":
					customerCreate(sb, args);
					break;
				default:
					throw new Fault("Client", "Function (\"" + op + "\") is not a valid method for this service");
				}
			}
		} catch (Fault f) {
			if (log) {
				System.out.println("  fault " + f.code + " " + f.getMessage());
			}
			sendEnvelope(ex, 500, "<SOAP-ENV:Fault><faultcode>" + esc(f.code) + "</faultcode><faultstring>"
					+ esc(f.getMessage()) + "</faultstring></SOAP-ENV:Fault>");
			return;
		}
		sendEnvelope(ex, 200, "<ns1:" + op + "Response>" + sb + "</ns1:" + op + "Response>");
	}

	private static void sendEnvelope(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV_NS + "\" xmlns:ns1=\"urn:Magento\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI_NS + "\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The text of an argument, null when it is missing, nil or blank. */
	private static String arg(Map<String, Element> args, String name) {
		Element e = args.get(name);
		if (e == null || "true".equals(e.getAttributeNS(XSI_NS, "nil"))) {
			return null;
		}
		return blankToNull(e.getTextContent());
	}

	private static Integer intArg(Map<String, Element> args, String name) {
		String s = arg(args, name);
		try {
			return s == null ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void checkSession(Map<String, Element> args) {
		String id = arg(args, "sessionId");
		Long expiry = id == null ? null : sessions.get(id);
		long now = System.currentTimeMillis();
		if (expiry == null || expiry < now) {
			if (id != null) {
				sessions.remove(id);
			}
			throw new Fault("5", "Session expired. Try to relogin.");
		}
		sessions.put(id, now + sessionLifetime);
	}

	private void loginCall(StringBuilder sb, Map<String, Element> args) {
		String username = arg(args, "username");
		String key = arg(args, "apiKey");
		if (username == null || key == null || !username.equals(apiUsername) || !key.equals(apiKey)) {
			throw new Fault("2", "Access denied.");
		}
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder id = new StringBuilder();
		for (byte x : b) {
			id.append(String.format("%02x", x));
		}
		sessions.put(id.toString(), System.currentTimeMillis() + sessionLifetime);
		value(sb, "result", "xsd:string", id);
	}

	private void categoryTree(StringBuilder sb, Map<String, Element> args) {
		checkSession(args);
		// Ignores parentId and store and always answers the whole tree, unlike Magento, which
		// starts at parentId when one is given.
		Category root = null;
		for (Category c : categories.values()) {
			if (!categories.containsKey(c.parent)) {
				root = c;
				break;
			}
		}
		if (root == null) {
			throw new Fault("102", "Category not exists.");
		}
		category(sb, "result", "ns1:catalogCategoryTree", root, 0);
	}

	private void category(StringBuilder sb, String tag, String type, Category c, int level) {
		sb.append('<').append(tag).append(" xsi:type=\"").append(type).append("\">");
		value(sb, "category_id", "xsd:int", c.id);
		value(sb, "parent_id", "xsd:int", c.parent);
		value(sb, "name", "xsd:string", c.name);
		value(sb, "position", "xsd:int", c.position);
		value(sb, "level", "xsd:int", level);
		value(sb, "image", "xsd:string", c.image);
		array(sb, "children", "ns1:catalogCategoryEntity", c.children.size());
		for (Category child : c.children) {
			category(sb, "item", "ns1:catalogCategoryEntity", child, level + 1);
		}
		sb.append("</children></").append(tag).append('>');
	}

	private void assignedProducts(StringBuilder sb, Map<String, Element> args, String host) {
		checkSession(args);
		String group = arg(args, "customergroupId");
		String categoryId = arg(args, "categoryId");
		String search = arg(args, "searchText");
		List<Product> found = new ArrayList<>();
		Category c = null;
		if (categoryId != null) {
			Integer id = intArg(args, "categoryId");
			c = id == null ? null : categories.get(id);
			if (c == null) {
				throw new Fault("102", "Category not exists.");
			}
			for (Product p : products.values()) {
				if (p.categories.containsKey(id)) {
					found.add(p);
				}
			}
			found.sort(Comparator.comparingInt((Product p) -> p.categories.get(id)).thenComparingInt(p -> p.id));
		} else if (search != null) {
			String q = search.toLowerCase();
			for (Product p : products.values()) {
				if (!p.categories.isEmpty() && (contains(p.name, q) || contains(p.sku, q)
						|| contains(p.shortDescription, q) || contains(p.description, q))) {
					found.add(p);
				}
			}
		} else {
			throw new Fault("102", "Category not exists.");
		}
		array(sb, "result", "ns1:catalogProductEntity", found.size());
		for (Product p : found) {
			product(sb, "item", p, c != null ? c : firstCategory(p), group, host);
		}
		sb.append("</result>");
	}

	private static boolean contains(String s, String q) {
		return s != null && s.toLowerCase().contains(q);
	}

	private void productInfo(StringBuilder sb, Map<String, Element> args, String host) {
		checkSession(args);
		Integer id = intArg(args, "productId");
		Product p = id == null ? null : products.get(id);
		if (p == null) {
			throw new Fault("101", "Product not exists.");
		}
		product(sb, "result", p, firstCategory(p), arg(args, "customergroupId"), host);
	}

	/** The product's own category (the first of its categories), null when it has none. */
	private Category firstCategory(Product p) {
		return p.categories.isEmpty() ? null : categories.get(p.categories.keySet().iterator().next());
	}

	private void product(StringBuilder sb, String tag, Product p, Category c, String group, String host) {
		sb.append('<').append(tag).append(" xsi:type=\"ns1:catalogProductEntity\">");
		value(sb, "product_id", "xsd:int", p.id);
		value(sb, "type", "xsd:string", p.type);
		value(sb, "sku", "xsd:string", p.sku);
		value(sb, "position", "xsd:int", c == null ? 0 : p.categories.get(c.id));
		value(sb, "name", "xsd:string", p.name);
		value(sb, "short_description", "xsd:string", p.shortDescription);
		value(sb, "description", "xsd:string", p.description);
		value(sb, "price", "xsd:string", price(p, group));
		value(sb, "qty", "xsd:int", p.qty);
		value(sb, "image", "xsd:string", p.image == null ? null : "http://" + host + MEDIA_PATH + "catalog/product/" + p.image);
		value(sb, "video_url", "xsd:string", p.video == null ? null : "http://" + host + MEDIA_PATH + p.video);
		value(sb, "category_id", "xsd:int", c == null ? null : c.id);
		value(sb, "category_name", "xsd:string", c == null ? null : c.name);
		value(sb, "created_at", "xsd:string", p.createdAt);
		value(sb, "updated_at", "xsd:string", p.updatedAt);
		array(sb, "additional_attributes", "ns1:associativeEntity", p.additional.size());
		for (String[] a : p.additional) {
			sb.append("<item xsi:type=\"ns1:associativeEntity\">");
			value(sb, "key", "xsd:string", a[0]);
			value(sb, "value", "xsd:string", a[1]);
			sb.append("</item>");
		}
		sb.append("</additional_attributes>");
		List<Product> associated = new ArrayList<>();
		for (int id : p.associated) {
			if (products.containsKey(id)) {
				associated.add(products.get(id));
			}
		}
		array(sb, "associated", "ns1:catalogAssociatedProduct", associated.size());
		for (Product a : associated) {
			sb.append("<item xsi:type=\"ns1:catalogAssociatedProduct\">");
			value(sb, "product_id", "xsd:int", a.id);
			value(sb, "sku", "xsd:string", a.sku);
			value(sb, "name", "xsd:string", a.name);
			value(sb, "price", "xsd:string", price(a, group));
			value(sb, "qty", "xsd:int", a.qty);
			List<Attribute> options = new ArrayList<>();
			for (String code : p.configurable) {
				if (attributes.containsKey(code) && a.options.containsKey(code)) {
					options.add(attributes.get(code));
				}
			}
			array(sb, "options", "ns1:catalogAssociatedOption", options.size());
			for (Attribute attr : options) {
				String value = a.options.get(attr.code);
				sb.append("<item xsi:type=\"ns1:catalogAssociatedOption\">");
				value(sb, "attribute_id", "xsd:string", attr.id);
				value(sb, "attribute_code", "xsd:string", attr.code);
				value(sb, "attribute_label", "xsd:string", attr.label);
				value(sb, "value", "xsd:string", value);
				value(sb, "value_label", "xsd:string", attr.options.get(value));
				sb.append("</item>");
			}
			sb.append("</options></item>");
		}
		sb.append("</associated></").append(tag).append('>');
	}

	private static String price(Product p, String group) {
		String price = group == null ? null : p.groupPrices.get(group);
		return price == null ? p.price : price;
	}

	private void customerCreate(StringBuilder sb, Map<String, Element> args) {
		checkSession(args);
		Element data = args.get("customerData");
		Map<String, String> fields = new TreeMap<>();
		if (data != null) {
			for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					fields.put(n.getLocalName(), n.getTextContent());
				}
			}
		}
		String email = blankToNull(fields.get("email"));
		if (email == null) {
			throw new Fault("100", "Invalid customer data.");
		}
		for (Map<String, String> c : customers.values()) {
			if (email.equalsIgnoreCase(c.get("email"))) {
				throw new Fault("102", "Customer email already exists");
			}
		}
		int id = customers.isEmpty() ? 1 : Collections.max(customers.keySet()) + 1;
		customers.put(id, fields);
		value(sb, "result", "xsd:int", id);
	}

	private static void value(StringBuilder sb, String name, String type, Object v) {
		if (v == null) {
			sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
		} else {
			sb.append('<').append(name).append(" xsi:type=\"").append(type).append("\">")
					.append(esc(v.toString())).append("</").append(name).append('>');
		}
	}

	private static void array(StringBuilder sb, String name, String itemType, int count) {
		sb.append('<').append(name).append(" SOAP-ENC:arrayType=\"").append(itemType).append('[').append(count)
				.append("]\" xsi:type=\"SOAP-ENC:Array\">");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
