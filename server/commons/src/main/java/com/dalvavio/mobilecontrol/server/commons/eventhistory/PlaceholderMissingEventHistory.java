/*
 * Event subtype, stored under discriminator "PlaceholderMissingEventHistory", that records a
 * placeholder string alongside the shared event fields. It is built from an existing event through
 * the base copy constructor.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

@Entity
@DiscriminatorValue( "PlaceholderMissingEventHistory" )
public class PlaceholderMissingEventHistory extends EventHistory {

    private static final long serialVersionUID = -3442755618446166004L;

    /**
     * Lives in the shared table's placeholder column, which rows of other event types leave null.
     */
    @NotNull
    @Column(name = "placeholder", nullable = true)
    private String placeholder;

    public PlaceholderMissingEventHistory() {
    }

    public PlaceholderMissingEventHistory(final EventHistory eventHistory, String placeholder) {
        super(eventHistory);
        this.setPlaceholder(placeholder);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder( final String placeholder ) {
        this.placeholder = placeholder;
    }
}
