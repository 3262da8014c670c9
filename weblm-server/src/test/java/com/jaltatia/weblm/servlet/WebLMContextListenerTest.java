package com.jaltatia.weblm.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jaltatia.weblm.WebLMTestServer;
import com.jaltatia.weblm.ewl.plugin.IWebLMConfig;
import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.ewl.security.IWebLMAuthenticator;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.request.IWebLMCommand;
import com.jaltatia.weblm.request.MessageQueue;
import com.jaltatia.weblm.request.PluginRequest;
import com.jaltatia.weblm.service.EnterpriseConfig;
import com.jaltatia.weblm.service.PeriodicManager;
import com.jaltatia.weblm.service.WebLMManager;

/**
 * What the web application's start-up starts: the request queue, the product
 * list, the periodic manager and the daily peak usage snapshot; and its shutdown.
 */
public class WebLMContextListenerTest {

	private static final String[] PIECES = { "WebLMWorker", "PeriodicManager.run", "PeakUsageHistoryTask" };

	/** For each piece, whether a live thread is named after it or runs it. */
	private static String running() {
		boolean[] found = new boolean[PIECES.length];
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (int i = 0; i < PIECES.length; i++)
				found[i] |= t.getKey().getName().startsWith(PIECES[i]) || Arrays.toString(t.getValue()).contains(PIECES[i]);
		return Arrays.toString(found);
	}

	/** Collects what the server logs, with the causes, while it is added. */
	private static class Log extends AppenderSkeleton {
		final StringBuffer text = new StringBuffer();
		protected void append(LoggingEvent event) {
			text.append(event.getRenderedMessage()).append('\n');
			if (event.getThrowableInformation() != null)
				text.append(event.getThrowableInformation().getThrowable()).append('\n');
		}
		public void close() {}
		public boolean requiresLayout() { return false; }
	}

	@Test
	public void startUpStartsEachPieceAndShutdownStopsIt() throws Exception {
		Context context = WebLMTestServer.context();
		WebLMManager manager = WebLMManager.getInstance();
		Product product = WebLMTestServer.product("standard", "ShutdownStandard", "");
		ProductList.getInstance().addProduct(product);
		assertEquals("[true, true, true]", running());
		context.stop();
		try {
			for (int i = 0; i < 50 && running().contains("true"); i++)
				Thread.sleep(100);
			assertEquals("[false, false, false]", running());
			assertNull(ProductList.getInstance().getProduct("ShutdownStandard"));
		} finally {
			context.start();
		}
		assertEquals("[true, true, true]", running());
		assertNotSame(manager, WebLMManager.getInstance());
	}

	@Test
	public void requestQueueStillAnswersEachPlugInRequestAfterARestart() throws Exception {
		Context context = WebLMTestServer.context();
		context.stop();
		context.start();
		IWebLMPlugin plugin = new IWebLMPlugin() {
			public void init(IWebLMAuthenticator authenticator, IWebLMConfig config) {}
			public void close() {}
			public void doRequest(IWebLMCommand cmd) { cmd.setResponse("<Response/>"); }
			public byte[] authenticate(byte[] challengeBytes) { return null; }
			public int getTimeout() { return 5; }
		};
		for (int id = 1; id <= 8; id++) {
			PluginRequest request = new PluginRequest(plugin, id, "getHostID", "<Request/>");
			WebLMManager.getInstance().setRequestListener(request);
			assertEquals("request " + id, "<Response/>", request.awaitResponse(5000));
		}
	}

	@Test(timeout = 5000)
	public void aWorkerTakingFromTheRequestQueueAfterShutdownClosedItStopsInsteadOfWaiting() throws Exception {
		MessageQueue queue = new MessageQueue();
		queue.close();
		try {
			queue.take();
			fail("took from a closed queue");
		} catch (MessageQueue.ClosedQueueException e) {
		}
	}

	@Test
	public void dailySnapshotOfAStandardProductIsWrittenUpToItsStoresRefusal() throws Exception {
		Product product = WebLMTestServer.product("standard", "SnapshotStandard",
			"<Feature type=\"counted\"><Name>SEATS</Name><Value>5</Value></Feature>");
		ProductList.getInstance().addProduct(product);
		Log log = new Log();
		Logger.getRootLogger().addAppender(log);
		try {
			new PeakUsageHistoryTask().run(); // first midnight: the new store is refused
			new PeakUsageHistoryTask().run(); // next midnight: the snapshot is written, then refused
		} finally {
			Logger.getRootLogger().removeAppender(log);
			ProductList.getInstance().removeProduct(product);
		}
		String store = new String(Files.readAllBytes(Paths.get(WebLMTestServer.home() + "SnapshotStandard/UsageHistory.xml")),
			StandardCharsets.UTF_8);
		assertTrue(store, store.contains("<Feature id=\"SEATS\">") && store.contains("<Signature/>"));
		assertTrue(log.text.toString(), log.text.toString().contains("Error in UsageHistoryData ctor : Product: SnapshotStandard\n"
			+ "com.jaltatia.weblm.service.ConfigException: Failed to save the record UsageHistory.xml"));
	}

	@Test
	public void periodicRunOfAnEnterpriseProductIsRefusedAtItsSystemStoreBeforeAnyMail() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Product product = WebLMTestServer.product("enterprise", "PeriodicEnterprise", "<Enterprise id=\"E13\"/>"
			+ "<Feature type=\"counted\"><Name>SEATS</Name><Value>5</Value></Feature>");
		ProductList.getInstance().addProduct(product);
		Log log = new Log();
		Logger.getLogger("PeriodicManager").addAppender(log);
		try {
			EnterpriseConfig config = WebLMManager.getInstance().getEnterpriseConfig("PeriodicEnterprise");
			config.getEmailSettings().saveSmtp("127.0.0.1", "weblm", "secret");
			config.addRecipient("admin@localhost", "Administrator");
			config.setNotificationEnabled(true);
			config.save();
			PeriodicManager.getInstance().signal(PeriodicManager.MODE_NOTIFY);
			for (int i = 0; i < 50 && !log.text.toString().contains("periodic queue"); i++)
				Thread.sleep(100);
		} finally {
			Logger.getLogger("PeriodicManager").removeAppender(log);
			ProductList.getInstance().removeProduct(product);
			smtp.stop();
		}
		assertTrue(log.text.toString(), log.text.toString().contains("Unexpected exception building periodic queue.\n"
			+ "com.jaltatia.weblm.service.ConfigException: Failed to save the record EntSystemConfiguration.xml"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
