/*
 * Drives RGLog, RGEventLogger, MILogsController and MIStorage as a caller would, with an embedded
 * HttpServer that puts each POSTed body on a queue and a logging Handler that puts each MIStorage
 * log message on another. Static volatile fields set how the server answers (status, SRFR header,
 * body, dropped connection), and reset restores them before every test and removes the stored
 * appKey and Environment. Sending is asynchronous, so the helpers received, send and requestsSent
 * block on the body queue with timeouts instead of sleeping.
 */
package com.zalderel.pl.rglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Calls RGLog as a game's server does, against a recording server on the
 * Intranet address (localhost:8080); settings come from RGLog.properties.
 */
public class RGLogTest {

	/**
	 * Must equal the AppKey in the RGLog.properties of the working directory, or most tests fail.
	 */
	static final String FILE_KEY = "rglog-try-key";

	static HttpServer server;
	/**
	 * Filled by the server thread and drained by the test thread; the blocking queue lets tests
	 * wait with a timeout.
	 */
	static final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
	static final BlockingQueue<String> logs = new LinkedBlockingQueue<String>();
	/**
	 * These are volatile because the test thread writes them and the server's handler thread reads
	 * them.
	 */
	static volatile int status;
	static volatile String srfr;
	static volatile String answer;
	static volatile boolean drop;

