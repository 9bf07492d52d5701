/*
 * Android subclass of SmSecScanner with no members of its own.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.android;

import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecScanner;

public class SmSecScannerAndroid extends SmSecScanner {
}
