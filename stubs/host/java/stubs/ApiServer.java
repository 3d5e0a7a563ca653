/*
 * Handles each HTTPS request by reading a urlencoded or multipart body into fields and files,
 * looking up the endpoint by its path, and turning any Fail thrown on the way into an errcode
 * reply; an unknown path gets 404, and a Partial or byte array goes out as octet-stream. start
 * must run first: it writes the key store's path into the trust-store properties before building
 * TLS, then takes a free port for the broker. The broker admits a client only when its client id
 * and user name are both an account's uid and its password is that account's current session. A
 * client may read only the topic equal to its user name.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's cloud: the HTTPS API server (/3.0/*.do) and the MQTT push broker
 * (moquette) that getProfile.do's "lps" names, both on this machine. It keeps accounts, sessions
 * and each account's message queue in memory; queueing a message publishes "NMN" to the account's
 * uid topic, and getMessage.do / ackMessage.do serve and drop the queue as the SDK expects.
 * Modules register their own endpoints with {@link #endpoint}.
 *
 * Its certificate is made once with the JDK's keytool, and this JVM is pointed at it as its trust
 * store, as a machine would be told to trust its own server.
 */
public class ApiServer {
	public static final String HOST = "localhost";
	/** The server answers "api" with this name for the same machine, so the SDK switches hosts. */
	public static final String API_HOST = "127.0.0.1";
	private static final String STORE_PASSWORD = "stand-in";

	/** One endpoint: returns a JSON reply, or the bytes of a file. */
	public interface Endpoint {
		Object handle(Call call) throws Exception;
	}

	/** A file reply whose length header says more than it sends, as a download cut short. */
	public static class Partial {
		final byte[] data;
		final int length;

		public Partial(byte[] data, int length) {
			this.data = data;
			this.length = length;
		}
	}

	/** An errcode reply. */
	public static class Fail extends RuntimeException {
		final int code;

		public Fail(int code) {
			super("errcode " + code);
			this.code = code;
		}
	}

	public static class Account {
		public final String name;
		public final String uid;
		public volatile String pwd;
		public volatile String session;
		final List<JSONObject> queue = new ArrayList<>();

		Account(String name, String pwd, String uid) {
			this.name = name;
			this.pwd = pwd;
			this.uid = uid;
		}
	}

	/** One request: its form fields, uploaded files and, when its "ss" is current, its account. */
	public static class Call {
		public final Map<String, String> params;
		public final Map<String, byte[]> files;
		public final Map<String, String> fileNames;
		public final Account account;

		Call(Map<String, String> params, Map<String, byte[]> files, Map<String, String> fileNames, Account account) {
			this.params = params;
			this.files = files;
			this.fileNames = fileNames;
			this.account = account;
		}

		public String param(String name) {
			String value = params.get(name);
			if (value == null) {
				throw new Fail(1);
			}
			return value;
		}

		/** The caller's account; a missing or stale session gets 1011. */
		public Account account() {
			if (account == null) {
				throw new Fail(1011);
			}
			return account;
		}
	}

	public final String appKey;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<>();
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
	private final AtomicLong serials = new AtomicLong();
	private HttpsServer https;
	private volatile Server broker;
	private int mqttPort;

	/** @param appKey the key the host app carries as RKCLOUD_KEY */
	public ApiServer(String appKey) {
		this.appKey = appKey;
		endpoint("getProfile.do", this::getProfile);
		endpoint("getMessage.do", this::getMessage);
		endpoint("ackMessage.do", this::ackMessage);
		endpoint("sendUserMsg.do", this::sendUserMsg);
		endpoint("pushMessage.do", this::pushMessage);
		new ChatEndpoints(this);
		new CallEndpoints(this);
		new MeetingEndpoints(this);
	}

	/** Serves /3.0/name with the endpoint, and returns the one it replaces. */
	public Endpoint endpoint(String name, Endpoint endpoint) {
		return endpoints.put("/3.0/" + name, endpoint);
	}

	public ApiServer start() throws Exception {
		File store = keyStore();
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(Executors.newCachedThreadPool());
		https.createContext("/", this::serve);
		https.start();

		try (ServerSocket socket = new ServerSocket(0)) {
			mqttPort = socket.getLocalPort();
		}
		startBroker();
		return this;
	}

