package com.vmware.orchestrator.sdwanclient;

import a7.HttpUrl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import c6.h_2;
import c6.l_2;
import c6.w_2;

import com.auth0.android.provider.AuthenticationActivity;

import e1.Auth0;

import f1.AuthenticationAPIClient;
import f1.AuthenticationException;

import g1.CredentialsManagerException;
import g1.SecureCredentialsManager;
import g1.SharedPreferencesStorage;
import g1.d_2;

import h1.Callback;

import i1.Claim;
import i1.JWT;

import j1.CallbackHelper;
import j1.LogoutManager;
import j1.OAuthManager;
import j1.PKCE;
import j1.WebAuthProvider;
import j1.j_2;
import j1.m_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import k1.Request;

import l1.BaseRequest;

import m1.Credentials;
import m1.UserProfile;

import m6.DefaultConstructorMarker;

import w.Intrinsics;

import x0.LocalBroadcastManager;

public final class Auth0Handler {
  private Auth0 auth0;
  private AuthenticationAPIClient apiClient;
  private MainActivity activity;
  private SecureCredentialsManager manager;

  public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

  public final void login(final boolean forceLogin) {

    // A fresh browser login runs when no stored credentials are valid or the caller forces one;
    // otherwise stored credentials are used, refreshing if needed.
    if (!manager.hasValidCredentials(0L) || forceLogin) {
      Auth0 account = auth0;
      Intrinsics.checkNotNullParameter(account, "account");
      Map<String, String> parameters = new LinkedHashMap<>();
      Map<String, String> headers = new LinkedHashMap<>();
      j_2 picker = new j_2(null, null);
      m_2 browserOptions = new m_2(false, 0, picker, null);

      // Android matches intent-filter schemes in lowercase, so a mixed-case scheme would never
      // return to the app.
      String lowerScheme = "ananda".toLowerCase(Locale.ROOT);
      if (!Intrinsics.areEqual("ananda", lowerScheme)) {
        Log.w(WebAuthProvider.a,
            "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.");
      }

      String audience = activity.getString(R.string.auth0_url);
      Intrinsics.checkNotNullExpressionValue(audience, "activity.getString(R.string.auth0_url)");
      parameters.put("audience", audience);
      // offline_access asks for a refresh token; without it handleSuccess does not save
      // credentials.
      parameters.put("scope", "openid offline_access email");

      Context context = activity;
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
      Intrinsics.checkNotNullParameter(context, "context");
      // Clears any earlier pending web-auth manager before starting a new one.
      WebAuthProvider.b = null;

      // With no browser able to open the authorize page, the callback fails at once, which
      // finishes the activity.
      if (browserOptions.a(context.getPackageManager()) == null) {
        callback.onFailure(new AuthenticationException("a0.browser_not_available", "No compatible Browser application is installed."));
      } else {
        OAuthManager oauthManager = new OAuthManager(account, callback, parameters, browserOptions);
        oauthManager.d.putAll(headers);
        oauthManager.g = null;
        oauthManager.h = null;
        oauthManager.i = TextUtils.isEmpty(null) ? oauthManager.f.a.b() : null;
        WebAuthProvider.b = oauthManager;

        String redirectUri = CallbackHelper.a("ananda", context.getApplicationContext().getPackageName(), account.b());
        Intrinsics.checkNotNull(redirectUri);

        Map<String, String> requestParameters = oauthManager.c;
        Intrinsics.checkNotNullParameter(requestParameters, "parameters");
        String scope;
        if (requestParameters.containsKey("scope")) {
          scope = (String) w_2.z(requestParameters, "scope");
          Intrinsics.checkNotNullParameter(scope, "scope");
          Iterable scopes = r6.k_2.f0(scope, new String[]{" "}, false, 0, 6);
          ArrayList<String> lowerScopes = new ArrayList<>(h_2.z(scopes, 10));
          for (String item : (Iterable<String>) scopes) {
            lowerScopes.add(item.toLowerCase(Locale.ROOT));
          }
          // The openid scope is always requested.
          if (!lowerScopes.contains("openid")) {
            // Appends openid to the lowercased scopes, e.g. "email offline_access" becomes "email
            // offline_access openid".
            scope = r6.k_2.j0(l_2.E(l_2.G(lowerScopes, "openid"), " ", null, null, 0, null, null, 62)).toString();
          }
        } else {
          scope = "openid profile email";
        }
        requestParameters.put("scope", scope);

        Map<String, String> headerValues = oauthManager.d;
        if (oauthManager.g == null) {
          // The PKCE pair is made once per manager; the challenge goes in the URL and the verifier
          // stays for the code exchange.
          oauthManager.g = new PKCE(oauthManager.f, redirectUri, headerValues);
        }
        PKCE pkce = oauthManager.g;
        Intrinsics.checkNotNull(pkce);
        String codeChallenge = pkce.d;
        Intrinsics.checkNotNullExpressionValue(codeChallenge, "codeChallenge");
        requestParameters.put("code_challenge", codeChallenge);
        requestParameters.put("code_challenge_method", "S256");
        Log.v("c0", "Using PKCE authentication flow");

        requestParameters.put("auth0Client", oauthManager.a.c.b);
        requestParameters.put("client_id", oauthManager.a.a);
        requestParameters.put("redirect_uri", redirectUri);

        // Fills state and nonce, keeping caller-given values if present, so the returned redirect
        // can be matched to this request.
        String state = OAuthManager.d(requestParameters.get("state"));
        String nonce = OAuthManager.d(requestParameters.get("nonce"));
        requestParameters.put("state", state);
        requestParameters.put("nonce", nonce);

        HttpUrl domainUrl = oauthManager.a.b;
        Intrinsics.checkNotNull(domainUrl);
        HttpUrl.Builder urlBuilder = domainUrl.f();
        urlBuilder.a("authorize");
        Uri.Builder builder = Uri.parse(urlBuilder.c().i).buildUpon();
        // Every collected parameter is added to the query in insertion order of the LinkedHashMap.
        for (Map.Entry<String, String> entry : oauthManager.c.entrySet()) {
          builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Uri uri = builder.build();
        Log.d("c0", "Using the following Authorize URI: " + uri);
        Intrinsics.checkNotNullExpressionValue(uri, "uri");
        AuthenticationActivity.a(context, uri, oauthManager.e);
      }
    } else {
      manager.getCredentials(
          new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onFailure(CredentialsManagerException error) {
              Intrinsics.checkNotNullParameter(error, "error");
              // Only this cause triggers a forced interactive login; other credential errors are
              // dropped with no retry.
              if (error.getCause() instanceof d_2) {
                login(true);
              }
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

    // Saving only when a refresh token exists keeps later hasValidCredentials checks able to renew
    // the session.
    if (credentials.getRefreshToken() != null) {
      manager.saveCredentials(credentials);
    }

    Request<UserProfile, AuthenticationException> userProfile = apiClient.userInfo(credentials.getAccessToken());
    Callback callback = new Callback<UserProfile, AuthenticationException>() {
      @Override
      public void onSuccess(UserProfile result) {
        Intrinsics.checkNotNullParameter(result, "result");
        String userName = result.k;
        // A profile with no user name does not start the VPN service and reports nothing.
        if (userName != null) {
          startService(credentials, userName);
        }
      }

      @Override
      public void onFailure(AuthenticationException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // A failed user-info call, e.g. a rejected access token, restarts a forced interactive
        // login.
        login(true);
      }
    };

    BaseRequest request = (BaseRequest)userProfile;
    request.start(callback);
  }

  public final void logout() {
    Auth0 auth0 = this.auth0;
    Intrinsics.checkNotNullParameter(auth0, "account");
    j_2 picker = new j_2(null, null);
    m_2 browserOptions = new m_2(false, 0, picker, null);
    String scheme = "ananda";
    Intrinsics.checkNotNullParameter(scheme, "scheme");

    String lowerScheme = scheme.toLowerCase(Locale.ROOT);
    if (!Intrinsics.areEqual("ananda", lowerScheme)) {
      Log.w(WebAuthProvider.a,
          "Please provide the scheme in lowercase and make sure it's the same configured in the intent filter. Android expects the scheme to be lowercase.");
    }

    Context context = activity;
    Callback<Void, AuthenticationException> callback = new Callback<Void, AuthenticationException>() {
      @Override
      public void onFailure(AuthenticationException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        sendLoggedoutIntent();
      }

      // Stored credentials are cleared only after the browser logout succeeds; on failure they
      // stay and only the logged-out broadcast goes out.
      @Override
      public void onSuccess(Void v) {
        manager.clearCredentials();
        sendLoggedoutIntent();
      }
    };
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(callback, "callback");
    WebAuthProvider.b = null;

    if (browserOptions.a(context.getPackageManager()) == null) {
      callback.onFailure(new AuthenticationException("a0.browser_not_available", "No compatible Browser application is installed."));
    } else {
      String returnToUri = CallbackHelper.a("ananda", context.getApplicationContext().getPackageName(), auth0.b());
      Intrinsics.checkNotNull(returnToUri);
      LogoutManager logoutManager = new LogoutManager(auth0, callback, returnToUri, browserOptions, false);
      WebAuthProvider.b = logoutManager;

      Map<String, String> logoutParameters = logoutManager.c;
      logoutParameters.put("auth0Client", logoutManager.a.c.b);
      logoutParameters.put("client_id", logoutManager.a.a);

      HttpUrl domainUrl = logoutManager.a.b;
      Intrinsics.checkNotNull(domainUrl);
      HttpUrl.Builder urlBuilder = domainUrl.f();
      // Builds the path <domain>/v2/logout.
      urlBuilder.a("v2");
      urlBuilder.a("logout");
      Uri.Builder builder = Uri.parse(urlBuilder.c().i).buildUpon();
      for (Map.Entry<String, String> entry : logoutManager.c.entrySet()) {
        builder.appendQueryParameter(entry.getKey(), entry.getValue());
      }
      Uri uri = builder.build();
      Log.d("x", "Using the following Logout URI: " + uri);
      Intrinsics.checkNotNullExpressionValue(uri, "uri");
      AuthenticationActivity.a(context, uri, logoutManager.d);
    }
  }

  public final void sendLoggedoutIntent() {
    Intent intent = new Intent(MainActivity.Companion.getLOGGEDOUT_AUTH0_INTENT());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
  }

  public final void handleFailure(AuthenticationException error) {
    Intrinsics.checkNotNullParameter(error, "error");
    // Any login failure closes the main activity.
    activity.finish();
  }

  private final void startService(Credentials credentials, String userName) {
    Intent startIntent = new Intent(activity, AnandaVpnService.class);

    Long expri = null;
    try {
      // A token that fails to parse sends -1 as the expiry; a token without exp sends null.
      expri = Auth0Handler.Companion.getExpiredIn(credentials.getIdToken());
    } catch (Exception e) {
      expri = -1l;
    }

    startIntent.putExtra(AnandaVpnService.Companion.getEXPIRATION_DATE(), expri);
    startIntent.putExtra(AnandaVpnService.Companion.getLOGIN_TOKEN(), credentials.getIdToken());
    startIntent.putExtra(AnandaVpnService.Companion.getREFRESH_TOKEN(), credentials.getRefreshToken());
    startIntent.putExtra(AnandaVpnService.Companion.getUSER_NAME(), userName);

    activity.startService(startIntent);
  }

  public Auth0Handler(MainActivity mainActivity) {
    Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");

    activity = mainActivity;
    auth0 = new Auth0(activity.getString(R.string.com_auth0_client_id),
        activity.getString(R.string.com_auth0_domain), "cdn.us.auth0.com");
    apiClient = new AuthenticationAPIClient(auth0);

    // Credentials are persisted through SharedPreferences via the secure manager, using the same
    // API client for refreshes.
    manager = new SecureCredentialsManager(activity, apiClient, new SharedPreferencesStorage(activity, null, 2));
  }

  public static final class Companion {
    public final Long getExpiredIn(String jwtToken) {
        Long expOut = null;

        if (jwtToken != null) {
            JWT jwt = null;
            jwt = new JWT(jwtToken);

            Map<String, Claim> claims = jwt.m.b;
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

    public Companion(DefaultConstructorMarker marker) {
        this();
    }
  }
}
