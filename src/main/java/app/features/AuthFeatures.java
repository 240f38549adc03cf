package app.features;

import feature.ApiFeature;

public abstract class AuthFeatures {

    /**
     * Differs from authenticatorFeature only by the _for_credential suffix.
     */
    public static final ApiFeature credentialAuthenticatorFeature = new ApiFeature("is_user_verifying_platform_authenticator_available_for_credential", 1L);

    public static final ApiFeature authenticatorFeature = new ApiFeature("is_user_verifying_platform_authenticator_available", 1L);

}
