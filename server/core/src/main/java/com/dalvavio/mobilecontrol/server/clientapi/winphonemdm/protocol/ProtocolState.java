package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

public enum ProtocolState {
	STATE_START,
	STATE_INIT,
	STATE_CREDENTIALS_SENT,
	STATE_RESENDING_CREDENTIALS,
	STATE_MANAGEMENT
}
