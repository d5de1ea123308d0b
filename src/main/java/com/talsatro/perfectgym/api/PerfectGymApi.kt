/*
 * Declares the gym's HTTP endpoints as a Retrofit interface, which createPerfectGymApi turns into
 * a working client, one request per method. Paths have no leading slash and resolve against the
 * configured base URL. Each call returns a cold Single: the request is sent on subscription. A
 * non-2xx status makes it fail with retrofit2.HttpException, whose error body ApiResult.Failure
 * reads for the API's code and message. EmptyResponse results are never parsed, and other bodies
 * go through Gson.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.AccountPrivacySettings
import com.talsatro.perfectgym.data.AuthorizeResponse
import com.talsatro.perfectgym.data.ClassBookingInfo
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.ContractFreezeLink
import com.talsatro.perfectgym.data.CreateContractLink
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbPersonalTrainingBooking
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.EndGoalResponse
import com.talsatro.perfectgym.data.FacilityBookingLink
import com.talsatro.perfectgym.data.FamilyBookingLink
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.GenerateReferralResponse
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PerfectScoreToSLink
import com.talsatro.perfectgym.data.PersonalTraining
import com.talsatro.perfectgym.data.RegisterDeviceResponse
import com.talsatro.perfectgym.data.RequestTokenResponse
import com.talsatro.perfectgym.data.StreamingLink
import com.talsatro.perfectgym.data.SyncData
import com.talsatro.perfectgym.data.UpdateAccountResponse
import com.talsatro.perfectgym.entitiesendpoint.requests.ApiDiscoverRemoteAccountsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.DiscountedProductPriceParams
import com.talsatro.perfectgym.entitiesendpoint.requests.FirebaseDeviceRegistrationParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.GeneratePaymentLinkParams
import com.talsatro.perfectgym.entitiesendpoint.requests.RateClassParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.entitiesendpoint.requests.UpdateAccountParams
import com.talsatro.perfectgym.entitiesendpoint.responses.VerifyEmailGoApiResult
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File

/**
 * The token goes into this header exactly as the caller passes it; nothing here adds a prefix to
 * it.
 */
private const val AUTH = "Authorization"

/** The gym's HTTP API. The first String of a call that needs a member is the member's token. */
interface PerfectGymApi {
    // Sign-in and account
    @GET("auth/verify-email") fun verifyEmail(@Query("email") email: String): Single<VerifyEmailGoApiResult.Action>
    /**
     * Sends email and password as x-www-form-urlencoded fields, not JSON, and carries no
     * Authorization header.
     */
    @FormUrlEncoded @POST("auth/login") fun login(@Field("email") email: String, @Field("password") password: String): Single<AuthorizeResponse>
    @FormUrlEncoded @POST("auth/register") fun register(@Field("firstName") firstName: String, @Field("lastName") lastName: String,
                                                        @Field("email") email: String, @Field("password") password: String): Single<AuthorizeResponse>
    /**
     * The reply body is closed unread, because EmptyAndFileConverters answers EmptyResponse before
     * Gson is asked; any 2xx counts as success.
     */
    @FormUrlEncoded @POST("auth/reset-password") fun resetPassword(@Field("email") email: String): Single<EmptyResponse>
    /**
     * Body-less POST: only the token header identifies the member.
     */
    @POST("auth/resend-confirmation") fun resendEmailConfirmationLink(@Header(AUTH) token: String): Single<EmptyResponse>
    @POST("account/delete-request") fun requestAccountDelete(@Header(AUTH) token: String): Single<EmptyResponse>
    /**
     * No token and no parameters; String is declined by the first converter, so Gson parses the
     * body as a JSON value.
     */
    @GET("online-join-url") fun onlineJoinUrl(): Single<String>
    @POST("account/started") fun sendNewUserStarted(@Header(AUTH) token: String): Single<EmptyResponse>
    @POST("account/refresh") fun refreshUserData(@Header(AUTH) token: String): Single<EmptyResponse>
    /**
     * UpdateAccountParams is neither File nor EmptyResponse, so Gson serializes it as the JSON
     * body.
     */
    @PUT("account") fun updateAccount(@Header(AUTH) token: String, @Body params: UpdateAccountParams): Single<UpdateAccountResponse>
    /**
     * The part name closes the name quote and appends a filename, so the part goes out as name
     * photo with filename photo.jpg. EmptyAndFileConverters turns the File into an image/jpeg body
     * that OkHttp streams from disk when the request is written.
     */
    @Multipart @PUT("account/photo") fun updateAccountPhoto(@Header(AUTH) token: String, @Part("photo\"; filename=\"photo.jpg") photo: File): Single<UpdateAccountResponse>
    /**
     * remoteId is written into the path, so the target account is part of the URL, not the body.
     */
    @POST("remote-accounts/{remoteId}/select") fun selectRemoteAccount(@Header(AUTH) token: String, @Path("remoteId") remoteId: Long): Single<EmptyResponse>
    @POST("remote-accounts/discover") fun discoverRemoteAccount(@Header(AUTH) token: String, @Body params: ApiDiscoverRemoteAccountsParams): Single<EmptyResponse>
    @PUT("settings/notifications") fun updateAccountNotificationsSettings(@Header(AUTH) token: String, @Body params: UpdateAccountNotificationsSettingsParams): Single<EmptyResponse>
    /**
     * Settings come back as a list, while the PUT below sends a single AccountPrivacySettings
     * object.
     */
    @GET("settings/privacy") fun getAccountPrivacySettings(@Header(AUTH) token: String): Single<List<AccountPrivacySettings>>
    @PUT("settings/privacy") fun updateAccountPrivacySettings(@Header(AUTH) token: String, @Body settings: AccountPrivacySettings): Single<EmptyResponse>

