/*
 * Builds a license assignment request for one app. The constructor puts the given identifiers into
 * at most one associate list and at most one disassociate list, chosen by the AssociationType and
 * DisassociationType, and leaves every other list null. The getters return these lists as they
 * are, so callers must expect null, and toString prints all five lists.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManageLicensesRequest extends Request {

    private String adamIdStr;

    private String pricingParam;

    /**
     * Association targets: the constructor fills at most one of these two lists.
     */
    private List<String> associateClientUserIdStrs;
    private List<String> associateSerialNumbers;

    /**
     * Disassociation targets: the constructor fills at most one of these three lists.
     */
    private List<String> disassociateLicenseIdStrs;
    private List<String> disassociateSerialNumbers;
    private List<String> disassociateClientUserIdStrs;

    public ManageLicensesRequest() {
    }

    public ManageLicensesRequest(String sToken, String adamIdStr, String pricingParam, AssociationType at, DisassociationType dt, List<String> associateList, List<String> disassociateList) {
        // This request never carries a batch or since-modified token.
        super(sToken,null, null);
        this.adamIdStr = adamIdStr;
        this.pricingParam = pricingParam;
        // A null at throws NullPointerException in the switch, and the list it selects must be
        // non-null because addAll rejects null. Example: at = SERIAL_NUMBER with ["A1", "B2"]
        // creates associateSerialNumbers holding both strings and leaves associateClientUserIdStrs
        // null.
        switch(at) {
            case CLIENT_USER_ID_STR:
                // A new ArrayList receives the elements, so later changes to the caller's
                // associateList do not reach this request.
                associateClientUserIdStrs = new ArrayList<>();
                associateClientUserIdStrs.addAll(associateList);
                break;
            case SERIAL_NUMBER:
                associateSerialNumbers = new ArrayList<>();
                associateSerialNumbers.addAll(associateList);
                break;
            // Any other association type creates no list, so the request carries no association.
            default:
                break;
        }
        // The same rule holds for dt: it must be non-null, and only the list it selects is
        // created. For example, LICENSE_ID copies disassociateList into disassociateLicenseIdStrs.
        switch(dt) {
            case CLIENT_USER_ID_STR:
                disassociateClientUserIdStrs = new ArrayList<>();
                disassociateClientUserIdStrs.addAll(disassociateList);
                break;
            case LICENSE_ID:
                disassociateLicenseIdStrs = new ArrayList<>();
                disassociateLicenseIdStrs.addAll(disassociateList);
                break;
            case SERIAL_NUMBER:
                disassociateSerialNumbers = new ArrayList<>();
                disassociateSerialNumbers.addAll(disassociateList);
                break;
            default:
                break;
        }

    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP ManageLicensesRequest [");
        sb.append(", adamIdStr=" + adamIdStr);
        sb.append(", pricingParam=" + pricingParam);
        sb.append(", associateClientUserIdStrs=" + associateClientUserIdStrs);
        sb.append(", associateSerialNumbers=" + associateSerialNumbers);
        sb.append(", disassociateLicenseIdStrs=" + disassociateLicenseIdStrs);
        sb.append(", disassociateSerialNumbers=" + disassociateSerialNumbers);
        sb.append(", disassociateClientUserIdStrs=" + disassociateClientUserIdStrs);
        sb.append("]");
        return sb.toString();
    }

    public String getAdamIdStr() {
        return adamIdStr;
    }

    public String getPricingParam() {
        return pricingParam;
    }

    public List<String> getAssociateClientUserIdStrs() {
        return associateClientUserIdStrs;
    }

    public List<String> getAssociateSerialNumbers() {
        return associateSerialNumbers;
    }

    public List<String> getDisassociateLicenseIdStrs() {
        return disassociateLicenseIdStrs;
    }

    public List<String> getDisassociateSerialNumbers() {
        return disassociateSerialNumbers;
    }

    public List<String> getDisassociateClientUserIdStrs() {
        return disassociateClientUserIdStrs;
    }
}