	/** Starts the push broker on its port, as after an outage. */
	public void startBroker() throws Exception {
		Properties config = new Properties();
		config.setProperty("host", HOST);
		config.setProperty("port", String.valueOf(mqttPort));
		config.setProperty("allow_anonymous", "false");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		Server server = new Server();
		server.startServer(new MemoryConfig(config), Collections.emptyList(), null, authenticator, authorizator);
		broker = server;
	}

	/** Stops the push broker; messages queued meanwhile wait for a fetch. */
	public void stopBroker() {
		if (broker != null) {
			broker.stopServer();
			broker = null;
		}
	}

	public void stop() {
		stopBroker();
		if (https != null) {
			https.stop(0);
		}
	}

	public int port() {
		return https.getAddress().getPort();
	}

	/** Registers an account and returns its uid. */
	public String addAccount(String name, String pwd) {
		Account account = new Account(name.toLowerCase(), pwd, String.valueOf(10000 + accounts.size()));
		accounts.put(account.name, account);
		return account.uid;
	}

	public Account account(String name) {
		return accounts.get(name.toLowerCase());
	}

	public Account accountByUid(String uid) {
		for (Account account : accounts.values()) {
			if (account.uid.equals(uid)) {
				return account;
			}
		}
		return null;
	}

	/** Logs the account in as another device would, and returns its session. */
	public String login(String name) {
		Account account = account(name);
		if (account.session != null) {
			sessions.remove(account.session);
		}
		account.session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(account.session, account);
		return account.session;
	}

