package com.dalvavio.mobilecontrol.server.adminui.settings.teamviewer;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

import javax.enterprise.context.SessionScoped;

/**
 * Keeps the OAuth "state" value of the TeamViewer authorization that the admin of this session
 * started, so that the redirect back can be matched against it.
 */
@SessionScoped
@BasicTeamViewerSessionBean
public class TeamViewerSessionBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final SecureRandom RANDOM = new SecureRandom();

  private String state;

  /**
   * Creates a new random state, replacing the previous one of this session.
   */
  public String createNewState() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    state = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    return state;
  }
}
