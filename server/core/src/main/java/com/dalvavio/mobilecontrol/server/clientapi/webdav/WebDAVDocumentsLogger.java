package com.dalvavio.mobilecontrol.server.clientapi.webdav;

/**
 * Marker class whose name is used as the category of the logger for WebDAV document downloads.
 */
public class WebDAVDocumentsLogger
{
}