    // Device registration
    @FormUrlEncoded @POST("devices") fun registerDevice(@Header(AUTH) token: String, @Field("deviceToken") deviceToken: String): Single<RegisterDeviceResponse>
    /**
     * Unlike registerDevice, which posts one form field, the update sends a JSON body built from
     * FirebaseDeviceRegistrationParams.
     */
    @PUT("devices") fun updateDeviceRegistration(@Header(AUTH) token: String, @Body params: FirebaseDeviceRegistrationParams): Single<EmptyResponse>
    /**
     * registrationId is a String, so Retrofit percent-encodes it, slashes included, into a single
     * path segment.
     */
    @DELETE("devices/{registrationId}") fun unregisterDevice(@Header(AUTH) token: String, @Path("registrationId") registrationId: String): Single<EmptyResponse>

    /** Everything of one kind of data the member may see, for the database. */
    @GET("sync/{type}") fun sync(@Header(AUTH) token: String, @Path("type") type: DataType, @Query("companyId") companyId: Long?,
                                 @Query("remoteId") remoteId: Long?): Single<SyncData>

    // Classes
    @POST("classes/{classesId}/booking") fun bookClass(@Header(AUTH) token: String, @Path("classesId") classesId: Long): Single<ClassBookingInfo>
    /**
     * Cancels by booking id, not class id, and like bookClass it returns a ClassBookingInfo
     * instead of an empty reply.
     */
    @DELETE("classes/bookings/{bookingId}") fun cancelClassBooking(@Header(AUTH) token: String, @Path("bookingId") bookingId: Long): Single<ClassBookingInfo>
    /**
     * The JSON array is parsed by Gson directly into DbClassesParticipant items.
     */
    @GET("classes/{classesId}/participants") fun classParticipants(@Header(AUTH) token: String, @Path("classesId") classesId: Long): Single<List<DbClassesParticipant>>
    /**
     * The rating travels in the JSON body, while dismissing one below needs only the visit id in
     * the path.
     */
    @POST("visits/rating") fun rateClass(@Header(AUTH) token: String, @Body params: RateClassParams): Single<EmptyResponse>
    @DELETE("visits/{visitId}/rating") fun dismissClassRating(@Header(AUTH) token: String, @Path("visitId") visitId: Long): Single<EmptyResponse>
    /**
     * POST with no body; the class id in the path is all the request carries besides the token.
     */
    @POST("classes/{classesId}/streaming-link") fun generateStreamingLink(@Header(AUTH) token: String, @Path("classesId") classesId: Long): Single<StreamingLink>
    /**
     * POST and DELETE share this path: one adds the class type, the other removes it. Clubs and
     * trainers below follow the same pattern.
     */
    @POST("favourites/class-types/{id}") fun addClassesTypeToFavourites(@Header(AUTH) token: String, @Path("id") classTypeId: Long): Single<EmptyResponse>
    @DELETE("favourites/class-types/{id}") fun removeClassesTypeFromFavourites(@Header(AUTH) token: String, @Path("id") classTypeId: Long): Single<EmptyResponse>

    // Clubs, trainers and personal training
    @POST("favourites/clubs/{id}") fun addClubToFavourites(@Header(AUTH) token: String, @Path("id") clubId: Long): Single<EmptyResponse>
    @DELETE("favourites/clubs/{id}") fun removeClubFromFavourites(@Header(AUTH) token: String, @Path("id") clubId: Long): Single<EmptyResponse>
    @POST("favourites/trainers/{id}") fun addTrainerToFavourites(@Header(AUTH) token: String, @Path("id") trainerId: Long): Single<EmptyResponse>
    @DELETE("favourites/trainers/{id}") fun removeTrainerFromFavourites(@Header(AUTH) token: String, @Path("id") trainerId: Long): Single<EmptyResponse>
    /**
     * Both ids are non-null Longs, so both always appear in the query string; neither can be left
     * out.
     */
    @GET("personal-trainings") fun getAllPersonalTrainings(@Header(AUTH) token: String, @Query("clubId") clubId: Long, @Query("trainerId") trainerId: Long): Single<List<PersonalTraining>>
    /**
     * Books by training id and returns the booking, whose id is what cancelPersonalTraining takes.
     */
    @POST("personal-trainings/{trainingId}/booking") fun bookPersonalTraining(@Header(AUTH) token: String, @Path("trainingId") trainingId: Long): Single<DbPersonalTrainingBooking>
    @DELETE("personal-trainings/bookings/{bookingId}") fun cancelPersonalTraining(@Header(AUTH) token: String, @Path("bookingId") bookingId: Long): Single<EmptyResponse>

