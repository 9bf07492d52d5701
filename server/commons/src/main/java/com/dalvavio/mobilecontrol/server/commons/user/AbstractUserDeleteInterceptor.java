package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Optional;

import javax.interceptor.InvocationContext;

/**
 * Base of the interceptors that clean up outside services before a user is deleted.
 */
public abstract class AbstractUserDeleteInterceptor {

    /**
     * Does the clean-up for the user argument of the intercepted call and then proceeds.
     */
    public abstract Object wrapDelete(InvocationContext ic) throws Exception;

    /**
     * @return the first argument of the intercepted call that is a user, if any
     */
    protected Optional<User> extractUserParameter(final InvocationContext ic) {
        return Arrays.stream(ic.getParameters()).filter(User.class::isInstance).map(User.class::cast).findFirst();
    }

    /**
     * Defaults to "system". Otherwise it takes the first argument annotated with ModifierParamater(value true) that
     * is non-null, as its toString().
     */
    protected String getModifier(final InvocationContext ic) {
        final Method method = ic.getMethod();
        final Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            final ModifierParamater annotation = parameters[i].getAnnotation(ModifierParamater.class);
            final Object instance = ic.getParameters()[i];
            if (annotation != null && annotation.value() && instance != null) {
                return instance.toString();
            }
        }
        return "system";
    }
}
