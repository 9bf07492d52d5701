/*
 * Persists a threat event as a subtype of SmSecEventHistory, adding an implicit-cleanup flag.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A threat report that marks whether the threat was cleaned up implicitly.
 */
@Entity
@DiscriminatorValue("ImplicitCleanSmSecEventHistory")
public class ImplicitCleanSmSecEventHistory extends SmSecEventHistory {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean rather than a boolean, so the column can hold null besides true and false, and
     * callers must check for null before unboxing.
     */
    @Column(name = "implicitcleanup", nullable = true)
    private Boolean implicitCleanup;

    public ImplicitCleanSmSecEventHistory() {
    }

    public ImplicitCleanSmSecEventHistory(final SmSecEventHistory eventHistory, Boolean implicitCleanup) {
        super(eventHistory);
        this.implicitCleanup = implicitCleanup;
    }

    public Boolean getImplicitCleanup() {
        return implicitCleanup;
    }
}