	/** Whether the account's push link is up now. */
	public boolean isPushConnected(String name) {
		String uid = account(name).uid;
		Server broker = this.broker;
		return broker != null && broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(uid));
	}

	/**
	 * Handles a request as if it came over HTTPS, for other devices of the tests and the example:
	 * a JSONObject reply, or the bytes of a file.
	 */
	public <T> T call(String path, String session, Map<String, String> params) throws Exception {
		return call(path, session, params, new HashMap<>());
	}

	/** As call, with uploaded files by field name; each file's name is its field name. */
	@SuppressWarnings("unchecked")
	public <T> T call(String path, String session, Map<String, String> params, Map<String, byte[]> files) throws Exception {
		Map<String, String> form = new HashMap<>(params);
		if (session != null) {
			form.put("ss", session);
		}
		Map<String, String> fileNames = new HashMap<>();
		files.keySet().forEach(name -> fileNames.put(name, name));
		return (T) handle("/3.0/" + path, form, new HashMap<>(files), fileNames);
	}

	/** Queues a message of a module type for the account and tells its push link, when the broker is up. */
	public void queue(Account to, int type, String msg) {
		synchronized (to.queue) {
			to.queue.add(json("sl", serials.incrementAndGet(), "type", type, "msg", msg));
		}
		Server broker = this.broker;
		if (broker == null) {
			return;
		}
		broker.internalPublish(MqttMessageBuilders.publish().topicName(to.uid).qos(MqttQoS.AT_MOST_ONCE)
				.retained(false).payload(Unpooled.copiedBuffer("NMN", StandardCharsets.UTF_8)).build(), "stand-in");
	}

	/** The messages still queued for the account. */
	public List<JSONObject> queued(String name) {
		Account account = account(name);
		synchronized (account.queue) {
			return new ArrayList<>(account.queue);
		}
	}

	private Object getProfile(Call call) throws Exception {
		if (!appKey.equals(call.params.get("key"))) {
			throw new Fail(1003);
		}
		Account account = account(call.param("username"));
		if (account == null || !account.pwd.equals(call.params.get("pwd"))) {
			throw new Fail(1010);
		}
		String session = call.params.get("ss");
		if (session == null) {
			session = login(account.name);
		} else if (!session.equals(account.session)) {
			throw new Fail(1011);
		}
		return ok().put("api", API_HOST + ":" + port()).put("ss", session).put("uid", account.uid)
				.put("lps", HOST + ":" + mqttPort).put("groupmax", 50).put("attendeemax", 100)
				.put("mmsmax", 10 * 1024 * 1024).put("revinter", 120).put("suphis", 0);
	}

	private Object getMessage(Call call) throws Exception {
		Account account = call.account();
		long after = Long.parseLong(call.param("sl"));
		int limit = Integer.parseInt(call.param("l"));
		JSONArray result = new JSONArray();
		synchronized (account.queue) {
			for (JSONObject item : account.queue) {
				if (item.optLong("sl") > after && result.length() < limit) {
					result.put(item);
				}
			}
		}
		return ok().put("result", result);
	}

	private Object ackMessage(Call call) throws Exception {
		Account account = call.account();
		long upTo = Long.parseLong(call.param("sl"));
		synchronized (account.queue) {
			account.queue.removeIf(item -> item.optLong("sl") <= upTo);
		}
		return ok();
	}

	/** Called with the app's server key rather than a session. */
	private Object sendUserMsg(Call call) throws Exception {
		if (!appKey.equals(call.params.get("key"))) {
			throw new Fail(1003);
		}
		Account to = account(call.param("dst"));
		if (to == null) {
			throw new Fail(1007);
		}
		queue(to, 0, json("src", call.param("username"), "content", call.param("content")).toString());
		return ok();
	}

	/** Queues text for each account of dest, under the caller's module type. */
	private Object pushMessage(Call call) throws Exception {
		call.account();
		int type = Integer.parseInt(call.param("ptype"));
		for (String name : call.param("dest").split(",")) {
			Account to = account(name);
			if (to != null) {
				queue(to, type, call.param("text"));
			}
		}
		return ok();
	}

	public static JSONObject ok() {
		return json("errcode", 0);
	}

	/** A JSON object of names and values. */
	public static JSONObject json(Object... namesAndValues) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			return object;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Object handle(String path, Map<String, String> params, Map<String, byte[]> files,
			Map<String, String> fileNames) throws Exception {
		Endpoint endpoint = endpoints.get(path);
		if (endpoint == null) {
			return null;
		}
		String session = params.get("ss");
		Call call = new Call(params, files, fileNames, session == null ? null : sessions.get(session));
		try {
			return endpoint.handle(call);
		} catch (Fail fail) {
			return json("errcode", fail.code);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			Map<String, String> fileNames = new HashMap<>();
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim(), params, files, fileNames);
			} else {
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			Object reply = handle(exchange.getRequestURI().getPath(), params, files, fileNames);
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes;
			int length = -1;
			if (reply instanceof Partial) {
				length = ((Partial) reply).length;
				reply = ((Partial) reply).data;
			}
			if (reply instanceof byte[]) {
				bytes = (byte[]) reply;
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			}
			exchange.sendResponseHeaders(200, length < 0 ? bytes.length : length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (IOException gone) {
			// the client went away, as a cancelled request does, or a Partial reply was cut short:
			// the server then drops the connection
			throw gone;
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** multipart/form-data: text parts go to params, file parts to files and fileNames. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
			Map<String, byte[]> files, Map<String, String> fileNames) {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0) + first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			pos += 2; // the line end after the boundary
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int end = indexOf(body, delimiter, headersEnd);
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headersEnd + 4, end);
			String name = headerField(headers, "name");
			String fileName = headerField(headers, "filename");
			if (fileName != null) {
				files.put(name, value);
				fileNames.put(name, fileName);
			} else {
				params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			pos = end + delimiter.length;
		}
	}

	private static String headerField(String headers, String field) {
		int at = headers.indexOf(" " + field + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + field + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int from = at + field.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return data.length;
	}

	/** A key pair for localhost and 127.0.0.1, made once with keytool. */
	private static File keyStore() throws IOException, InterruptedException {
		File store = new File(System.getProperty("java.io.tmpdir"), "rkcloud-stand-in-server.p12");
		if (!store.exists()) {
			String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
					"-ext", "SAN=dns:" + HOST + ",ip:" + API_HOST, "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
					.redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			process.getInputStream().transferTo(out);
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		}
		return store;
	}

	private final IAuthenticator authenticator = new IAuthenticator() {
		@Override
		public boolean checkValid(String clientId, String username, byte[] password) {
			Account account = username == null ? null : accountByUid(username);
			return account != null && clientId.equals(username) && password != null
					&& new String(password, StandardCharsets.UTF_8).equals(account.session);
		}
	};

	private final IAuthorizatorPolicy authorizator = new IAuthorizatorPolicy() {
		@Override
		public boolean canWrite(Topic topic, String user, String client) {
			return true;
		}

		@Override
		public boolean canRead(Topic topic, String user, String client) {
			return topic.toString().equals(user);
		}
	};
}
