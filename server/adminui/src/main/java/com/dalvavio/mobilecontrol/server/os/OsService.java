package com.dalvavio.mobilecontrol.server.os;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Operating system versions for the admin pages, read through OsList and OsGateway.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class OsService implements Serializable {

    private static final long serialVersionUID = 3716409925370512813L;

    @Inject
    private OsList osList;

    @Inject
    private OsGateway osGateway;

    /** The versions of one platform, sorted by version. */
    public List<Os> list(final OsPlatform platform) {
        return osList.list(platform);
    }

    /** The versions of all platforms, platform by platform. */
    public List<Os> list() {
        final List<Os> all = new ArrayList<>();
        for (final OsPlatform platform : OsPlatform.values()) {
            all.addAll(osList.list(platform));
        }
        return all;
    }

    /** The "---" entry that stands for every version of the platform. */
    public Os getDefaultOs(final OsPlatform platform) {
        return osGateway.getDefault(platform);
    }
}
