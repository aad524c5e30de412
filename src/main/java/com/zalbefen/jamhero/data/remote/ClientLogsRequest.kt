/*
 * Wraps a batch of log entries into one request body.
 */
package com.zalbefen.jamhero.data.remote

data class ClientLogsRequest(
    val entries: List<ClientLogEntryPayload>
)
