package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Outputs of the account, companies, app type, company availability, settings and in-app update models.
// The number of parameters of each class is fixed by DI.dummyAppModel; names and types of the ones
// nothing outside the model reads may change.

data class AccountAppOutput(
        val userAccountS: Observable<Optional<DbAccount>>,
        val allRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        val activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
        val selectedRemoteAccountS: Observable<Optional<RemoteAccountDetails>>,
        val selectedRemoteAccountChangedS: Observable<Unit>,
        val clearUserDataRequestS: Observable<Unit>,
        val clearMembershipDataRequestS: Observable<Unit>,
        val refreshAllDataRequestS: Observable<Unit>,
        val contractsS: Observable<List<RemoteAccountContract>>,
        val selectedContractIdS: Observable<Optional<Long>>,
        val contractChargeS: Observable<List<DbContractCharge>>,
        val updateAccountInProgressS: Observable<Boolean>,
        val refreshRemoteAccountsInProgressS: Observable<Boolean>,
        val selectRemoteAccountInProgressS: Observable<Boolean>,
        val updatePhotoInProgressS: Observable<Boolean>,
        val discoverRemoteAccountInProgressS: Observable<Boolean>,
        val selectedCompanyS: Observable<Optional<DbCompany>>,
        val failureS: Observable<Failure>
)

/** True for a guest: no selected membership, or a selected one that is only a guest's. */
fun AccountAppOutput.isGuestS(): Observable<Boolean> = selectedRemoteAccountS.map { it.value?.isGuest ?: true }

data class AppTypeAppOutput(val isUniversalS: Observable<Boolean>)

data class CompaniesAppOutput(
        val allCompaniesS: Observable<List<DbCompany>>,
        val visibleCompaniesS: Observable<List<DbCompany>>,
        val chosenMembershipCompanyS: Observable<Optional<DbCompany>>
)

data class CompanyAvailableAppOutput(
        val isSelectedCompanyActive: Observable<Boolean>,
        val isSelectedCompanyVisibleInUniversal: Observable<Boolean>
)

data class SettingsAppOutput(
        val featureSettingsS: Observable<List<DbFeatureSetting>>,
        val notificationsSettingsS: Observable<DbAccountNotificationsSettings>,
        val classReminderDialogSettingsS: Observable<DbClassReminderDialogSettings>,
        val privacySettingsS: Observable<List<AccountPrivacySettings>>,
        val inProgressS: Observable<Boolean>,
        val failureS: Observable<Failure>
)

data class InAppUpdateAppOutput(val isUpdateAvailableS: Observable<Boolean>)
