/*
 * Three actions, allow, warn and block, which Jackson maps by their exact lowercase names.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer;

public enum ConfigurationAction {
    allow,
    warn,
    block
}
