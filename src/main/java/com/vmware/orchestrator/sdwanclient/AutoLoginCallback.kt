/*
 * Handles the outcome of loading stored credentials in two asynchronous stages: on success it
 * saves any newly issued refresh token, requests the user profile with the access token, and, once
 * the profile arrives, posts a login command to the service's handler carrying the token, user
 * name and remaining token lifetime. The profile request starts only inside the credentials
 * success path. A failure at either stage goes to the service's exception handler and then its
 * login-failure handler, with a string resource naming that stage.
 */
package com.vmware.orchestrator.sdwanclient

import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile

class AutoLoginCallback(
    private val manager: SecureCredentialsManager,
    private val service: AnandaVpnService,
    private val apiClient: AuthenticationAPIClient
) : Callback<Credentials, CredentialsManagerException> {

    override fun onSuccess(result: Credentials) {
        // Credentials without a refresh token are neither saved nor copied to the service, so any
        // refresh token held earlier stays in place.
        if (result.refreshToken != null) {
            manager.saveCredentials(result)
            service.refreshToken = result.refreshToken
        }

        val request = apiClient.userInfo(result.accessToken)
        request.start(object : Callback<UserProfile, AuthenticationException> {
            override fun onFailure(error: AuthenticationException) {
                service.handleException(service.getString(R.string.user_profile_failure), error)
                service.handleLoginFailure(service.getString(R.string.user_profile_failure))
            }

            override fun onSuccess(information: UserProfile) {
                service.userName = information.name
                val message = Message()
                message.what = service.loginCommand
                val data = Bundle()
                data.putString(AnandaVpnService.LOGIN_TOKEN, result.accessToken)
                data.putString(AnandaVpnService.USER_NAME, service.userName)
                // The value stored under EXPIRATION_DATE is a remaining duration in milliseconds,
                // not a point in time: expiresAt 3,600,000 ms after now gives 3600000, and an
                // already-expired token gives a negative number.
                val expirationPeriod = result.expiresAt.time - System.currentTimeMillis()
                data.putLong(AnandaVpnService.EXPIRATION_DATE, expirationPeriod)
                message.data = data
                // When serviceHandler is null the message is dropped and no login command is sent.
                service.serviceHandler?.sendMessage(message)
            }
        })
    }

    override fun onFailure(error: CredentialsManagerException) {
        service.handleException(service.getString(R.string.credentials_failure), error)
        service.handleLoginFailure(service.getString(R.string.credentials_failure))
    }
}
