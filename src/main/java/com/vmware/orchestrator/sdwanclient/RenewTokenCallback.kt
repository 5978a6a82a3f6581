/*
 * Handles the result of a token renewal: it saves credentials that carry a refresh token, works
 * out how long the new access token stays valid, then either schedules the next renewal and logs
 * in again, or reports an error and a login failure. A failed renewal call is reported through the
 * exception and login-failure handlers.
 */
package com.vmware.orchestrator.sdwanclient

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials

class RenewTokenCallback(
    private val manager: SecureCredentialsManager,
    private val service: AnandaVpnService
) : Callback<Credentials, AuthenticationException> {

    override fun onSuccess(result: Credentials) {
        if (result.refreshToken != null) {
            manager.saveCredentials(result)
        }
        var expirationPeriod: Long? = null
        try {
            // Any exception leaves expirationPeriod null, which leads to the error branch below.
            expirationPeriod = Auth0Handler.Companion(null).getExpiredIn(result.accessToken)
        } catch (e: Exception) {
            service.handleException("failed to getExpiredIn", e)
        }
        // Renewal is scheduled ahead of the actual expiry by expirationDateCoefficient
        if (expirationPeriod != null && expirationPeriod - service.expirationDateCoefficient > 0) {
            service.sendSelfMessage(expirationPeriod - service.expirationDateCoefficient)
            service.login(result.accessToken, service.userName, true)
        } else {
            // Integer division: a coefficient of 300000 shows as 300.
            val message = "token expiration period shorter then ${service.expirationDateCoefficient/1000}"
            service.log(AnandaVpnService.CORE_LOG_LEVEL_ERROR, message)
            // The id is incremented before use, so each reported event carries a new id.
            service.errorId++
            service.handlehandleErrorEvent(service.errorId.toString(), message)
            service.handleLoginFailure(service.getString(R.string.token_expired))
        }
    }

    override fun onFailure(error: AuthenticationException) {
        service.handleException("failed to renew token", error)
        service.handleLoginFailure(service.getString(R.string.auth0_renew_failure))
    }
}
