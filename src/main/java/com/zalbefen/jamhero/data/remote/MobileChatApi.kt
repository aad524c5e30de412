/*
 * Both chat calls POST to the same path, so only the ActionRequest body tells them apart; each
 * decodes a different response type.
 */
package com.zalbefen.jamhero.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface MobileChatApi {
    @POST("api/mobile/chat.php")
    suspend fun history(@Body body: ActionRequest): ChatHistoryResponse

    @POST("api/mobile/chat.php")
    suspend fun send(@Body body: ActionRequest): ChatSendResponse
}
