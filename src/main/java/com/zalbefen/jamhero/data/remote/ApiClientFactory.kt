package com.zalbefen.jamhero.data.remote

import com.zalbefen.jamhero.data.repository.SettingsRepository
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hands out the mobile API interfaces. One OkHttp client serves every call; the Retrofit instance
 * is rebuilt only when the stored server URL changes.
 */
class ApiClientFactory(private val settingsRepository: SettingsRepository) {

    // The token is read per request, so a login or logout takes effect on the next call.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = settingsRepository.getTokenSync()
            val request = chain.request().newBuilder()
                .header("X-JamHero-Client", "android")
                .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                .build()
            chain.proceed(request)
        }
        .build()

    private var retrofit: Retrofit? = null

    @Synchronized
    private fun retrofit(): Retrofit {
        val baseUrl = settingsRepository.getServerUrlSync()
        retrofit?.takeIf { it.baseUrl().toString() == baseUrl }?.let { return it }
        // Retrofit turns non-2xx replies into HttpException, which the repository maps to messages.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofit = it }
    }

    fun authApi(): MobileAuthApi = retrofit().create(MobileAuthApi::class.java)

    fun musicianApi(): MobileMusicianApi = retrofit().create(MobileMusicianApi::class.java)

    fun chatApi(): MobileChatApi = retrofit().create(MobileChatApi::class.java)

    fun jamApi(): MobileJamApi = retrofit().create(MobileJamApi::class.java)

    fun gigApi(): MobileGigApi = retrofit().create(MobileGigApi::class.java)

    fun subscriptionApi(): MobileSubscriptionApi = retrofit().create(MobileSubscriptionApi::class.java)

    fun appApi(): MobileAppApi = retrofit().create(MobileAppApi::class.java)
}
