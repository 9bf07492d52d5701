package com.dalvavio.mobilecontrol.server.adminui.dashboard;

/**
 * CDI event fired when an onboarding step is completed.
 */
public class OnboardingCompletionEvent {

    private final OnboardingCompletionType type;

    public OnboardingCompletionEvent(OnboardingCompletionType type) {
        this.type = type;
    }

    public OnboardingCompletionType getType() {
        return type;
    }
}
