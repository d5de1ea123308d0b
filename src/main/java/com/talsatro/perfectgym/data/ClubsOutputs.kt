/*
 * Declares the output types that the clubs, trainers, personal training, favourites, class
 * reminder and rate-app models hand to the screens, each field an Observable. Several types share
 * a shape: a busy flag beside a set of favourite ids, or a busy flag beside an Optional last
 * result.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataResult
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import org.threeten.bp.Instant

// Outputs of the clubs, trainers, personal training, favourites, reminder and rate-app models.
// The number of parameters of each class is fixed by DI.dummyAppModel; names and types of the ones
// nothing outside the model reads may change.

data class ChooseClubAppOutput(
        val selectedClubForPersonalTrainingS: Observable<Optional<Long>>,
        val selectedClubForShoppingS: Observable<Optional<Long>>
)

/**
 * favouriteClubS is a set of club ids, so checking whether a club is a favourite is a direct
 * lookup. peopleInClubsS maps a Long key to a count, the same shape as SyncData.peopleInClubs.
 */
data class ClubsAppOutput(
        val currentFullListS: Observable<List<DbClub>>,
        val visibleClubsS: Observable<List<DbClub>>,
        val filteredListS: Observable<List<DbClub>>,
        val filterTypeS: Observable<ClubsFilterType>,
        val selectedClubDetailsS: Observable<Optional<ClubDetails>>,
        val homeClubDetailsS: Observable<Optional<ClubDetails>>,
        val peopleInClubsS: Observable<Map<Long, Int>>,
        val favouriteClubS: Observable<Set<Long>>,
        val isFavouriteBusyS: Observable<Boolean>,
        val featureSettingsS: Observable<List<DbFeatureSetting>>,
        val failureS: Observable<Failure>
)

/**
 * trainersInClubS and trainersInCompanyS are two lists of the same Trainer type.
 * favouriteTrainersS holds trainer ids as a set.
 */
data class TrainersAppOutput(
        val trainerS: Observable<Optional<Trainer>>,
        val trainersInClubS: Observable<List<Trainer>>,
        val trainersInCompanyS: Observable<List<Trainer>>,
        val skillsS: Observable<List<DbTrainerSkill>>,
        val favouriteTrainersS: Observable<Set<Long>>,
        val isFavouriteBusyS: Observable<Boolean>
)

/**
 * Booking and cancelling each have their own progress flag and their own Optional last result
 * carrying a Long, so the two actions can be shown independently.
 */
data class PtAppOutput(
        val personalTrainingsS: Observable<List<PersonalTraining>>,
        val typesS: Observable<List<DbPersonalTrainingType>>,
        val trainersS: Observable<List<Trainer>>,
        val isBookingInProgressS: Observable<Boolean>,
        val lastBookingResultS: Observable<Optional<FetchDataResult<Long>>>,
        val isCancellingInProgressS: Observable<Boolean>,
        val lastCancellingResultS: Observable<Optional<FetchDataResult<Long>>>
)

/**
 * Each BookedPersonalTraining may lack its trainer or club, since both are nullable.
 */
data class BookedPtAppOutput(
        val upcomingBookedTrainingS: Observable<List<BookedPersonalTraining>>,
        val isBusyS: Observable<Boolean>
)

data class FavouriteClassesAppOutput(
        val favouriteClassTypeIdsS: Observable<Set<Long>>,
        val refreshClassesS: Observable<Unit>,
        val isBusyS: Observable<Boolean>
)

data class FavouritesSettingsAppOutput(val settingsS: Observable<DbFavouritesSettings>)

data class ClassRemindersAppOutput(
        val remindersS: Observable<List<ClassReminder>>,
        val failureS: Observable<Failure>
)

/** A booked class the member is reminded of at [remindAt]. */
data class ClassReminder(val classesId: Long, val title: String, val startDate: Instant, val remindAt: Instant)

/**
 * The rate-app model exposes only whether its dialog is shown.
 */
data class RateAppAppOutput(val isDialogVisibleS: Observable<Boolean>)
