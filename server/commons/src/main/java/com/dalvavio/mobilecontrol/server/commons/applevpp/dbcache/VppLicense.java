/*
 * Maps one cached Apple VPP license row in the vpplicensecache table, keyed by an embedded
 * composite of token hash and license id. The fromJson factory turns a LicenseJson into an entity
 * for a caller-supplied token hash, and VppLicenseDAO persists it. The named queries, referenced
 * through the NQ_ constants, mostly restrict rows to one sTokenHash and then filter by adamId,
 * serialNumber or clientUserIdStr. The queries compare status against the literal strings held in
 * STATUS_AVAILABLE and STATUS_ASSOCIATED.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Each index leads with the columns that queries filter on: token hash plus adamId and serial
 * number for device licenses, token hash plus client user id and adamId for user licenses, and
 * serial number plus status for the orphan query that has no token-hash filter.
 */
@Entity
@Table(
        name = "vpplicensecache",
        indexes = {
                @Index(name = "idx_stokenhash_adamid_serialnumber",
                        columnList = "stokenhash,adamid,serialnumber"),
                @Index(name = "idx_stokenhash_clientuseridstr_adamid",
                        columnList = "stokenhash,clientuseridstr,adamid"),
                @Index(name = "idx_serialnumber_status",
                        columnList = "serialnumber,status")
        }
)
@NamedQueries({
        // Most queries include this.id.sTokenHash=:sTokenHash, so results stay within one token.
        // The orphan-device select and the delete of unused licenses have no such filter and span
        // all token hashes. The NOT_EMPTY variant drops both null and '' serial numbers, because
        // an empty string is stored as well as null. The orphan query keeps Associated licenses
        // whose serial number matches no DeviceProperty with key SerialNumber. The two exists
        // queries return a boolean computed from count(this) > 0, so they return false rather than
        // an empty result.
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.adamId=:adamId"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.adamId=:adamId and " +
                        "this.serialNumber is not null and this.serialNumber <> ''"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.clientUserIdStr=:clientUserIdStr"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.adamId=:adamId and " +
                        "this.serialNumber=:serialNumber"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.adamId=:adamId and this.clientUserIdStr=:clientUserIdStr"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_DEVICE_ASSIGNED_WITHOUT_DEVICE, query = "select this from VppLicense this "
                + "where this.status='Associated' and this.serialNumber <> '' "
                + "and not exists (select prop.id.propertyKey from DeviceProperty prop where prop.id.propertyKey='SerialNumber' and prop.value=this.serialNumber)"),
        @NamedQuery(name = VppLicense.NQ_DELETE_ALL_UNUSED_LICENSES, query = "delete from VppLicense this "
                + "where this.status='Available'"),
        @NamedQuery(name = VppLicense.NQ_EXISTS_LICENSE_FOR_ADAMID_AND_DEVICE, query = "select case when (count(this) > 0) then true else false end from VppLicense this where this.id.sTokenHash=:sTokenHash and this.adamId=:adamId and this.serialNumber=:serialNumber"),
        @NamedQuery(name = VppLicense.NQ_EXISTS_LICENSE_FOR_ADAMID_AND_USER, query = "select case when (count(this) > 0) then true else false end from VppLicense this where this.id.sTokenHash=:sTokenHash and this.adamId=:adamId and this.clientUserIdStr=:clientUserIdStr"),
        @NamedQuery(name = VppLicense.NQ_DELETE_BY_STOKEN_HASH,
                query = "DELETE FROM VppLicense vl WHERE vl.id.sTokenHash=:sTokenHash"),
        @NamedQuery(name = VppLicense.NQ_DELETE_ALL_IN_LICENSE_PK,
                query = "DELETE FROM VppLicense vl WHERE vl.id IN (:param1)"),
        @NamedQuery(name = VppLicense.NQ_SELECT_ALL_BY_SERIALNUMBER,
                query = "select this from VppLicense this " +
                        "where this.id.sTokenHash=:sTokenHash and " +
                        "this.serialNumber=:serialNumber")
})
public class VppLicense extends Base implements HasId {
    private static final long serialVersionUID = -2584831199497216028L;