    // Activities, integrations and goal
    @DELETE("activities/{id}") fun deleteActivity(@Header(AUTH) token: String, @Path("id") activityId: Long): Single<EmptyResponse>
    /**
     * Takes only the service id in the path; the reply is a RequestTokenResponse.
     */
    @POST("tracking-services/{id}/request-token") fun requestToken(@Header(AUTH) token: String, @Path("id") serviceId: Long): Single<RequestTokenResponse>
    /**
     * OAuth 1 completion: the token and verifier go as form fields named oauthToken and
     * oauthVerifier.
     */
    @FormUrlEncoded @POST("tracking-services/{id}/oauth1") fun connectOAuth1Service(@Header(AUTH) token: String, @Path("id") serviceId: Long,
                                                                                   @Field("oauthToken") oauthToken: String, @Field("oauthVerifier") oauthVerifier: String): Single<ConnectIntegrationResponse>
    /**
     * The OAuth 2 variant sends only the authorization code as the form field code.
     */
    @FormUrlEncoded @POST("tracking-services/{id}/oauth2") fun connectOAuth2Service(@Header(AUTH) token: String, @Path("id") serviceId: Long,
                                                                                   @Field("code") code: String): Single<ConnectIntegrationResponse>
    @DELETE("tracking-services/{id}") fun disconnectTrackingService(@Header(AUTH) token: String, @Path("id") serviceId: Long): Single<EmptyResponse>
    @FormUrlEncoded @PUT("activity-configurations/{id}") fun updateActivityConfiguration(@Header(AUTH) token: String, @Path("id") configurationId: Long,
                                                                                        @Field("isEnabled") isEnabled: Boolean): Single<EmptyResponse>
    /**
     * The goal definition goes as a JSON body; ending one needs only its id.
     */
    @POST("goals") fun createGoal(@Header(AUTH) token: String, @Body param: CreateGoalParam): Single<CreateGoalResponse>
    @POST("goals/{id}/end") fun endGoal(@Header(AUTH) token: String, @Path("id") goalId: Long): Single<EndGoalResponse>

    // Check-in, referrals and perfect score
    @POST("remote-accounts/{remoteId}/qr-code") fun generateQrCode(@Header(AUTH) token: String, @Path("remoteId") remoteId: Long): Single<GenerateQrCodeResponse>
    @POST("referrals") fun generateReferral(@Header(AUTH) token: String): Single<GenerateReferralResponse>
    /**
     * remoteId is nullable; Retrofit leaves a null query parameter out of the URL entirely.
     */
    @POST("perfect-score/terms-link") fun generatePerfectScoreToSLink(@Header(AUTH) token: String, @Query("remoteId") remoteId: Long?): Single<PerfectScoreToSLink>

    // Products, payments and contracts
    @POST("products/discounted-prices") fun getDiscountedProductPrice(@Header(AUTH) token: String, @Body params: DiscountedProductPriceParams): Single<List<DiscountedProductPrice>>
    @POST("payments/link") fun generatePaymentLink(@Header(AUTH) token: String, @Body params: GeneratePaymentLinkParams): Single<GeneratePaymentLinkResponse>
    /**
     * orderId is a String path value, percent-encoded by Retrofit.
     */
    @GET("payments/{orderId}/status") fun getPaymentStatus(@Header(AUTH) token: String, @Path("orderId") orderId: String): Single<PaymentStatus>
    /**
     * callbackUrl travels as a form field, so it is form-encoded inside the body rather than
     * placed in the URL.
     */
    @FormUrlEncoded @POST("contracts/{id}/freeze-link") fun generateContractFreezeLink(@Header(AUTH) token: String, @Path("id") contractId: Long,
                                                                                     @Field("callbackUrl") callbackUrl: String): Single<ContractFreezeLink>
    /**
     * Link generators here and below all send their params as a JSON body and return a link
     * object.
     */
    @POST("contracts/create-link") fun generateCreateContractLink(@Header(AUTH) token: String, @Body params: GenerateCreateContractLinkParams): Single<CreateContractLink>
    @POST("facility-booking/link") fun generateFacilityBookingLink(@Header(AUTH) token: String, @Body params: GenerateFacilityBookingLinkParams): Single<FacilityBookingLink>
    @POST("family-booking/link") fun generateFamilyBookingLink(@Header(AUTH) token: String, @Body params: GenerateFamilyBookingLinkParams): Single<FamilyBookingLink>
}
