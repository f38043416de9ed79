/*
 * Exposes a mutable flag marking whether the debug server is used.
 */
package com.evsafen.network

interface IServerVariant {
    var isDebugServer: Boolean
}
