/*
 * Holds the tag names and two namespace strings that the protocol element classes share.
 * Annotations such as Item's @Element names, the DOM builders and the kXML writers all use these
 * constants, so each tag is spelled the same everywhere. Because they sit in an interface, the
 * constants are implicitly public static final, and the element classes refer to them by qualified
 * name.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

/**
 * Provides constants with the names of the protocol elements.
 */
public interface ElementName {
	//general
	String NAMESPACE_SYNCML = "SYNCML:SYNCML1.2";
	/**
	 * XML tag names are case-sensitive, so each value must match the protocol spelling exactly. A
	 * change here alters both the parsing annotations that use the constant and every writer.
	 */
	String SYNCML = "SyncML";
	String SYNCHDR = "SyncHdr";
	String SYNCBODY = "SyncBody";
	String CMD = "Cmd";
	String CHAL = "Chal";
	String CMDID = "CmdID";
	String CMDREF = "CmdRef";
	String CRED = "Cred";
	String FINAL = "Final";
	String LANG = "Lang";
	String LOCNAME = "LocName";
	String LOCURI = "LocURI";
	String MOREDATA = "MoreData";
	String MSGID = "MsgID";
	String MSGREF = "MsgRef";
	String NORESP = "NoResp";
	String NORESULTS = "NoResults";
	String NUMBEROFCHANGES = "NumberOfChanges";
	String RESPURI = "RespURI";
	String SESSIONID = "SessionID";
	String SFTDEL = "SftDel";
	String SOURCE = "Source";
	String SOURCEREF = "SourceRef";
	String TARGET = "Target";
	String TARGETREF = "TargetRef";
	String VERDTD = "VerDTD";
	String VERPROTO = "VerProto";
	
	//item elements
	String ITEM = "Item";
	String META = "Meta";
	String DATA = "Data";
	
	//commands
	String ADD = "Add";
	String ALERT = "Alert";
	String ATOMIC = "Atomic";
	String COPY = "Copy";
	String DELETE = "Delete";
	String EXEC = "Exec";
	String GET = "Get";
	String MAP = "Map";
	String MAPITEM = "MapItem";
	String PUT = "Put";
	String REPLACE = "Replace";
	String RESULTS = "Results";
	String SEARCH = "Search";
	String SEQUENCE = "Sequence";
	String STATUS = "Status";
	String SYNC = "Sync";
	
	//search elements
	String FILTER = "Filter";
	String FIELD = "Field";
	String RECORD = "Record";
	String FILTERTYPE = "FilterType";
	/**
	 * Exec writes Correlator as a direct child of its command element.
	 */
	String CORRELATOR = "Correlator";
	
	//move element
	String MOVE = "Move";
	String SOURCEPARENT = "SourceParent";
	String TARGETPARENT = "TargetParent";
	
	//META element - Type
	String FORMAT = "Format";
	String TYPE = "Type";
	
	//META element - NextNonce
	String MARK = "Mark";
	String SIZE = "Size";
	String ANCHOR = "Anchor";
	String LAST = "Last";
	String NEXT = "Next";
	String VERSION = "Version";
	String NEXTNONCE = "NextNonce";
	String MAXMSGSIZE = "MaxMsgSize";
	String MAXOBJSIZE = "MaxObjSize";
	String EMI = "EMI";
	String MEM = "Mem";
	String FREEID = "FreeID";
	String FREEMEM = "FreeMem";
	
	/**
	 * Mem writes SharedMem, FreeMem and FreeID in the metinf namespace rather than the SyncML one.
	 */
	String SHAREDMEM = "SharedMem";
	String FIELDLEVEL = "FieldLevel";
	
	/**
	 * This is the namespace Mem uses for itself and its children. Every other shown element writes
	 * under NAMESPACE_SYNCML.
	 */
	String NAMESPACE_SYNCML_METINF = "syncml:metinf";
}
