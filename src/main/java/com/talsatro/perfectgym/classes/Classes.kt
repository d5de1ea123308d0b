/*
 * Declares, as plain data, everything the classes screen renders and every input that can change
 * it. State is one immutable snapshot of the screen and nests the states of the booking and
 * personal training cancelling dialog flows. Event is the closed set of inputs that drive the
 * screen.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.classes.booking.ClassesBookingFlow
import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.DbClassesTag
import com.talsatro.perfectgym.pt.PtCancellingFlow
import org.threeten.bp.LocalDate

/** The classes screen: what it shows and what the member does there. */
object Classes {
    /**
     * booking and ptCancelling hold the states of two separate dialog flows, so one snapshot also
     * carries how far each dialog has got.
     */
    data class State(
            val isBusy: Boolean,
            val tag: DbClassesTag?,
            val classes: List<ClassesDetails>,
            val today: LocalDate,
            val hasFilters: Boolean,
            val booking: ClassesBookingFlow.State,
            val isReminderDialogVisible: Boolean,
            val overlappingPt: OverlappingPt?,
            val ptCancelling: PtCancellingFlow.State,
            val daysWithClasses: Set<LocalDate>,
            val daysWithBookedClasses: Set<LocalDate>
    )

    /** The dialog telling [firstName] that the class overlaps the booked [training], offering to cancel it. */
    data class OverlappingPt(val firstName: String, val training: BookedPersonalTraining)

    sealed class Event {
        data class ChangeQuery(val query: String) : Event()
        /**
         * Carries only the id, while ClassesBookingFlow.Event.StartBooking needs
         * FullClassesDetails, so the id must be resolved to full details before the booking flow
         * sees it.
         */
        data class StartBooking(val classesId: Long) : Event()
        data class StartUnbooking(val classesId: Long) : Event()
        data class BookingAnswer(val confirm: Boolean) : Event()
        object ReloadClassesFinished : Event()
        data class ChooseDetails(val details: ClassesDetails) : Event()
        object RefreshClasses : Event()
        data class SelectDay(val date: LocalDate) : Event()
        data class LoadClassesForDate(val date: LocalDate) : Event()
        object OpenClassReminderSettings : Event()
        object HideClassReminderDialog : Event()
        object PtStartCancelling : Event()
        object HideOverlappingPtDialog : Event()
        /**
         * Wraps an event of the personal training cancelling flow so that it can travel through
         * this screen's event stream.
         */
        data class PtCancelling(val event: PtCancellingFlow.Event) : Event()
        object ChooseClassesFilter : Event()
    }
}
