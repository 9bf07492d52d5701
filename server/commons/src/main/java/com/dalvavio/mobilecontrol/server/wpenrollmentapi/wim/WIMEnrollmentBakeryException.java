/*
 * Checked exception that wraps, as its cause, whatever failure stopped an enrollment image build.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim;

public class WIMEnrollmentBakeryException extends Exception {
    public WIMEnrollmentBakeryException(Throwable t) {
        super(t);
    }

    private static final long serialVersionUID = 428059146073594499L;

}
