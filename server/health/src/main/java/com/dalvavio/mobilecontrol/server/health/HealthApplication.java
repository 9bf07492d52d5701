/*
 * Registers the health service's JAX-RS resources under the root path, and the runtime reads them
 * through getClasses.
 */
package com.dalvavio.mobilecontrol.server.health;

import com.dalvavio.mobilecontrol.server.health.alivecheck.HealthInterface;
import com.dalvavio.mobilecontrol.server.health.errorcheck.ErrorInterface;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class HealthApplication extends Application {
    private Set<Class<?>> classes;

    /**
     * Builds the set once per application instance; getClasses hands back this same set, not a
     * copy.
     */
    public HealthApplication() {
        classes = new HashSet<>();
        classes.add(HealthInterface.class);
        classes.add(ErrorInterface.class);
    }

    public Set<Class<?>> getClasses() {
        return classes;
    }
}
