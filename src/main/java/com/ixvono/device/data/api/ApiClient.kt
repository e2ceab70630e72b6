package com.ixvono.device.data.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Builds the Retrofit client of [BackendApi]; the token goes out as a bearer Authorization header. */
object ApiClient {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun createBackendApi(baseUrl: String, tokenProvider: () -> String?): BackendApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = tokenProvider()
                val req = chain.request().newBuilder()
                if (!token.isNullOrEmpty()) req.header("Authorization", "Bearer $token")
                chain.proceed(req.build())
            }
            .build()
        // Relative paths such as "auth/login" need a base URL that ends with "/".
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(BackendApi::class.java)
    }
}
