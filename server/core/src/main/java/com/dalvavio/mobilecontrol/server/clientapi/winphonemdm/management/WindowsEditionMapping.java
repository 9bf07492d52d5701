/*
 * Translates a numeric Windows edition code, passed in as its decimal text, into a readable
 * edition name. A static initializer fills one private lookup table once, when the class is first
 * used, and getFriendlyName only reads from it, so callers need no setup and no order of calls.
 * Each key is built with String.valueOf on a hex int literal, which turns it into a decimal
 * string: 0x0000000C is stored as "12". Inputs that the table doesn't hold come back as a labelled
 * fallback string instead of null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import java.util.HashMap;
import java.util.Map;

public class WindowsEditionMapping {
	/**
	 * Keyed by decimal strings, not hex text, so "12" finds an entry but "0x0C" or "C" does not.
	 * The map is written only inside the static block below and read only by getFriendlyName, so
	 * concurrent reads need no locking once class initialization has finished.
	 */
	private static final Map<String,String> mapping = new HashMap<String,String>();
	
	static {
		// Entries are grouped loosely by product family, not in code order. Insertion order has no
		// effect because lookups go through a HashMap, but if a key were put twice, the later put
		// would replace the earlier name.
		mapping.put(String.valueOf(0x00000006), "Business");
		mapping.put(String.valueOf(0x00000010), "Business N");
		mapping.put(String.valueOf(0x00000012), "HPC Edition");
		mapping.put(String.valueOf(0x00000040), "Server Hyper Core V");
		
		// Windows 10
		
		mapping.put(String.valueOf(0x00000065), "Windows 10 Home");
		mapping.put(String.valueOf(0x00000063), "Windows 10 Home China");
		mapping.put(String.valueOf(0x00000062), "Windows 10 Home N");
		mapping.put(String.valueOf(0x00000064), "Windows 10 Home Single Language");
		
		mapping.put(String.valueOf(0x00000050), "Server Datacenter (evaluation installation)");
		mapping.put(String.valueOf(0x00000008), "Server Datacenter (full installation)");
		mapping.put(String.valueOf(0x0000000C), "Server Datacenter (core installation)");
		mapping.put(String.valueOf(0x00000027), "Server Datacenter without Hyper-V (core installation)");
		mapping.put(String.valueOf(0x00000025), "Server Datacenter without Hyper-V (full installation)");
		
		// Windows 10
		
		mapping.put(String.valueOf(0x00000079), "Windows 10 Education");
		mapping.put(String.valueOf(0x0000007A), "Windows 10 Education N");
		
		mapping.put(String.valueOf(0x00000004), "Windows 10 Enterprise");
		mapping.put(String.valueOf(0x00000046), "Windows 10 Enterprise E");
		mapping.put(String.valueOf(0x00000048), "Windows 10 Enterprise Evaluation");
		mapping.put(String.valueOf(0x0000001B), "Windows 10 Enterprise N");
		mapping.put(String.valueOf(0x00000054), "Windows 10 Enterprise N Evaluation");
		
		// Windows 10 LTSB
		
		mapping.put(String.valueOf(0x0000007D), "Windows 10 Enterprise 2015 LTSB");
		mapping.put(String.valueOf(0x00000081), "Windows 10 Enterprise 2015 LTSB Evaluation");
		mapping.put(String.valueOf(0x0000007E), "Windows 10 Enterprise 2015 LTSB N");
		mapping.put(String.valueOf(0x00000082), "Windows 10 Enterprise 2015 LTSB N Evaluation");
		
		mapping.put(String.valueOf(0x0000000A), "Server Enterprise (full installation)");
		mapping.put(String.valueOf(0x0000000E), "Server Enterprise (core installation)");
		mapping.put(String.valueOf(0x00000029), "Server Enterprise without Hyper-V (core installation)");
		mapping.put(String.valueOf(0x0000000F), "Server Enterprise for Itanium-based Systems");
		mapping.put(String.valueOf(0x00000026), "Server Enterprise without Hyper-V (full installation)");
		mapping.put(String.valueOf(0x0000003C), "Windows Essential Server Solution Additional");
		mapping.put(String.valueOf(0x0000003E), "Windows Essential Server Solution Additional SVC");
		mapping.put(String.valueOf(0x0000003B), "Windows Essential Server Solution Management");
		mapping.put(String.valueOf(0x0000003D), "Windows Essential Server Solution Management SVC");
		mapping.put(String.valueOf(0x00000002), "Home Basic");
		// Several codes share this "Not supported" label (also 0x44, 0x45, 0x42 and 0x47), so a
		// returned name cannot be turned back into a single code.
		mapping.put(String.valueOf(0x00000043), "Not supported");
		mapping.put(String.valueOf(0x00000005), "Home Basic N");
		mapping.put(String.valueOf(0x00000003), "Home Premium");
		mapping.put(String.valueOf(0x00000044), "Not supported");
		mapping.put(String.valueOf(0x0000001A), "Home Premium N");
		mapping.put(String.valueOf(0x00000022), "Windows Home Server 2011");
		mapping.put(String.valueOf(0x00000013), "Windows Storage Server 2008 R2 Essentials");
		mapping.put(String.valueOf(0x0000002A), "Microsoft Hyper-V Server");
		
		// Windows 10 IoT
		
		mapping.put(String.valueOf(0x0000007B), "Windows 10 IoT Core");
		mapping.put(String.valueOf(0x00000083), "Windows 10 IoT Core Commercial");
		
		mapping.put(String.valueOf(0x0000001E), "Windows Essential Business Server Management Server");
		mapping.put(String.valueOf(0x00000020), "Windows Essential Business Server Messaging Server");
		mapping.put(String.valueOf(0x0000001F), "Windows Essential Business Server Security Server");
		
		// Windows 10 Mobile
		
		mapping.put(String.valueOf(0x00000068), "Windows 10 Mobile");
		mapping.put(String.valueOf(0x00000085), "Windows 10 Mobile Enterprise");
		
		mapping.put(String.valueOf(0x0000004D), "Windows MultiPoint Server Premium (full installation)");
		mapping.put(String.valueOf(0x0000004C), "Windows MultiPoint Server Standard (full installation)");
		
		// Windows 10 Pro
		
		mapping.put(String.valueOf(0x00000030), "Windows 10 Pro");
		mapping.put(String.valueOf(0x00000045), "Not supported");
		mapping.put(String.valueOf(0x00000031), "Windows 10 Pro N");
		mapping.put(String.valueOf(0x00000067), "Professional with Media Center");
		
		mapping.put(String.valueOf(0x00000032), "Windows Small Business Server 2011 Essentials");
		mapping.put(String.valueOf(0x00000036), "Server For SB Solutions EM");
		mapping.put(String.valueOf(0x00000033), "Server For SB Solutions");
		// This label is also stored under 0x36, so both "54" and "55" return the same name.
		mapping.put(String.valueOf(0x00000037), "Server For SB Solutions EM");
		mapping.put(String.valueOf(0x00000018), "Windows Server 2008 for Windows Essential Server Solutions");
		mapping.put(String.valueOf(0x00000023), "Windows Server 2008 without Hyper-V for Windows Essential Server Solutions");
		mapping.put(String.valueOf(0x00000021), "Server Foundation");
		mapping.put(String.valueOf(0x00000009), "Windows Small Business Server");
		mapping.put(String.valueOf(0x00000019), "Small Business Server Premium");
		mapping.put(String.valueOf(0x0000003F), "Small Business Server Premium (core installation)");
		mapping.put(String.valueOf(0x00000038), "Windows MultiPoint Server");
		mapping.put(String.valueOf(0x0000004F), "Server Standard (evaluation installation)");
		mapping.put(String.valueOf(0x00000007), "Server Standard");
		mapping.put(String.valueOf(0x0000000D), "Server Standard (core installation)");
		mapping.put(String.valueOf(0x00000028), "Server Standard without Hyper-V (core installation)");
		mapping.put(String.valueOf(0x00000024), "Server Standard without Hyper-V");
		mapping.put(String.valueOf(0x00000034), "Server Solutions Premium");
		mapping.put(String.valueOf(0x00000035), "Server Solutions Premium (core installation)");
		mapping.put(String.valueOf(0x0000000B), "Starter");
		mapping.put(String.valueOf(0x00000042), "Not supported");
		mapping.put(String.valueOf(0x0000002F), "Starter N");
		mapping.put(String.valueOf(0x00000017), "Storage Server Enterprise");
		mapping.put(String.valueOf(0x0000002E), "Storage Server Enterprise (core installation)");
		mapping.put(String.valueOf(0x00000014), "Storage Server Express");
		mapping.put(String.valueOf(0x0000002B), "Storage Server Express (core installation)");
		mapping.put(String.valueOf(0x00000060), "Storage Server Standard (evaluation installation)");
		mapping.put(String.valueOf(0x00000015), "Storage Server Standard");
		mapping.put(String.valueOf(0x0000002C), "Storage Server Standard (core installation)");
		mapping.put(String.valueOf(0x0000005F), "Storage Server Workgroup (evaluation installation)");
		mapping.put(String.valueOf(0x00000016), "Storage Server Workgroup");
		mapping.put(String.valueOf(0x0000002D), "Storage Server Workgroup (core installation)");
		mapping.put(String.valueOf(0x00000001), "Ultimate");
		mapping.put(String.valueOf(0x00000047), "Not supported");
		mapping.put(String.valueOf(0x0000001C), "Ultimate N");
		// Key "0" is a real entry, so an input of "0" returns this text, not the "Unknown (0)"
		// fallback that getFriendlyName builds for absent keys.
		mapping.put(String.valueOf(0x00000000), "An unknown product");
		mapping.put(String.valueOf(0x00000011), "Web Server (full installation)");
		mapping.put(String.valueOf(0x0000001D), "Web Server (core installation)");
	}

	/**
	 * Gets the edition name in three steps. Null stays null, an empty string stays empty, and any
	 * other string is matched exactly against the table keys, with no trimming or case change. So
	 * " 12" misses, while "12" returns "Server Datacenter (core installation)".
	 */
	public static String getFriendlyName(String value) {
		if (value == null) {
			return null;
		}
		
		// Empty input is returned as it is rather than sent to the lookup, so it never becomes
		// "Unknown ()".
		if (value.isEmpty()) {
			return "";
		}
		
		// A null from get here means the key is absent, since no entry in the table is stored with
		// a null name.
		String ret = mapping.get(value);
		if (ret != null) {
			return ret;
		}
		
		// Unmatched codes keep the caller's text inside the label, so the raw value stays visible:
		// "999" yields "Unknown (999)".
		return "Unknown (" + value + ")";
	}
}
