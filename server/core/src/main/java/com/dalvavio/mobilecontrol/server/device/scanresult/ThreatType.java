package com.dalvavio.mobilecontrol.server.device.scanresult;

/**
 * The <code>ThreatType</code> enum is a helper class for 
 * {@link ScanDetail} in order to provide a simple
 * switch between the different types of threats.
 * 
 *
 */
public enum ThreatType
{
	/**
	 * The constants are lower-case, so valueOf needs exact case, e.g. "lowrep".
	 */
	threat, 
	suspicious,
	pua,
	lowrep,
	unknown;
}
