package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA Meta Class.
 *
 */
@StaticMetamodel(InstalledAppInfo.class)
public class InstalledAppInfo_ extends Base_ {
	/**
	 * The device id.
	 */
	public static volatile SingularAttribute<InstalledAppInfo, Long> deviceId;

	/**
	 * The installed app info json string from the iOS device.
	 */
	public static volatile SingularAttribute<InstalledAppInfo, String> appInfoJson;

}
