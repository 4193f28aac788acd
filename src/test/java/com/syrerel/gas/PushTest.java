/*
 * Runs a real mosquitto process on a loopback port and points the server's login data at it by
 * rewriting pushport. It then starts the main window and waits on the broker's log until the app's
 * client has subscribed. The first test publishes a message and checks the page callback and the
 * notification. The second turns push off in Set, exits, and checks that the service stopped and
 * the broker saw the disconnect. MQTTService's keep-alive scheduler is static, so it is stopped
 * before and after each test.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syrerel.gas.mqtt.MQTTService;
import com.syrerel.gas.weight.SacDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** pullService → MQTTService → Debian's mosquitto on a free loopback port → notification and page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Debian's mosquitto on a free loopback port, logging what it does; the server's login dataset names it. */
	static class Broker implements AutoCloseable {
		/**
		 * Found by binding a ServerSocket to port 0 and closing it, so that mosquitto can bind the
		 * same port.
		 */
		final int port;
		final File log;
		private final Process process;

		Broker(TestServer server) throws Exception {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			File conf = new File(server.data, "mosquitto.conf");
			log = new File(server.data, "broker.log");
			// Listens on loopback only, needs no login and keeps nothing on disk. It logs all
			// events to stderr, which the process builder sends into the log file read by log(),
			// count() and until().
			Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n"
					+ "log_dest stderr\nlog_type all\n").getBytes());
			File props = new File(server.data, "server.properties");
			String text = new String(Files.readAllBytes(props.toPath()), "UTF-8");
			// Only the exact text "pushport=18830" is replaced. Without it the file stays as it
			// was, and the port assertion in the first test would fail.
			Files.write(props.toPath(), text.replace("pushport=18830", "pushport=" + port).getBytes("UTF-8"));
			process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(log).start();
			// Polls every 100 ms, for up to 10 s, until the port accepts a connection. On timeout
			// it kills the process and throws.
			for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end) {
						process.destroy();
						throw new IllegalStateException("broker did not start", e);
					}
				}
			}
		}

		String log() {
			try {
				return new String(Files.readAllBytes(log.toPath()), "UTF-8");
			} catch (Exception e) {
				// An unreadable log counts as empty, so until() keeps polling instead of failing
				// at once.
				return "";
			}
		}

		int count(String text) {
			// The limit -1 keeps trailing empty parts. For example, "a x b x" split on "x" gives
			// three parts, so the count is 2.
			return log().split(Pattern.quote(text), -1).length - 1;
		}

		/** Steps the host until the broker's log has the text (the app's client works on its own threads). */
		void until(Host host, String text) throws Exception {
			host.until(a -> log().contains(text), 20000);
			// The failure message carries the whole log, which shows what the broker did see.
			assertTrue("broker log lacks " + text + ":\n" + log(), log().contains(text));
		}

		void publish(String topic, String payload) throws Exception {
			// QoS 1 and not retained, so only clients subscribed at that moment get the message.
			MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "test-publisher", new MemoryPersistence());
			c.connect();
			c.publish(topic, payload.getBytes("UTF-8"), 1, false);
			c.disconnect();
			c.close();
		}

		@Override
		public void close() throws InterruptedException {
			TestServer.stop(process);
		}
	}

	/** The keep-alive scheduler is static: one left by an earlier test would serve this test's client. */
	@Before
	@After
	public void stopPush() {
		// instance is null until the service has been created.
		if (MQTTService.instance != null) {
			MQTTService.instance.stopKeepAliveThread();
		}
	}

	@Test
	public void publishedMessageReachesNotificationAndMainPage() throws Exception {
		try (TestServer server = new TestServer(); Broker broker = new Broker(server)) {
			Host host = new Host(server.address());
			// Set before the main window starts. The test then expects notification defaults of
			// DEFAULT_VIBRATE.
			Config.setValue("pushstyle", "2");
			Explorer main = host.startMain();
			// Proves the app learned the rewritten port from the server.
			assertEquals("" + broker.port, Config.getString("pushport", ""));
			// Waits for the subscription to the device's own topic. A non-retained message
			// published earlier would be lost.
			broker.until(host, "/mia/" + AdmsApp.getIMEI());
			broker.publish("/mia/pushmessage", "{\"badge\":1,\"title\":\"t\",\"message\":\"m\"}");
			host.until(a -> ("" + Host.page(main)).contains("Amia.PushNotificationMessage("), 10000);
			assertEquals("javascript:Amia.PushNotificationMessage({\"badge\":1,\"title\":\"t\",\"message\":\"m\"})", Host.page(main));
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is looked up under the id R.drawable.icon.
			Notification n = shadowOf(nm).getNotification(R.drawable.icon);
			assertEquals("t", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("m", "" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			// The message's badge becomes the notification's number.
			assertEquals(1, n.number);
			assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		}
	}

	/** The push switch in Set off: exiting stops the service and closes the broker connection. */
	@Test
	public void exitWithPushSwitchOffStopsPush() throws Exception {
		try (TestServer server = new TestServer(); Broker broker = new Broker(server)) {
			Host host = new Host(server.address());
			Explorer main = host.startMain();
			broker.until(host, "/mia/pushmessage");
			Object adms = host.bridge();
			adms.getClass().getMethod("showset").invoke(adms);
			host.untilScreen(Set.class, 5000);
			// Clicking auto_accept turns the push switch off.
			host.current.findViewById(R.id.auto_accept).performClick();
			// Points the host back at the main window, so that steps and the bridge act on it
			// again.
			host.current = main;
			// Drains the stopped services already recorded, so the later check sees only the
			// service that the exit stops.
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
			}
			adms.getClass().getMethod("exitApp").invoke(adms);
			// One step lets the exit confirmation dialog appear; its OK button is clicked next.
			host.step();
			((SacDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_button_ok).performClick();
			assertEquals(getClass().getPackage().getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getPackage());
			broker.until(host, " disconnected");
		}
	}
}
