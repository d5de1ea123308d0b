/*
 * Plain holders that bundle the RxJava streams each profile-area model hands to its screens; they
 * hold no logic, and every field is an Observable read by subscribers. Optional streams carry a
 * value that may be absent, and the Boolean streams flag that a request of the named kind is
 * running.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Outputs of the activities, integrations, goal, check-in, referrals, perfect score and notifications models.
// The number of parameters of each class is fixed by DI.dummyAppModel.

data class ActivitiesAppOutput(
        val selectedTypesS: Observable<List<String>>,
        val activitiesS: Observable<List<TimelineActivityWithStats>>,
        val activityS: Observable<Optional<TimelineActivityWithStats>>,
        val deleteInProgressS: Observable<Boolean>,
        val isLoadingS: Observable<Boolean>
)

/**
 * Each of the three kinds of integration request has its own in-progress flag, so screens can tell
 * them apart; failures arrive separately on failureS.
 */
data class IntegrationsAppOutput(
        val trackingServicesS: Observable<List<TrackingService>>,
        val selectedServiceS: Observable<Optional<TrackingServiceWithConfigurations>>,
        val connectIntegrationInProgressS: Observable<Boolean>,
        val disconnectIntegrationInProgressS: Observable<Boolean>,
        val updateConfigurationInProgressS: Observable<Boolean>,
        val failureS: Observable<Failure>
)

/**
 * Unlike IntegrationsAppOutput, trackingServicesS here lists each service together with its
 * configurations.
 */
data class GoalAppOutput(
        val goalS: Observable<Optional<GoalWithProgresses>>,
        val trackingServicesS: Observable<List<TrackingServiceWithConfigurations>>,
        val goalInProgressS: Observable<Boolean>
)

data class CheckInAppOutput(
        val qrCodeS: Observable<Optional<GenerateQrCodeResponse>>,
        val isEmergencyS: Observable<Boolean>,
        val isLoadingS: Observable<Boolean>
)

data class ReferralsAppOutput(
        val referralsDetailsS: Observable<Optional<ReferralsDetails>>,
        val referralLinkS: Observable<Optional<String>>,
        val isGeneratingS: Observable<Boolean>
)

/**
 * levelsS carries DbPerfectScoreLevel rows; PerfectGymDb.perfectScoreLevelsS hands them over
 * sorted by minScore.
 */
data class PerfectScoreAppOutput(
        val isEnabledS: Observable<Boolean>,
        val perfectScoreS: Observable<Optional<DbPerfectScore>>,
        val levelsS: Observable<List<DbPerfectScoreLevel>>,
        val settingsS: Observable<Optional<DbPerfectScoreSettings>>,
        val termsLinkInProgressS: Observable<Boolean>,
        val failureS: Observable<Failure>
)

data class NotificationsAppOutput(
        val notificationsS: Observable<List<DbPushNotification>>,
        val notificationS: Observable<Optional<DbPushNotification>>,
        val unreadCountS: Observable<Int>,
        val isLoadingS: Observable<Boolean>
)
