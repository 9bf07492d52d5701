package com.dalvavio.mobilecontrol.server.ldap;

/**
 * The kind of directory server an LDAP connection talks to (it decides attribute names and group lookups).
 */
public enum LdapServerType {
  Unknown, ActiveDirectory, Domino, eDirectory, RedHatDirectory, Zimbra
}
