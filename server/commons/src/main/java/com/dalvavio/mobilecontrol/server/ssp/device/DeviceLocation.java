package com.dalvavio.mobilecontrol.server.ssp.device;

import java.io.Serializable;
import java.util.Date;

/**
 * Last known location of a device as shown in the self service portal: the map URL, when it was
 * reported and its accuracy.
 */
public class DeviceLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    private Date date;

    private String accuracy;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }
}
