/*
 * The activity implements this, and each page casts it from onAttach and calls it from its own
 * buttons.
 */
package com.branorix.team.touch.authorization.screens;

/**
 * What the sign-up pages ask of their activity.
 */
public interface AuthorizationFormListener {

    void onInvitedButtonClicked();

    void onUninvitedButtonClicked();

    void onContinueButtonClicked();

    void onRegisterButtonClicked(String email, String deviceName);

    void onOpenEmailBoxInvitedButtonClicked();

    void onOpenEmailBoxUninvitedButtonClicked();

    void resendEmail();

    void onAcquiredButtonClicked(String deviceName);
}
