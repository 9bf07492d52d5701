package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.android;

import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecWebfiltering;

/**
 * Adds nothing to SmSecWebfiltering and exists only as a separate Android type.
 */
public class SmSecWebfilteringAndroid extends SmSecWebfiltering {
}
