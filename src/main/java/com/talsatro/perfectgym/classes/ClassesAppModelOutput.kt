/*
 * Pairs the classes app output with the stream of app commands it produces.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.ClassesAppOutput
import io.reactivex.Observable

data class ClassesAppModelOutput(val output: ClassesAppOutput, val commandS: Observable<AppCommand>)
