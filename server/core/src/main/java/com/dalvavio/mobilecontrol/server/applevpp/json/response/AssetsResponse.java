/*
 * Holds the asset list parsed from a response, along with the status and error number inherited
 * from Response. Unknown JSON properties are skipped.
 */
package com.dalvavio.mobilecontrol.server.applevpp.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetsResponse extends Response {

    private List<AssetJson> assets;

    public void setAssets(List<AssetJson> assets) {
        this.assets = assets;
    }

    public List<AssetJson> getAssets() {
        return assets;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Apple VPP AssetsResponse [");
        // A null asset list is counted as 0, so logging a response that has no assets does not
        // throw, and only the count is printed.
        sb.append("#assets=" + (getAssets() != null ? getAssets().size() : 0));
        sb.append(", status=" + getStatus());
        sb.append(", errorNumber=" + getErrorNumber());
        sb.append("]");
        return sb.toString();
    }
}
