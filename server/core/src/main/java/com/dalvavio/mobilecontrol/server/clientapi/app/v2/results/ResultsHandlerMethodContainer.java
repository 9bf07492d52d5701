/*
 * Pairs a command name with a reflected Method. Both are set only in the constructor and have no
 * setters.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.results;

import java.lang.reflect.Method;

public class ResultsHandlerMethodContainer {
    private String commandName;
    private Method method;

    /**
     * Neither argument is checked for null.
     */
    public ResultsHandlerMethodContainer(String commandName, Method method) {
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
