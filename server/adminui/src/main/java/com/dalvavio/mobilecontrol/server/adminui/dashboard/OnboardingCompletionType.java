package com.dalvavio.mobilecontrol.server.adminui.dashboard;

/**
 * The onboarding steps whose completion the admin UI reports.
 */
public enum OnboardingCompletionType {
    APNS
}
