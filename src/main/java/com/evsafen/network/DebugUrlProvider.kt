/*
 * Supplies the test-host endpoints; its import service URL matches the production provider's.
 */
package com.evsafen.network

internal class DebugUrlProvider : UrlProvider {
    override val authServiceUrl = "https://sync.app.example:7443"
    override val realmUrl = "realms://test.app.example:9443/~/tasks"
    override val realmAuthUrl = "https://test.app.example:9443/auth"
    override val importServiceUrl = "https://sync.app.example:8443"
}
