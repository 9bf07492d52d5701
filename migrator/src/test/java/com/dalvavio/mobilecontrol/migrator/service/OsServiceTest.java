/*
 * Unit test for OsService.migrate, using Mockito mocks for the DAO and the logger and checking the
 * duplicate map it leaves in MigrationUtil.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.smc5.GenericDAO;
import com.dalvavio.mobilecontrol.migrator.util.MigrationUtil;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class OsServiceTest {
	/**
	 * Random ids make each generated OS differ from the others only by id.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	@Mock
	private GenericDAO<Os> dao5;
	@Mock
	private Logger logger;

	private OsService cut;

	@Before
	public void setUp() {
		cut = new OsService();
		cut.setDao(dao5);
		cut.setLogger(logger);
	}

	/**
	 * Eight OSs: five identical Android, two identical iOS and one Windows Phone. Expected result:
	 * os1 is master of os2 to os5, os6 is master of os7, and os8 forms no entry because it has no
	 * twin, giving two keys.
	 */
	@Test
	public void testMigrate() throws Exception {
		// given
		Os os1 = generateOs(OsPlatform.android, "1.0.0", "Android foobar");
		Os os2 = generateOs(OsPlatform.android, "1.0.0", "Android foobar");
		Os os3 = generateOs(OsPlatform.android, "1.0.0", "Android foobar");
		Os os4 = generateOs(OsPlatform.android, "1.0.0", "Android foobar");
		Os os5 = generateOs(OsPlatform.android, "1.0.0", "Android foobar");
		Os os6 = generateOs(OsPlatform.ios, "1.0.0", "Ios foobar");
		Os os7 = generateOs(OsPlatform.ios, "1.0.0", "Ios foobar");
		Os os8 = generateOs(OsPlatform.windowsphone, "1.0.0", "Wp foobar");

		List<Os> oss = Arrays.asList(os1, os2, os3, os4, os5, os6, os7, os8);
		Mockito.doReturn(oss).when(dao5).getList();

		// when
		cut.migrate();

		// then
		Map<Os, List<Os>> duplicateOss = MigrationUtil.getDuplicateOss();
		Assert.assertEquals(2, duplicateOss.size());
		Assert.assertTrue(duplicateOss.containsKey(os1));
		Assert.assertEquals(4, duplicateOss.get(os1).size());
		// A master is never listed among its own duplicates, since isOsEqual rejects equal ids.
		Assert.assertFalse(duplicateOss.get(os1).contains(os1));
		Assert.assertTrue(duplicateOss.containsKey(os6));
		Assert.assertEquals(1, duplicateOss.get(os6).size());
		Assert.assertFalse(duplicateOss.get(os6).contains(os6));
	}

	/**
	 * Only platform, version, name and id are set, the four fields that isOsEqual reads.
	 */
	private Os generateOs(OsPlatform osPlatform, String version, String name) {
		Os os = new Os();

		os.setName(name);
		os.setVersion(version);
		os.setPlatform(osPlatform);
		os.setOsId(SECURE_RANDOM.nextLong());

		return os;
	}
}
