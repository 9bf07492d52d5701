package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav;

/**
 * Logger whose sole purpose is to contain log messages regarding the downloading of documents.
 */
public class WebDAVDocumentsLogger {
}
