/*
 * Static helpers over Os collections: a platform membership check, and a sort that puts '---'
 * default entries first and orders the rest by numeric version comparison.
 */
package com.dalvavio.mobilecontrol.server.commons.os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class OsUtils {

	private static final String DEFAULT_VERSION = "---";

    private OsUtils() {
        // Dummy constructor to enforce noninstantiability
    }

		/**
		 * A null or empty set gives false; platform itself must not be null, because equals is
		 * called on it.
		 */
		public static boolean isOsPlatformSupported(OsPlatform platform, Set<Os> oss)
		{
			if (oss == null || oss.isEmpty())
			{
				return false;
			}

			for (Os os : oss)
			{
				if (platform.equals(os.getPlatform()))
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Sorts a copy, leaving the input collection unchanged.
		 */
		public static List<Os> sort(Collection<Os> oss)
		{
			List<Os> osCopy = new ArrayList<>(oss);
			// default OS entries come first, the rest by version
			Collections.sort(osCopy, (os1, os2) -> {
				if (DEFAULT_VERSION.equals(os1.getVersion()))
				{
					return DEFAULT_VERSION.equals(os2.getVersion()) ? 0 : -1;
				}

				if (DEFAULT_VERSION.equals(os2.getVersion()))
				{
					return 1;
				}

				return compareVersion(os1, os2);
			});

			return osCopy;
		}

		public static int compareVersion(Os os1, Os os2)
		{
			// Maven version parsing compares the parts as numbers, so '10.0' sorts after '5.0',
			// unlike plain string order.
			DefaultArtifactVersion version1 = new DefaultArtifactVersion(os1.getVersion());
			DefaultArtifactVersion version2 = new DefaultArtifactVersion(os2.getVersion());
			return version1.compareTo(version2);
		}
}
