/*
 * Supplies production endpoints; only the import service URL matches the debug provider's.
 */
package com.evsafen.network

internal class ProductionUrlProvider : UrlProvider {
    override val authServiceUrl = "https://auth.app.example:8000"
    override val realmUrl = "realms://sync.app.example:9443/~/tasks"
    override val realmAuthUrl = "https://sync.app.example:9443/auth"
    override val importServiceUrl = "https://sync.app.example:8443"
}
