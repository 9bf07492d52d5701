/*
 * Caches Apple VPP license records in the vpplicensecache table, one row per license id and token
 * hash. Callers build rows from the JSON API model with fromJson, passing the token hash that
 * scopes the row, and then read or prune rows through the named queries declared on the class.
 * Most of these queries filter on id.sTokenHash, so data from different tokens stays apart. The
 * device-orphan lookup and the bulk delete of available licenses run across all tokens. The status
 * literals inside those queries repeat STATUS_AVAILABLE and STATUS_ASSOCIATED, so the constants
 * and the query text must change together.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * This JPA Entity maps VPP license Entities to/from the server db
 */
@Entity
@Table(name = "vpplicensecache")
@NamedQueries({
        // Every query here except the orphan lookup and the delete binds :sTokenHash. The lookups
        // by serial number or client user id match exactly, while the not-empty variant also drops
        // rows whose serial number is null or empty, because a null fails both of its conditions.
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID,
                query = "select this from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY,
                query = "select this from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId "
                        + "and this.serialNumber is not null and this.serialNumber <> ''"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR,
                query = "select this from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.clientUserIdStr=:clientUserIdStr"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER,
                query = "select this from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId "
                        + "and this.serialNumber=:serialNumber"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR,
                query = "select this from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId "
                        + "and this.clientUserIdStr=:clientUserIdStr"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_DEVICE_ASSIGNED_WITHOUT_DEVICE,
                query = "select this from VppLicense this "
                        + "where this.status='Associated' and this.serialNumber <> '' and this.serialNumber not in "
                        + "(select prop.value from DeviceProperty prop where prop.id.propertyKey='SerialNumber')"),
        @NamedQuery(name = VppLicense.NQ_DELETE_ALL_UNUSED_LICENSES,
                query = "delete from VppLicense this where this.status='Available'"),
        @NamedQuery(name = VppLicense.NQ_EXISTS_LICENSE_FOR_ADAMID_AND_DEVICE,
                query = "select case when (count(this) > 0) then true else false end from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId "
                        + "and this.serialNumber=:serialNumber"),
        @NamedQuery(name = VppLicense.NQ_EXISTS_LICENSE_FOR_ADAMID_AND_USER,
                query = "select case when (count(this) > 0) then true else false end from VppLicense this "
                        + "where this.id.sTokenHash=:sTokenHash "
                        + "and this.adamId=:adamId "
                        + "and this.clientUserIdStr=:clientUserIdStr"),
})
public class VppLicense extends Base
{
    private static final long serialVersionUID = -2584831199497216028L;

    // These are the names the queries are registered under, and callers pass them to look a query
    // up, so each string must stay unique among the named queries of the persistence unit.
    public static final String NQ_SELECT_ALL_BY_ADAMID = "License.selectAllByAdamid";
    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY =
            "License.selectAllByAdamidAndSerialNumberNotEmpty";
    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER = "License.selectAllByAdamidAndSerialNumber";
    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR =
            "License.selectAllByAdamidAndClientUserIdStr";
    public static final String NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR = "License.selectAllbyClientUserIdStr";
    // Finds licenses in Associated status whose non-empty serial number is not the value of any
    // DeviceProperty with key SerialNumber. A null serial number is excluded as well, since null
    // <> '' is not true in SQL.
    public static final String NQ_SELECT_ALL_DEVICE_ASSIGNED_WITHOUT_DEVICE =
            "Device.selectAllDeviceAssignedWithoutDevice";
    // A bulk JPQL delete of every Available license for all tokens. Like any bulk delete it
    // bypasses the persistence context, so VppLicense instances already loaded stay managed and
    // are not marked removed.
    public static final String NQ_DELETE_ALL_UNUSED_LICENSES =
            "Device.deleteAllUnusedLicenses";
    // Both exists queries return true when at least one license for the token and adamId matches
    // the serial number or client user id, and false when the count is zero, so callers get a
    // boolean and not a list.
    public static final String NQ_EXISTS_LICENSE_FOR_ADAMID_AND_DEVICE =
            "Device.existsLicenseForAdamidAndDevice";
    public static final String NQ_EXISTS_LICENSE_FOR_ADAMID_AND_USER =
            "Device.existsLicenseForAdamidAndUser";

