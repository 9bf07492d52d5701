package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * The state of a configuration part on the device, as a code (0: applied; other codes name the failure).
 */
public class Result implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute(name = "code", required = false)
    private Integer code;

    public Result()
    {
    }

    public Result( final Integer code )
    {
        this.code = code;
    }

    public Integer getCode()
    {
        return code;
    }
}
