/*
 * Detailed view of one profile, extending the summary result with audit dates and users, the
 * description and the properties, all copied from the entity at construction. The no-argument
 * constructor leaves every field null for binding frameworks. toString prints only the non-null
 * audit fields and the description; properties are left out.
 */
package com.dalvavio.mobilecontrol.server.rs.windesktopprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSWindesktopProfileDetailedResult extends RSWindesktopProfileResult
{
	@XmlElement(required = false, nillable = true)
	protected Date updateDate;

	@XmlElement(required = true, nillable = false)
	protected Date insertDate;

	@XmlElement(required = false, nillable = true)
	protected String updatedBy;

	@XmlElement(required = false, nillable = true)
	protected String insertedBy;

	@XmlElement(required = true, nillable = false)
	protected String description;

	@XmlElement(required = false, nillable = true)
	protected List<RSMoProperty> properties;

	/**
	 * Copies the audit and description values first. It then always sets a new, non-null
	 * properties list, which stays empty when the entity has no properties.
	 */
	public RSWindesktopProfileDetailedResult(WindowsDesktopProfile wdp, Long customerId)
	{
		super(wdp, customerId);
		this.updateDate = wdp.getUpdateDate();
		this.updatedBy = wdp.getUpdatedBy();
		this.insertDate = wdp.getInsertDate();
		this.description = wdp.getDescription();
		this.insertedBy = wdp.getInsertedBy();
		this.setProperties(new ArrayList<RSMoProperty>());
		// Copies each property's key and value into a fresh RSMoProperty, following the map's
		// iteration order.
		for(ManagedObjectProperty prop : wdp.getManagedObjectProperties().values())
		{
			RSMoProperty rsProp = new RSMoProperty();
			rsProp.setPropertyKey(prop.getPropertyKey());
			rsProp.setPropertyValue(prop.getValue());
			this.getProperties().add(rsProp);
		}
	}

	public RSWindesktopProfileDetailedResult()
	{

	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public Date getInsertDate()
	{
		return insertDate;
	}

	public String getUpdatedBy()
	{
		return updatedBy;
	}

	public String getInsertedBy()
	{
		return insertedBy;
	}

	public String getDescription()
	{
		return description;
	}

	public List<RSMoProperty> getProperties()
	{
		return properties;
	}

	public void setProperties(List<RSMoProperty> properties)
	{
		this.properties = properties;
	}

	/**
	 * Each present field is followed by ", " except description, which comes last. For example,
	 * with only insertDate set the output ends in ", ]".
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("RSWindesktopProfileDetailedResult [");
		if (updateDate != null)
		{
			builder.append("updateDate=");
			builder.append(updateDate);
			builder.append(", ");
		}
		if (insertDate != null)
		{
			builder.append("insertDate=");
			builder.append(insertDate);
			builder.append(", ");
		}
		if (updatedBy != null)
		{
			builder.append("updatedBy=");
			builder.append(updatedBy);
			builder.append(", ");
		}
		if (insertedBy != null)
		{
			builder.append("insertedBy=");
			builder.append(insertedBy);
			builder.append(", ");
		}
		if (description != null)
		{
			builder.append("description=");
			builder.append(description);
		}
		builder.append("]");
		return builder.toString();
	}
}
