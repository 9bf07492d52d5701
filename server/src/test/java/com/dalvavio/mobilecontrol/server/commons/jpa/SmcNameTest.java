/*
 * Checks that SmcName's validator accepts null and names with ampersands and parentheses, but
 * rejects names that carry HTML tags.
 */
package com.dalvavio.mobilecontrol.server.commons.jpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmcNameTest {

    private final SmcName.NameValidator validator = new SmcName.NameValidator();

    @Test
    public void namesWithMarkupAreRejected() {
        // The second argument is the validation context, which these checks pass as null.
        assertTrue(validator.isValid("Sales & Marketing (EMEA)", null));
        assertTrue(validator.isValid(null, null));
        assertFalse(validator.isValid("Sales<script>alert(1)</script>", null));
        assertFalse(validator.isValid("<img src=x onerror=alert(1)>", null));
    }
}
