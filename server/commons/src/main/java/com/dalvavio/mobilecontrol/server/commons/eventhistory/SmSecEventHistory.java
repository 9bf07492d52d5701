/*
 * Persists a detected-threat event as a subclass of EventHistory, stored under the discriminator
 * value "SmSecEventHistory" and adding the threat's identifier, type, name and detection time.
 * Instances are built either from a base EventHistory plus the four threat values, or as a copy of
 * another threat entry. Both paths let the superclass constructor copy the shared fields first and
 * then fill the threat fields through the setters.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * Event history entry for a detected threat.
 *
 */
@Entity
@DiscriminatorValue(value = "SmSecEventHistory")
public class SmSecEventHistory extends EventHistory
{

    private static final long serialVersionUID = 5173621746533133806L;

    @Column(name = "threatidentifier", nullable = true)
    private String threatIdentifier;

    /**
     * Bean Validation rejects a null type before persisting, even though the column mapping itself
     * allows null; the detection time below follows the same rule.
     */
    @NotNull
    @Column(name = "threattype", nullable = true)
    private ThreatType threatType;

    @Column(name = "threatname", nullable = true)
    private String threatName;

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "threat_detectedat", nullable = true)
    private Date threatDetectedAt;
    
    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading rows.
     */
    public SmSecEventHistory()
    {
        super();
    }
    
    public SmSecEventHistory(final EventHistory eventHistory,
                                 final String threatIdentifier,
                                 final ThreatType threatType,
                                 final String threatName,
                                 final Date threatDetectedAt)
    {
        // The superclass copies the common history fields first; the threat values are then stored
        // as given, with no checks.
        super(eventHistory);
        setThreatIdentifier(threatIdentifier);
        setThreatType(threatType);
        setThreatName(threatName);
        setThreatDetectedAt(threatDetectedAt);
    }

    /**
     * In this copy, the new entry refers to the same Date instance as the source, because the
     * getter and setter pass the reference straight through, so changing one Date changes both
     * entries.
     */
    public SmSecEventHistory(final SmSecEventHistory eventHistory)
    {
        super(eventHistory);
        setThreatIdentifier(eventHistory.getThreatIdentifier());
        setThreatType(eventHistory.getThreatType());
        setThreatName(eventHistory.getThreatName());
        setThreatDetectedAt(eventHistory.getThreatDetectedAt());
    }

    /**
     * @return the threat identifier
     */
    public String getThreatIdentifier()
    {
        return threatIdentifier;
    }

    /**
     * @param identifier the threat identifier
     */
    public void setThreatIdentifier(final String identifier)
    {
        this.threatIdentifier = identifier;
    }
    /**
     * @return the threat type
     */
    public ThreatType getThreatType()
    {
        return threatType;
    }

    /**
     * @param threatType the threat type
     */
    public void setThreatType(final ThreatType threatType)
    {
        this.threatType = threatType;
    }

    /**
     * @return the threat name
     */
    public String getThreatName()
    {
        return threatName;
    }

    /**
     * @param threatName the threat name
     */
    public void setThreatName(final String threatName)
    {
        this.threatName = threatName;
    }

    /**
     * @return the detection timestamp
     */
    public Date getThreatDetectedAt()
    {
        return threatDetectedAt;
    }

    /**
     * @param detectedAt the detection timestamp
     */
    public void setThreatDetectedAt(final Date detectedAt)
    {
        this.threatDetectedAt = detectedAt;
    }
}