	@BeforeClass
	public static void startServer() throws IOException {
		// The port is fixed, so startup fails if anything else is already listening there.
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/events.json", exchange -> {
			// The body is recorded before the drop check, so requestsSent also counts requests
			// whose connection is then cut.
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (drop) {
				// The handler throws before sending any headers, so the client gets no response at
				// all.
				throw new IOException("connection dropped by the test");
			}
			if (srfr != null) {
				exchange.getResponseHeaders().set("SRFR", srfr);
			}
			// answer must not be null here; reset gives it a default.
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		// getMessage gives the raw message only, so assertions on logs compare the text the code
		// under test passed in.
		MIStorage.logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logs.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void reset() {
		bodies.clear();
		logs.clear();
		status = 200;
		srfr = null;
		answer = "{\"status\":\"ok\"}";
		drop = false;
		// Without these removals a key or environment set by an earlier test would leak into the
		// next one.
		MIStorage.sharedManager().storage.remove("appKey");
		MIStorage.sharedManager().storage.remove("Environment");
	}

	static JSONObject received() throws InterruptedException {
		// Null after five seconds means no request arrived.
		String body = bodies.poll(5, TimeUnit.SECONDS);
		assertTrue("no request reached the server", body != null);
		return new JSONObject(body);
	}

	static JSONObject send(Map evt) throws InterruptedException {
		RGLog.customEvent("test", evt);
		return received();
	}

	/** Requests reaching the server within a short wait after the first. */
	static int requestsSent() throws InterruptedException {
		// The first request may take up to five seconds; each later one must follow within 700 ms,
		// so three requests spaced closely return 3, while a retry sent later than that would not
		// be counted.
		received();
		int n = 1;
		while (bodies.poll(700, TimeUnit.MILLISECONDS) != null) {
			n++;
		}
		return n;
	}

	/** Handler recording each call as "success: map" or "failure: body" */
	static class Recorder implements ResultHandler {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		public void onSuccess(HashMap result, Throwable e) {
			// The map is rendered through JSONObject, so assertions compare JSON text such as
			// {"taken":{"count":2}}.
			calls.add("success: " + new JSONObject(result));
		}

		public void onFailure(Object result, Throwable e) {
			calls.add("failure: " + result);
		}
	}

	@Test
	public void settingsFileGivesKeyAndEnvironment() throws Exception {
		// Even a null event is expected to carry the key read from the settings file.
		assertEquals(FILE_KEY, send(null).getString("ak"));
		assertEquals(MIModelController.baseURLIntranet + "/events.json",
				MILogsController.sharedManager().fullURL("/events.json"));

		// With the stored key gone, initWithConfigFile is expected to put the file's key back.
		MIStorage.sharedManager().storage.remove("appKey");
		RGLog.initWithConfigFile();
		assertEquals(FILE_KEY, MIStorage.sharedManager().storage.get("appKey"));
	}

	@Test
	public void initWithAppKeySetsKeyIgnoresEmptyAndFallsBackToFile() throws Exception {
		RGLog.initWithAppKey("game-key");
		assertEquals("game-key", send(null).getString("ak"));
		// An empty key is expected to leave the previous key in place, while null falls back to
		// the file's key.
		RGLog.initWithAppKey("");
		assertEquals("game-key", send(null).getString("ak"));
		RGLog.initWithAppKey(null);
		assertEquals(FILE_KEY, send(null).getString("ak"));
	}

	@Test
	public void initWithAppKeyAndEnvironmentPicksTheServer() throws Exception {
		MILogsController controller = MILogsController.sharedManager();
		RGLog.initWithAppKey("k", "Staging");
		assertEquals("http://staging.analytics.events.example/events.json", controller.fullURL("/events.json"));
		RGLog.initWithAppKey("k", "Production");
		assertEquals("http://analytics.events.example/events.json", controller.fullURL("/events.json"));
		RGLog.initWithAppKey("intranet-key", "Intranet");
		assertEquals("http://localhost:8080/events.json", controller.fullURL("/events.json"));
		assertEquals("intranet-key", send(null).getString("ak"));
	}

	@Test
	public void customEventSendsTheWrappedEvent() throws Exception {
		answer = "{\"taken\":1}";
		RGLog.initWithAppKey("game-key");
		Map evt = new HashMap();
		evt.put("uid", "player-1");
		// A null value is expected to arrive in d as an empty string.
		evt.put("note", null);
		RGLog.customEvent("level_up", evt);

		JSONObject event = received();
		// 36 is the length of a UUID string like those from MIUtils.guid.
		assertEquals(36, event.getString("guid").length());
		assertEquals("game-key", event.getString("ak"));
		assertEquals("server-level_up", event.getString("eid"));
		assertEquals("level_up", event.getString("en"));
		assertEquals(0, event.getInt("tp"));
		assertEquals(0, event.getInt("st"));
		assertEquals(0, event.getInt("code"));
		// bg must have the yyyy-MM-dd HH:mm:ss shape that MIUtils.stringFromDate produces.
		assertTrue(event.getString("bg").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		JSONObject d = event.getJSONObject("d");
		assertEquals("player-1", d.getString("uid"));
		assertEquals("", d.getString("note"));
		assertEquals("game-key", d.getString("gi"));

		String logged;
		// Other log messages are skipped until the onSuccess line arrives or five seconds pass
		// with nothing logged; the answer {"taken":1} is expected to be logged as the map
		// {taken=1}.
		do {
			logged = logs.poll(5, TimeUnit.SECONDS);
		} while (logged != null && !logged.startsWith("createEvent onSuccess"));
		assertEquals("createEvent onSuccess: {taken=1}", logged);
	}

	@Test
	public void eventsOwnGiReplacesTheAppKey() throws Exception {
		RGLog.initWithAppKey("game-key");
		Map evt = new HashMap();
		evt.put("gi", "other-game");
		// A gi in the event is expected to take the place of the app key in both ak and d.
		JSONObject event = send(evt);
		assertEquals("other-game", event.getString("ak"));
		assertEquals("other-game", event.getJSONObject("d").getString("gi"));

		// With gi set to null, both fields are expected to fall back to the app key.
		evt.put("gi", null);
		event = send(evt);
		assertEquals("game-key", event.getString("ak"));
		assertEquals("game-key", event.getJSONObject("d").getString("gi"));
	}

	/**
	 * Loads MIStorage as a jar does, with no classpath folder, in a working
	 * directory holding a copy of RGLog.properties.
	 */
	@Test
	public void storageWorksWithoutAClasspathFolder() throws Exception {
		File dir = Files.createTempDirectory("rglog").toFile();
		Files.copy(new File("RGLog.properties").toPath(), new File(dir, "RGLog.properties").toPath());
		// The parent is the platform loader, so MIStorage and every class it needs from the
		// project are defined anew from the test's own class files, giving a copy with its own
		// static state rather than the singleton the other tests already created.
		ClassLoader jarLike = new ClassLoader(ClassLoader.getPlatformClassLoader()) {
			protected Class findClass(String name) throws ClassNotFoundException {
				try (InputStream in = RGLogTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		String userDir = System.getProperty("user.dir");
		try {
			// user.dir is changed before the class is loaded, so file lookups MIStorage resolves
			// against it point into the temporary directory.
			System.setProperty("user.dir", dir.getPath());
			Class storageClass = jarLike.loadClass(MIStorage.class.getName());
			Field settings = storageClass.getField("settings");
			Method sharedManager = storageClass.getMethod("sharedManager");
			Method save = storageClass.getMethod("save");
			Method read = storageClass.getMethod("read");
			// The copy lives in a different runtime package from this test, so its package-private
			// class is not accessible without setAccessible even though the members are public.
			AccessibleObject.setAccessible(new AccessibleObject[] {settings, sharedManager, save, read}, true);

			Object storage = sharedManager.invoke(null);
			assertEquals(FILE_KEY, ((Properties) settings.get(storage)).getProperty("AppKey"));
			save.invoke(storage);
			assertTrue(Files.readString(new File(dir, "RGLog.properties").toPath()).contains("Saved at"));
			read.invoke(storage);
			// read is expected to leave a serialized storage file in a subfolder of the working
			// directory.
			assertTrue(new File(dir, "com.zalderel.rglog/mistorage.ser").exists());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void eventLoggerSendsEachEventUnderItsId() throws Exception {
		RGEventLogger.hithereSignup(null);
		RGEventLogger.hithereSignin(null);
		RGEventLogger.gameSignup(null);
		RGEventLogger.gameSignin(null);
		RGEventLogger.characterSignup(null);
		RGEventLogger.characterSignin(null);
		RGEventLogger.income(null);
		RGEventLogger.buy(null);
		RGEventLogger.consume(null);

		HashSet sent = new HashSet();
		// Events are gathered into a set, since the nine sends may reach the server in any order.
		for (int i = 0; i < 9; i++) {
			JSONObject event = received();
			assertEquals(event.getString("en"), event.getJSONObject("d").getString("a"));
			assertEquals("server-" + event.getString("en"), event.getString("eid"));
			sent.add(event.getString("en"));
		}
		assertEquals(new HashSet(Arrays.asList("hithere_register", "hithere_login", "game_register",
				"game_login", "char_register", "char_login", "income", "buy", "consume")), sent);
	}

	@Test
	public void eventLoggerStampsLocalTimeUtcAndOffset() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Tokyo is nine hours ahead of UTC with no daylight saving, so the offset stays
			// exactly nine all year.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			RGEventLogger.customEvent("stamped", null);
			JSONObject d = received().getJSONObject("d");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Both strings are parsed as UTC, so the difference is the zone offset; for example a
			// local t of 18:00:00 and a ut of 09:00:00 give 32400000 ms, which is 9 hours.
			long hours = (df.parse(d.getString("t")).getTime() - df.parse(d.getString("ut")).getTime()) / 3600000;
			assertEquals("9", d.getString("uti"));
			assertEquals(9, hours);
		} finally {
			TimeZone.setDefault(zone);
		}

		Map evt = new HashMap();
		// An event that brings its own t is expected to keep it unchanged and get no ut.
		evt.put("t", "2020-01-01 00:00:00");
		RGEventLogger.customEvent("own_time", evt);
		JSONObject d = received().getJSONObject("d");
		assertEquals("2020-01-01 00:00:00", d.getString("t"));
		assertFalse(d.has("ut"));
	}

	@Test
	public void createPostsNestedMapAndHandsTheAnswerOn() throws Exception {
		answer = "{\"taken\":{\"count\":2}}";
		Map nested = new HashMap();
		nested.put("item", "sword");
		Map parameters = new HashMap();
		parameters.put("en", "buy");
		parameters.put("d", nested);
		Recorder recorder = new Recorder();
		MILogsController.sharedManager().create(parameters, recorder, true);

		assertEquals("sword", received().getJSONObject("d").getString("item"));
		assertEquals("success: {\"taken\":{\"count\":2}}", recorder.calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void answerThatIsNotJsonReachesOnFailure() throws Exception {
		// A body that is not JSON is expected to reach onFailure as the raw text.
		answer = "not json";
		Recorder recorder = new Recorder();
		MILogsController.sharedManager().create(new HashMap(), recorder, true);
		assertEquals("failure: not json", recorder.calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void serverErrorWithSrfr2IsSentAgainTwice() throws Exception {
		// A 503 with SRFR 2 is expected to give the first request plus two more, and no handler
		// call.
		status = 503;
		srfr = "2";
		Recorder recorder = new Recorder();
		MILogsController.sharedManager().create(new HashMap(), recorder, true);
		assertEquals(3, requestsSent());
		assertNull(recorder.calls.poll());
	}

	@Test
	public void retriesFollowSrfrAndFailedConnections() throws Exception {
		// With SRFR 1 three requests are still expected; without SRFR only one, and a dropped
		// connection again gives three.
		status = 500;
		srfr = "1";
		MILogsController.sharedManager().create(new HashMap(), new Recorder(), true);
		assertEquals(3, requestsSent());

		srfr = null;
		Recorder recorder = new Recorder();
		MILogsController.sharedManager().create(new HashMap(), recorder, true);
		assertEquals(1, requestsSent());
		// poll without a timeout is enough here, because requestsSent has already waited at least
		// 700 ms.
		assertNull(recorder.calls.poll());

		drop = true;
		MILogsController.sharedManager().create(new HashMap(), new Recorder(), true);
		assertEquals(3, requestsSent());
	}
}
