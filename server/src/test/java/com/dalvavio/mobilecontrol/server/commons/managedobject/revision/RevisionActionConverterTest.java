/*
 * Checks the RevisionAction converter: an action is stored as its name and read back by name, an
 * unrecognised stored name such as "archived" reads as unknown, and null stays null.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RevisionActionConverterTest {

    private final RevisionActionConverter converter = new RevisionActionConverter();

    @Test
    public void actionsAreStoredByNameAndUnknownNamesReadAsUnknown() {
        assertEquals("updated", converter.convertToDatabaseColumn(RevisionAction.updated));
        assertEquals(RevisionAction.deleted, converter.convertToEntityAttribute("deleted"));
        assertEquals(RevisionAction.unknown, converter.convertToEntityAttribute("archived"));
        assertNull(converter.convertToEntityAttribute(null));
    }
}
