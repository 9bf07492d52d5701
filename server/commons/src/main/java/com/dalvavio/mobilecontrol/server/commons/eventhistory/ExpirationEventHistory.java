/*
 * Event subtype, stored under discriminator "ExpirationEventHistory", that adds an expiration
 * timestamp to the shared event fields. One constructor builds it from a plain event plus a date,
 * the other copies another expiration event; both go through the base copy constructor.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

@Entity
@DiscriminatorValue( "ExpirationEventHistory" )
public class ExpirationEventHistory extends EventHistory {

    private static final long serialVersionUID = -4295580060526597637L;

    /**
     * Stored as a TIMESTAMP in the expirationdate column of the shared table; rows of other types
     * do not set it.
     */
    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expirationdate", nullable = true)
    private Date expirationDate;

    public ExpirationEventHistory() {
    }

    public ExpirationEventHistory(final EventHistory eventHistory, Date expirationDate) {
        super(eventHistory);
        this.setExpirationDate(expirationDate);
    }

    public ExpirationEventHistory(final ExpirationEventHistory eventHistory) {
        super(eventHistory);
        this.setExpirationDate(eventHistory.getExpirationDate());
    }

    public void setExpirationDate( final Date expirationDate ) {
        this.expirationDate = expirationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
