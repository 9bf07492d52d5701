package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results;

import java.lang.reflect.Method;

/**
 * Simple container holding the command name a result refers to, and the method
 * that handles the results for this command. This class is used by
 * {@link ResultsBean} to map command ids to single pairs of command name and
 * handler method.
 */
public class ResultsHandlerMethodContainer {

    private String commandName;
    /**
     * May be null. Callers then treat the result as transition-based and use the general
     * transition handler.
     */
    private Method method;

    /**
     * Init simple container with names and handler method of the command.
     *
     * @param commandName
     *            name of the command
     * @param method
     *            that can handle the command results
     */
    public ResultsHandlerMethodContainer(String commandName, Method method) {
        super();
        this.commandName = commandName;
        this.method = method;
    }

    public String getCommandName() {
        return commandName;
    }

    public Method getMethod() {
        return method;
    }
}
