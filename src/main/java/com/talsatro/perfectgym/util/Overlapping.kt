package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.classes.Classes
import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.FullClassesDetails

/** The first booked training whose time overlaps this class (touching ends do not overlap), or null. */
fun FullClassesDetails.getOverlapping(trainings: List<BookedPersonalTraining>): BookedPersonalTraining? =
        trainings.firstOrNull { it.startDate < endDate && startDate < it.endDate }

/** The dialog offering [account]'s member to cancel the overlapping training; none without one. */
fun getPtOverlappingState(training: Optional<BookedPersonalTraining>, account: DbAccount): Optional<Classes.OverlappingPt> =
        training.value?.let { Classes.OverlappingPt(account.firstName, it) }.optional
