/*
 * Checks that SmcProxyService.start rejects bad command lines by throwing SmcProxyServiceException
 * with an exact message.
 */
package com.dalvavio.mobilecontrol.smcproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.dalvavio.mobilecontrol.smcproxy.exception.SmcProxyServiceException;

public class SmcProxyServiceTest {

	@Test
	public void refusesUnknownArgumentsAndValuesWithoutTheirFlag() throws Exception {
		assertRefused("Invalid commandline argument: -x", "-h", "-x");
		// a value is accepted only right after -c, -sslPwd or -initialSeed
		assertRefused("Invalid commandline argument: my.xml", "-cs", "my.xml");
	}

	@Test
	public void refusesAFlagWithoutValueAndANonNumericSeed() throws Exception {
		assertRefused("Missing value for commandline argument: -c", "-h", "-c");
		// Here -c has a value, so the only argument left to refuse is the non-numeric seed.
		assertRefused("Invalid initial seed: not a number", "-c", "missing.xml", "-initialSeed", "abc");
	}

	/**
	 * Any exception type other than SmcProxyServiceException propagates and fails the test; a
	 * normal return reaches fail.
	 */
	private static void assertRefused(String message, String... args) throws Exception {
		try {
			SmcProxyService.start(args);
			fail("accepted " + String.join(" ", args));
		} catch (SmcProxyServiceException e) {
			assertEquals(message, e.getMessage());
		}
	}

}
