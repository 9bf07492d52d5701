/*
 * Orders updates newest version first using Maven's DefaultArtifactVersion, so numeric parts
 * compare as numbers.
 */
package com.dalvavio.mobilecontrol.server.commons.device.availableosupdates;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Sorts the highest version first ("13.1" before "12.4.1"); updates without a version come last.
 */
public class AvailableOSUpdateComparator implements Comparator<AvailableOSUpdate>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(final AvailableOSUpdate o1, final AvailableOSUpdate o2) {
        if (o1.getVersion() == null || o2.getVersion() == null) {
            // Both null gives 0, a null o1 gives 1 and a null o2 gives -1, which puts versionless
            // updates last.
            return o1.getVersion() == null ? (o2.getVersion() == null ? 0 : 1) : -1;
        }
        // The arguments are swapped to give descending order.
        return new DefaultArtifactVersion(o2.getVersion()).compareTo(new DefaultArtifactVersion(o1.getVersion()));
    }
}
