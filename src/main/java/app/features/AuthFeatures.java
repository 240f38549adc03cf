/*
 * Holds two shared Feature constants, both at version 1, that name a user-verifying platform
 * authenticator availability check.
 */
package app.features;

import com.google.android.gms.common.Feature;

public abstract class AuthFeatures {

    /**
     * Credential-scoped variant of the check.
     */
    public static final Feature credentialAuthenticatorFeature = new Feature("is_user_verifying_platform_authenticator_available_for_credential", 1L);

    public static final Feature authenticatorFeature = new Feature("is_user_verifying_platform_authenticator_available", 1L);

}
