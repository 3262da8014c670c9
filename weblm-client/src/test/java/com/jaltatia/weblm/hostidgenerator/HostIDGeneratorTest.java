package com.jaltatia.weblm.hostidgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

/**
 * Checks that a host id is generated on this machine.
 */
public class HostIDGeneratorTest {

	@Test
	public void generatesStableHostId() throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		// The test is skipped on other systems, where the resolver returns INVALID_ENVIRONMENT.
		assumeTrue(os.contains("linux") || os.contains("unix") || os.contains("windows"));
		String hostId = HostIDGenerator.getHostID();
		//"V" + 11 hex digits of the SHA-256 (Windows, VMware), or else the MAC address in hex
		assertTrue(hostId, hostId.matches("V[0-9A-F]{11}|([0-9A-F]{2})+"));
		// A second call must give the same value, so the ID must not depend on time or randomness.
		assertEquals(hostId, HostIDGenerator.getHostID());
	}
}
