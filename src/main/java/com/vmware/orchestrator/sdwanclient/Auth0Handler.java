/*
 * Drives Auth0 sign-in and sign-out for the main activity and starts AnandaVpnService once a user
 * profile is known. login either reuses credentials from the SecureCredentialsManager or opens the
 * web login. Both paths end in handleSuccess, which stores credentials that carry a refresh token
 * and fetches user info with the access token. On a named profile it starts the service with the
 * ID token, its remaining lifetime, the refresh token and the user name. A failed credential read
 * or profile fetch restarts login with forceLogin true, while a failed web login finishes the
 * activity.
 */
package com.vmware.orchestrator.sdwanclient;

import android.content.Intent;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.request.Request;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class Auth0Handler {
  private Auth0 auth0;
  private AuthenticationAPIClient apiClient;
  private MainActivity activity;
  private SecureCredentialsManager manager;

  public static final Companion Companion = new Companion(null);

  public final void login(final boolean forceLogin) {

    // A minimum lifetime of 0 ms accepts any stored credentials the manager still considers valid;
    // forceLogin skips them and goes straight to the browser.
    if (!manager.hasValidCredentials(0L) || forceLogin) {
      // The auth0_url resource is passed as the API audience, not as the login domain.
      String audience = activity.getString(R.string.auth0_url);
      Intrinsics.checkNotNullExpressionValue(audience, "activity.getString(R.string.auth0_url)");

      Callback<Credentials, AuthenticationException> callback =
          new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onFailure(AuthenticationException error) {
              Intrinsics.checkNotNullParameter(error, "error");
              handleFailure(error);
            }

            @Override
            public void onSuccess(Credentials result) {
              Intrinsics.checkNotNullParameter(result, "result");
              handleSuccess(result);
            }
          };
      // The offline_access scope requests a refresh token, which handleSuccess needs before it
      // will persist the credentials.
      WebAuthProvider.login(auth0).withScheme("ananda").withAudience(audience)
          .withScope("openid offline_access email").start(activity, callback);
    } else {
      manager.getCredentials(
          new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onFailure(CredentialsManagerException error) {
              Intrinsics.checkNotNullParameter(error, "error");
              // Any credential error, unreadable keys or a failed renewal, forces an interactive
              // login.
              login(true);
            }

            @Override
            public void onSuccess(Credentials result) {
              Intrinsics.checkNotNullParameter(result, "result");
              handleSuccess(result);
            }
          });
    }
  }

  public final void handleSuccess(final Credentials credentials) {
    Intrinsics.checkNotNullParameter(credentials, "credentials");

    // Credentials without a refresh token are used for this session only, and whatever the manager
    // already holds is left unchanged.
    if (credentials.getRefreshToken() != null) {
      manager.saveCredentials(credentials);
    }

    Request<UserProfile, AuthenticationException> userProfile = apiClient.userInfo(credentials.getAccessToken());
    Callback callback = new Callback<UserProfile, AuthenticationException>() {
      @Override
      public void onSuccess(UserProfile result) {
        Intrinsics.checkNotNullParameter(result, "result");
        String userName = result.getName();
        // A profile with no name starts nothing and triggers no retry, so the login flow simply
        // stops here.
        if (userName != null) {
          startService(credentials, userName);
        }
      }

      @Override
      public void onFailure(AuthenticationException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // A failing profile call reopens the web login, and every further failure repeats the
        // cycle.
        login(true);
      }
    };

    userProfile.start(callback);
  }

  public final void logout() {
    Callback<Void, AuthenticationException> callback = new Callback<Void, AuthenticationException>() {
      @Override
      public void onFailure(AuthenticationException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // The logged-out broadcast still goes out, but stored credentials are kept, so a later
        // login(false) can reuse them without the browser.
        sendLoggedoutIntent();
      }

      @Override
      public void onSuccess(Void v) {
        manager.clearCredentials();
        sendLoggedoutIntent();
      }
    };
    WebAuthProvider.logout(auth0).withScheme("ananda").start(activity, callback);
  }

  public final void sendLoggedoutIntent() {
    Intent intent = new Intent(MainActivity.Companion.getLOGGEDOUT_AUTH0_INTENT());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
  }

  public final void handleFailure(AuthenticationException error) {
    Intrinsics.checkNotNullParameter(error, "error");
    // Any web-login error closes the activity instead of retrying.
    activity.finish();
  }

  private final void startService(Credentials credentials, String userName) {
    Intent startIntent = new Intent(activity, AnandaVpnService.class);

    // The extra becomes null when getExpiredIn returns null, meaning no ID token or no exp claim,
    // and -1 when decoding the token throws.
    Long expiresIn = null;
    try {
      expiresIn = Auth0Handler.Companion.getExpiredIn(credentials.getIdToken());
    } catch (Exception e) {
      expiresIn = -1L;
    }

    startIntent.putExtra(AnandaVpnService.Companion.getEXPIRATION_DATE(), expiresIn);
    startIntent.putExtra(AnandaVpnService.Companion.getLOGIN_TOKEN(), credentials.getIdToken());
    startIntent.putExtra(AnandaVpnService.Companion.getREFRESH_TOKEN(), credentials.getRefreshToken());
    startIntent.putExtra(AnandaVpnService.Companion.getUSER_NAME(), userName);

    activity.startService(startIntent);
  }

  public Auth0Handler(MainActivity mainActivity) {
    Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");

    activity = mainActivity;
    // The client ID and domain come from string resources; the third argument is a fixed
    // configuration domain.
    auth0 = new Auth0(activity.getString(R.string.com_auth0_client_id),
        activity.getString(R.string.com_auth0_domain), "cdn.us.auth0.com");
    apiClient = new AuthenticationAPIClient(auth0);

    // Credentials are persisted in SharedPreferences through the secure manager, which the login
    // path checks first.
    manager = new SecureCredentialsManager(activity, apiClient, new SharedPreferencesStorage(activity));
  }

  public static final class Companion {
    /**
     * Returns null for a null token or a missing exp claim, and throws if the token cannot be
     * decoded. Example: exp 2,000,000 s and a clock of 1,999,400,000 ms give 2,000,000,000 −
     * 1,999,400,000 = 600,000 ms; an already expired token gives a negative value.
     */
    public final Long getExpiredIn(String jwtToken) {
        Long expOut = null;

        if (jwtToken != null) {
            JWT jwt = new JWT(jwtToken);

            Map<String, Claim> claims = jwt.getClaims();
            Intrinsics.checkNotNullExpressionValue(claims, "jwtToken.claims");
            Claim expClaim = claims.get("exp");
            Long expSec = expClaim != null ? expClaim.asLong() : null;
            if (expSec != null) {
                // Milliseconds left until the token expires.
                expOut = expSec*1000 - System.currentTimeMillis();
            }
        }
        return expOut;
    }

    private Companion() {
    }

    /**
     * The outer class builds its single Companion through this constructor, since the no-argument
     * one is private.
     */
    public Companion(DefaultConstructorMarker marker) {
        this();
    }
  }
}
