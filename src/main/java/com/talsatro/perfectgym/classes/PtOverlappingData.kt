package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.data.BookedPersonalTraining
import com.talsatro.perfectgym.data.FullClassesDetails

/** A class the member starts booking and the booked personal training it overlaps, if any. */
data class PtOverlappingData(val classes: FullClassesDetails, val bookedPersonalTraining: BookedPersonalTraining?)
