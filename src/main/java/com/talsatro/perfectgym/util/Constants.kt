/*
 * App-wide constants: fixed instants, notification channel IDs, delays, booking and grace periods,
 * payment and freeze callback URIs, and minute-based durations built from one another.
 */
package com.talsatro.perfectgym.util

import org.threeten.bp.Instant

val EPOCH: Instant = Instant.EPOCH

val YEAR_3000: Instant = Instant.parse("3000-01-01T00:00:00Z")

val YEAR_2021: Instant = Instant.parse("2021-01-01T00:00:00Z")

const val CLASS_REMINDER_CHANNEL_ID = "ClassReminders"

const val PUSH_NOTIFICATIONS_CHANNEL_ID = "PushNotifications"

const val PERFECT_GYM_TRACKING_SERVICE_TYPE = "PerfectGym"

const val HIDE_SUCCEED_CHARGES_DELAY_MILLIS = 5_000L

const val UPCOMING_CHARGES_PERIOD_MONTHS = 1L

const val CLASSES_BOOKING_PERIOD_DAYS = 14L

const val CLASSES_GRACE_PERIOD = 7L

const val NOTIFICATIONS_GRACE_PERIOD = 183L

const val SPLASH_SCREEN_DELAY_MILLIS = 1_000L

/**
 * The three callback URIs share one custom scheme and differ only by host and path.
 */
const val PRODUCT_PAYMENT_CALLBACK =
        "pgg-6f474f3f-d31e-4ff2-804e-30b546c8600d://payment.finished/product"

const val CONTRACT_PAYMENT_CALLBACK =
        "pgg-6f474f3f-d31e-4ff2-804e-30b546c8600d://payment.finished/contract"

const val CONTRACT_FREEZE_CALLBACK =
        "pgg-6f474f3f-d31e-4ff2-804e-30b546c8600d://freeze.contract"

const val CURRENT_TIME_FAST_INTERVAL = 5 * 60L

const val WEEK_DAYS = 7
/**
 * 24 × 60 = 1440 minutes.
 */
const val DAY_IN_MINUTES = 24 * 60
/**
 * 7 × 1440 = 10080 minutes.
 */
const val WEEK_IN_MINUTES = WEEK_DAYS * DAY_IN_MINUTES
/**
 * 365 × 1440 = 525600 minutes, with leap days ignored.
 */
const val YEAR_IN_MINUTES = 365 * DAY_IN_MINUTES
/**
 * A month is taken as 30 days: 30 × 1440 = 43200 minutes.
 */
const val MONTH_IN_MINUTES = 30 * DAY_IN_MINUTES
