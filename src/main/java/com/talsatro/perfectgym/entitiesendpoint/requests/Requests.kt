/*
 * Request bodies for API calls, one data class per request. The two classes with no fields carry
 * nothing, because the API reads the membership from the token.
 */
package com.talsatro.perfectgym.entitiesendpoint.requests

data class RateClassParams(val visitId: Long, val stars: Int)
data class UpdateAccountParams(val firstName: String, val lastName: String, val phone: String?)
data class ApiDiscoverRemoteAccountsParams(val companyId: Long, val email: String)
data class UpdateAccountNotificationsSettingsParams(val classReminders: Boolean, val reminderMinutesBefore: Int,
                                                    val pushNotifications: Boolean, val newsletter: Boolean)
/**
 * Sent when an existing device registration is updated. It pairs the stored registration id with
 * the newest device token; if that update fails, the device is registered anew.
 */
data class FirebaseDeviceRegistrationParams(val registrationId: String, val deviceToken: String)
data class DiscountedProductPriceParams(val clubId: Long, val productIds: List<Long>)
data class GeneratePaymentLinkParams(val remoteId: Long, val productId: Long?, val chargeId: Long?, val clubId: Long?, val callbackUrl: String)
// Empty bodies: the API takes the member's selected membership (and its home club) from the token.
class GenerateFacilityBookingLinkParams
class GenerateFamilyBookingLinkParams
data class GenerateCreateContractLinkParams(val remoteId: Long?, val clubId: Long, val paymentPlanId: Long)
