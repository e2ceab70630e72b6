/*
 * Declares the backend endpoints the app calls through Retrofit. Each suspend function maps one
 * HTTP method and relative path to its path values or request body, and to a response wrapped in
 * ApiResponse. Retrofit builds the implementation at runtime, resolves each path against the base
 * URL the client is built with, and serialises bodies with the configured converter. Because every
 * method is suspend, each call must be made from a coroutine. Endpoints under auth/me and users/me
 * take no user identifier as a parameter.
 */
package com.ixvono.device.data.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Backend API interface.
 */
interface BackendApi {

    // ── Auth ────────────────────────────────────────

    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<AuthResult>

    @POST("auth/register")
    suspend fun register(@Body req: RegisterReq): ApiResponse<AuthResult>

    @POST("auth/sms/send")
    suspend fun sendSmsCode(@Body req: SmsCodeReq): ApiResponse<SmsCodeData>

    @GET("auth/me")
    suspend fun me(): ApiResponse<MeWrapper>

    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Unit>

    /**
     * The body is a flat string-to-string map, so the caller decides which profile fields to send.
     * The response uses the same wrapper type as me().
     */
    @POST("auth/profile")
    suspend fun updateProfile(@Body req: Map<String, String>): ApiResponse<MeWrapper>

    // ── Persons ────────────────────────────────────

    @GET("persons")
    suspend fun listPersons(): ApiResponse<List<Person>>

    @POST("persons")
    suspend fun createPerson(@Body req: CreatePersonReq): ApiResponse<Person>

    /**
     * An update reuses CreatePersonReq and is sent as a POST to the person's own path, not as a
     * PUT or PATCH.
     */
    @POST("persons/{id}")
    suspend fun updatePerson(@Path("id") id: String, @Body req: CreatePersonReq): ApiResponse<Person>

    @DELETE("persons/{id}")
    suspend fun deletePerson(@Path("id") id: String): ApiResponse<Unit>

    @GET("persons/{id}/speakers")
    suspend fun listSpeakers(@Path("id") id: String): ApiResponse<List<SpeakerInfo>>

    /**
     * Claiming and unclaiming both send a string-to-int map as the body. The keys in that map come
     * from the caller, not from this interface.
     */
    @POST("persons/{id}/claim")
    suspend fun claimSpeaker(@Path("id") id: String, @Body body: Map<String, Int>): ApiResponse<Unit>

    @POST("persons/{id}/unclaim")
    suspend fun unclaimSpeaker(@Path("id") id: String, @Body body: Map<String, Int>): ApiResponse<Unit>

    @GET("persons/{id}/voice-samples")
    suspend fun listVoiceSamples(@Path("id") id: String): ApiResponse<List<VoiceSample>>

    /**
     * The caller builds the MultipartBody.Part, including its form name, file name and media type.
     * This method only adds the person id to the path.
     */
    @Multipart
    @POST("persons/{id}/voice-samples")
    suspend fun uploadVoiceSample(
        @Path("id") id: String,
        @Part audio: MultipartBody.Part,
    ): ApiResponse<VoiceSample>

    /**
     * Confirming and deleting both address one sample by the person id and the sample id,
     * substituted into the path in that order.
     */
    @POST("persons/{id}/voice-samples/{sampleId}/confirm")
    suspend fun confirmVoiceSample(
        @Path("id") id: String,
        @Path("sampleId") sampleId: String,
    ): ApiResponse<Unit>

    @DELETE("persons/{id}/voice-samples/{sampleId}")
    suspend fun deleteVoiceSample(
        @Path("id") id: String,
        @Path("sampleId") sampleId: String,
    ): ApiResponse<Unit>

    // ── Agents ─────────────────────────────────────

    @GET("agents")
    suspend fun listAgents(): ApiResponse<AgentListWrapper>

    @GET("agents/{code}/reviews")
    suspend fun agentReviews(@Path("code") code: String): ApiResponse<ReviewsWrapper>

    @POST("agents/{code}/review")
    suspend fun submitReview(
        @Path("code") code: String,
        @Body req: ReviewReq,
    ): ApiResponse<ReviewResult>

    @GET("agents/my")
    suspend fun myAgents(): ApiResponse<OwnershipListWrapper>

    /**
     * Addresses an entry under agents/my by id, whereas the review endpoints address an agent by
     * its code.
     */
    @POST("agents/my/{id}/redeploy")
    suspend fun redeployOwnership(@Path("id") id: String): ApiResponse<Unit>

    // ── ASR / Transcripts ──────────────────────────

    @Multipart
    @POST("asr")
    suspend fun transcribe(@Part audio: MultipartBody.Part): ApiResponse<AsrResult>

    @GET("transcripts")
    suspend fun listTranscripts(): ApiResponse<List<TranscriptDto>>

    @POST("transcripts")
    suspend fun syncTranscript(@Body req: SyncTranscriptReq): ApiResponse<Unit>

    // ── Orders & Products ──────────────────────────

    @POST("orders")
    suspend fun createOrder(@Body req: CreateOrderReq): ApiResponse<OrderResult>

    @POST("orders/bundle")
    suspend fun createBundleOrder(@Body req: BundleOrderReq): ApiResponse<OrderResult>

    @GET("orders")
    suspend fun listOrders(): ApiResponse<OrderListWrapper>

    @GET("orders/{id}")
    suspend fun getOrder(@Path("id") id: String): ApiResponse<OrderResult>

    @GET("orders/{id}/progress")
    suspend fun getOrderProgress(@Path("id") id: String): ApiResponse<OrderProgress>

    /**
     * The body defaults to a newly constructed PayOrderReq, so callers may pass only the order id.
     */
    @POST("orders/{id}/pay")
    suspend fun payOrder(@Path("id") id: String, @Body req: PayOrderReq = PayOrderReq()): ApiResponse<OrderResult>

    @GET("products")
    suspend fun listProducts(): ApiResponse<ProductListWrapper>

    @GET("subscriptions")
    suspend fun listSubscriptions(): ApiResponse<SubscriptionListWrapper>

    // ── Device Activation ──────────────────────────

    @POST("devices/activate")
    suspend fun activateDevice(@Body req: ActivateReq): ApiResponse<ActivationResult>

    @GET("devices/activation/{deviceId}")
    suspend fun checkActivation(@Path("deviceId") deviceId: String): ApiResponse<ActivationStatus>

    // ── Points & Hermes ────────────────────────────

    @GET("users/me/points")
    suspend fun getPoints(): ApiResponse<PointsSummary>

    @POST("users/me/hermes/provision")
    suspend fun provisionHermes(): ApiResponse<Unit>

    /**
     * This is an overload of activateDevice that takes no body. The two overloads call different
     * paths (devices/activate and users/me/activate-device) and return different result types.
     */
    @POST("users/me/activate-device")
    suspend fun activateDevice(): ApiResponse<ActivateResult>

    @GET("users/me/hermes")
    suspend fun getHermes(): ApiResponse<HermesInfo>

    @GET("users/me/api-key")
    suspend fun getApiKey(): ApiResponse<ApiKeyResult>

    @GET("users/me/hermes/wechat-qrcode")
    suspend fun getWechatQr(): ApiResponse<WechatQrResult>

    @GET("users/me/hermes/wechat-qrcode?refresh=1")
    suspend fun refreshWechatQr(): ApiResponse<WechatQrResult>
}
