/*
 * Kinds of transition; each factory in TransitionUtils stores one of these on the new Transition.
 */
package com.dalvavio.mobilecontrol.server.transition;

public enum TransitionType {
  decommission, enroll, install_app, install_profile, legacy, lock, send_msg, sync, taskbundle, uninstall_app, uninstall_profile, unlock, wipe, locate, 
  reset_app_protection_password, 
  
  /**
   * Used to request an AirPlay destination from the device.
   */
  airplay,
  /**
   * These container values are set by the createContainer factory methods.
   */
  container_lock, 
  container_unlock, 
  container_reset_password, 
  container_remove_all_settings, 
  reconfigure_smc_app,
  activation_lock_bypass,
  install_and_activate_dalvavio_apps,
  trigger_smsec_scan_now,
  decommission_smsec
}
