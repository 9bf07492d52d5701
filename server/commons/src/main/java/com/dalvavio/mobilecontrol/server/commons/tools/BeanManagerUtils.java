package com.dalvavio.mobilecontrol.server.commons.tools;

import javax.enterprise.inject.spi.CDI;

/**
 * Looks up CDI beans from code that is not injected itself, e.g. to call a bean through its proxy (and so through
 * its interceptors and transaction attributes) from inside the bean.
 */
public final class BeanManagerUtils {

    private BeanManagerUtils() {
    }

    public static <T> T lookUpBean(final Class<T> beanClass) {
        return CDI.current().select(beanClass).get();
    }
}
