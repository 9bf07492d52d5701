package com.dalvavio.mobilecontrol.server.clientapi.results;

import java.lang.reflect.Method;

/**
 * Pairs a handler method found by reflection with the command name from its annotation;
 * ResultsBean stores one per command id and reads only the method.
 */
public class ResultsHandlerMethodContainer {
    private String commandName;
    private Method method;

    public ResultsHandlerMethodContainer(String commandName, Method method) {
        this.commandName = commandName;
        this.method = method;
    }

    /**
     * @return the commandName
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @return the method
     */
    public Method getMethod() {
        return method;
    }

}
