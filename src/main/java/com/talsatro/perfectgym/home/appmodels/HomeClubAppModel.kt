/*
 * Builds the home club card from the club details, the live head counts keyed by club id, and a
 * minute tick. Each tick checks again whether the club is open by its opening hours, and equal
 * cards are dropped.
 */
package com.talsatro.perfectgym.home.appmodels

import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.DbOpeningHours
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toLocalDateTime
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

data class HomeClub(val details: ClubDetails, val peopleInClub: Int, val isOpenNow: Boolean)

data class HomeClubAppOutput(val homeClubS: Observable<Optional<HomeClub>>)

/**
 * If the head-count map has no entry for the club's id, the count stored with the details is used.
 * Empty details give an empty card.
 */
fun homeClubAppModel(
        homeClubDetailsS: Observable<Optional<ClubDetails>>,
        peopleInClubsS: Observable<Map<Long, Int>>,
        minuteTickS: Observable<Instant>
) = HomeClubAppOutput(Observables.combineLatest(homeClubDetailsS, peopleInClubsS, minuteTickS) { details, people, now ->
    details.value?.let { HomeClub(it, people[it.club.id] ?: it.peopleInClub, it.openingHours.isOpenAt(now.toLocalDateTime())) }.optional
}.distinctUntilChanged().shareStatesForever())

// Hours are "HH:mm" on ISO days (1 = Monday); a close before the open runs past midnight, and "24:00" ends the day.
private fun List<DbOpeningHours>.isOpenAt(time: LocalDateTime) = any { hours ->
    val (open, close) = listOf(hours.openTime, hours.closeTime).map { runCatching { LocalTime.parse(it) }.getOrDefault(LocalTime.MAX) }
    val now = time.toLocalTime()
    val today = hours.dayOfWeek == time.dayOfWeek.value
    // With open 09:00 and close 17:00 on day 3, Wednesday counts from 09:00 until just before
    // 17:00. With open 22:00 and close 02:00 on day 5, Friday counts from 22:00 and Saturday until
    // just before 02:00. "24:00" fails to parse and becomes LocalTime.MAX, so 06:00–24:00 stays
    // open through the last instant of the day.
    if (open < close) today && now >= open && now < close
    else (today && now >= open) || (hours.dayOfWeek == time.minusDays(1).dayOfWeek.value && now < close)
}