    // Each constant is the name under which its @NamedQuery above is registered, so a constant and
    // its annotation must change together.
    public static final String NQ_SELECT_ALL_BY_ADAMID =
            "License.selectAllByAdamid";
    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY =
            "License.selectAllByAdamidAndSerialNumberNotEmpty";


    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER =
            "License.selectAllByAdamidAndSerialNumber";
    public static final String NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR =
            "License.selectAllByAdamidAndClientUserIdStr";
    public static final String NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR =
            "License.selectAllbyClientUserIdStr";
    public static final String NQ_SELECT_ALL_DEVICE_ASSIGNED_WITHOUT_DEVICE =
            "Device.selectAllDeviceAssignedWithoutDevice";
    public static final String NQ_DELETE_ALL_UNUSED_LICENSES =
            "Device.deleteAllUnusedLicenses";
    public static final String NQ_EXISTS_LICENSE_FOR_ADAMID_AND_DEVICE =
            "Device.existsLicenseForAdamidAndDevice";
    public static final String NQ_EXISTS_LICENSE_FOR_ADAMID_AND_USER =
            "Device.existsLicenseForAdamidAndUser";

    public static final String NQ_DELETE_BY_STOKEN_HASH =
            "VppLicense.delete_by_stoken_hash";

    public static final String NQ_DELETE_ALL_IN_LICENSE_PK =
            "VppLicense.delete_all_in_license_pk";

    public static final String NQ_SELECT_ALL_BY_SERIALNUMBER =
            "VppLicense.selectAlLBySerialnumber";

    // The named queries hard-code 'Available' and 'Associated' as literals, so changing either
    // value here also requires changing the query text.
    public static final String STATUS_AVAILABLE = "Available";
    public static final String STATUS_ASSOCIATED = "Associated";


    // Composite key of token hash and license id; the same license id under two token hashes
    // yields two separate rows.
    @EmbeddedId
    private VppLicensePK id;

    @Column(name = "adamid", nullable = false)
    @NotNull
    private String adamId;

    // Holds the status string copied from the JSON; only 'Associated' and 'Available' have meaning
    // in the queries.
    @Column(name = "status",  nullable = false)
    @NotNull
    private String status;

    @Column(name = "pricingparam")
    private String pricingParam;

    @Column(name = "producttypename")
    private String productTypeName;

    @Column(name = "isirrevocable")
    private boolean irrevocable;

    // User-assigned licenses are matched on this value by the per-user lookups and deletes.
    @Column(name = "clientuseridstr")
    private String clientUserIdStr;

    @Column(name = "userid")
    private String userId;

    // Either null or '' can mean no device; the orphan query's <> '' filter excludes empty serial
    // numbers, but not null ones.
    @Column(name = "serialnumber")
    private String serialNumber;



    // Skips userId, clientUserIdStr and serialNumber when they are null, but prints empty strings.
    // A device license, for example, lists its serial number without a userId entry.
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "Apple VPP License [" );
        sb.append( "id=" + id );
        sb.append( ", adamId=" + adamId );
        sb.append( ", status=" + status );
        sb.append( ", pricingParam=" + pricingParam );
        sb.append( ", productTypeName=" + productTypeName );
        sb.append( ", isIrrevocable=" + irrevocable );
        if (userId != null) {
            sb.append( ", userId=" + userId );
        }
        if (clientUserIdStr != null) {
            sb.append( ", clientUserIdStr=" + clientUserIdStr );
        }
        if (serialNumber != null) {
            sb.append( ", serialNumber=" + serialNumber );
        }
        sb.append( "]" );
        return sb.toString();
    }


    // Copies every license field from the JSON and builds the key from the JSON license id plus
    // the given sTokenHash, which the JSON does not carry. It leaves the insertion metadata unset;
    // VppLicenseDAO.merge fills it in before persisting.
    public static VppLicense fromJson(LicenseJson json, String sTokenHash) {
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

    public String getAdamId() {
        return adamId;
    }

    public void setAdamId(String adamId) {
        this.adamId = adamId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPricingParam() {
        return pricingParam;
    }

    public void setPricingParam(String pricingParam) {
        this.pricingParam = pricingParam;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public boolean isIrrevocable() {
        return irrevocable;
    }

    public void setIrrevocable(boolean isIrrevocable) {
        this.irrevocable = isIrrevocable;
    }

    public String getClientUserIdStr() {
        return clientUserIdStr;
    }

    public void setClientUserIdStr(String clientUserIdStr) {
        this.clientUserIdStr = clientUserIdStr;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    // Exposes the composite key as the id required by HasId.
    @Override
    public VppLicensePK getId()
    {
        return id;
    }

    public void setId(VppLicensePK id)
    {
        this.id = id;
    }
}
