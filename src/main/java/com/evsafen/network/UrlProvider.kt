/*
 * Lists the four service endpoints that each provider must supply.
 */
package com.evsafen.network

interface UrlProvider {
    val authServiceUrl: String
    val realmUrl: String
    val realmAuthUrl: String
    val importServiceUrl: String
}