    // This string is compared literally in NQ_DELETE_ALL_UNUSED_LICENSES.
    public static final String STATUS_AVAILABLE = "Available";
    /**
     * assigned to a user or a device
     */
    public static final String STATUS_ASSOCIATED = "Associated";

    // Composite key of license id and token hash; fromJson fills both parts, and the queries reach
    // the hash as id.sTokenHash.
    @EmbeddedId
    private VppLicensePK id;

    // Both adamId and status are required: nullable=false in the schema and @NotNull for bean
    // validation.
    @Column(name = "adamid", nullable = false)
    @NotNull
    private String adamId;

    @Column(name = "status", nullable = false)
    @NotNull
    private String status;

    @Column(name = "pricingparam")
    private String pricingParam;

    @Column(name = "producttypename")
    private String productTypeName;

    // This field is a primitive, so a new instance starts as false unless it is set.
    @Column(name = "isirrevocable")
    private boolean irrevocable;

    @Column(name = "clientuseridstr")
    private String clientUserIdStr;

    @Column(name = "userid")
    private String userId;

    // The not-empty and orphan queries skip null or empty serial numbers, and toString leaves them
    // out when null.
    @Column(name = "serialnumber")
    private String serialNumber;


    // Always prints id, adamId, status, pricingParam, productTypeName and irrevocable, with a null
    // shown as "null". It appends userId, clientUserIdStr and serialNumber only when they are
    // non-null.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP License [");
        sb.append("id=" + id);
        sb.append(", adamId=" + adamId);
        sb.append(", status=" + status);
        sb.append(", pricingParam=" + pricingParam);
        sb.append(", productTypeName=" + productTypeName);
        sb.append(", isIrrevocable=" + irrevocable);

        if(userId != null) {
            sb.append(", userId=" + userId);
        }

        if(clientUserIdStr != null) {
            sb.append(", clientUserIdStr=" + clientUserIdStr);
        }

        if(serialNumber != null) {
            sb.append(", serialNumber=" + serialNumber);
        }

        sb.append("]");
        return sb.toString();
    }


    // Copies each JSON field into a new, unmanaged entity and builds the key from the JSON license
    // id plus the caller's token hash; the hash is not read from the JSON. The status string is
    // stored as given, with no check against the STATUS_ constants.
    public static VppLicense fromJson(LicenseJson json, String sTokenHash)
    {
        VppLicense newLicense = new VppLicense();
        newLicense.setAdamId(json.getAdamId());
        newLicense.setClientUserIdStr(json.getClientUserIdStr());
        newLicense.setIrrevocable(json.isIrrevocable());
        newLicense.setPricingParam(json.getPricingParam());
        newLicense.setProductTypeName(json.getProductTypeName());
        newLicense.setSerialNumber(json.getSerialNumber());
        newLicense.setStatus(json.getStatus());
        newLicense.setUserId(json.getUserId());

        VppLicensePK id = new VppLicensePK();
        id.setLicenseId(json.getLicenseId());
        id.setsTokenHash(sTokenHash);

        newLicense.setId(id);

        return newLicense;
    }


    public String getAdamId()
    {
        return adamId;
    }


    public void setAdamId(String adamId)
    {
        this.adamId = adamId;
    }


    public String getStatus()
    {
        return status;
    }


    public void setStatus(String status)
    {
        this.status = status;
    }


    public String getPricingParam()
    {
        return pricingParam;
    }


    public void setPricingParam(String pricingParam)
    {
        this.pricingParam = pricingParam;
    }


    public String getProductTypeName()
    {
        return productTypeName;
    }


    public void setProductTypeName(String productTypeName)
    {
        this.productTypeName = productTypeName;
    }


    public boolean isIrrevocable()
    {
        return irrevocable;
    }


    public void setIrrevocable(boolean isIrrevocable)
    {
        this.irrevocable = isIrrevocable;
    }


    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }


    public void setClientUserIdStr(String clientUserIdStr)
    {
        this.clientUserIdStr = clientUserIdStr;
    }


    public String getUserId()
    {
        return userId;
    }


    public void setUserId(String userId)
    {
        this.userId = userId;
    }


    public String getSerialNumber()
    {
        return serialNumber;
    }


    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }


    public VppLicensePK getId()
    {
        return id;
    }


    public void setId(VppLicensePK id)
    {
        this.id = id;
    }
}
