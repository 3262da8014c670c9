package com.jaltatia.weblm.ewl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.w3c.dom.Element;

import com.jaltatia.weblm.WebLMTestServer;
import com.jaltatia.weblm.ewl.security.PluginLoader;
import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

/**
 * Plug-in loading for a master licence: the README's example plug-in is loaded from
 * plugins/DemoWebLMPlugin.jar, initialised, and refused at authentication.
 */
public class MasterPluginTest {

	@Test
	public void masterLicencePlugInIsRefusedAtAuthentication() throws Exception {
		// plugins() also starts the server, so the folder is the one of the temporary weblm home.
		File jar = new File(plugins() + "DemoWebLMPlugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry path must match the package, so the loader finds the class by its name.
			out.putNextEntry(new JarEntry("com/jaltatia/weblm/ewl/plugin/DemoWebLMPlugin.class"));
			out.write(Files.readAllBytes(Paths.get(DemoWebLMPlugin.class.getResource("DemoWebLMPlugin.class").toURI())));
		}
		File file = File.createTempFile("master", ".xml");
		// The licence has no Signature element. It is parsed straight into the element LicenseFile
		// takes.
		Files.write(file.toPath(), ("<License type=\"master\"><HostID>" + WebLMUtils2.getHostIds().get(0)
				+ "</HostID><Notes>SID:1</Notes><Product><Name>Demo</Name><DisplayName>Demo</DisplayName>"
				+ "<Version>1.0</Version></Product></License>").getBytes(StandardCharsets.UTF_8));
		Element licence = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		StringBuffer logged = new StringBuffer();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) { logged.append(event.getRenderedMessage()); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		// getProduct returns null instead of throwing, so the log message is the only place the
		// reason shows.
		Logger.getLogger(LicenseFile.class.getName()).addAppender(appender);
		try {
			assertNull(new LicenseFile(file, licence).getProduct());
		} finally {
			// The appender is removed and the jar deleted even on failure, so later tests neither
			// log here nor find the plug-in.
			Logger.getLogger(LicenseFile.class.getName()).removeAppender(appender);
			file.delete();
			jar.delete();
		}
		assertTrue(logged.toString(), logged.toString().contains("Error creating master product, Demo. Exception message is:\n"
				+ "Error Code = -400, Message = 'Plug-in is not an authenticate one'"));
	}

	@Test
	public void plugInPathThatIsNoPlugInJarIsRefused() throws Exception {
		File notJar = new File(plugins() + "TextWebLMPlugin.jar");
		Files.write(notJar.toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
		try {
			// A file that is no jar and a path with no file are both refused with -400.
			assertEquals(-400, refusal(notJar.getPath()));
			assertEquals(-400, refusal(plugins() + "MissingWebLMPlugin.jar"));
		} finally {
			notJar.delete();
		}
	}

	private static String plugins() throws Exception {
		// Starts the server so weblm.home is set before the server configuration is read.
		WebLMTestServer.home();
		return WebLMServerConfigMgr.getWebLMServerConfig().getPluginFolder();
	}

	private static int refusal(String path) {
		try {
			PluginLoader.getInstance().loadPlugin(path);
			// fail throws an AssertionError, which this catch does not take. The return 0 is
			// reached only if fail does not throw.
			fail("loaded " + path);
		} catch (WebLMException e) {
			return e.getErrorCode();
		}
		return 0;
	}
}
