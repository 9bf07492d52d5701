/*
 * Android subclass of SmSecWebfiltering with no members of its own.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.android;

import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecWebfiltering;

public class SmSecWebfilteringAndroid extends SmSecWebfiltering {
}
