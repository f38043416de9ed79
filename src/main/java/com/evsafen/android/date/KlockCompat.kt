package com.evsafen.android.date

import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.days
import com.soywiz.klock.hours
import com.soywiz.klock.minutes
import com.soywiz.klock.until
import com.soywiz.klock.weeks

// klock 2.x keeps TimeSpan.fromX(Double) internal and has no DateTime.rangeTo: these give the date
// classes the Int forms and the range they call.
fun TimeSpan.Companion.fromDays(d: Int) = d.days
/**
 * Each maps an Int count to klock's unit extension, so callers pass whole numbers only.
 */
fun TimeSpan.Companion.fromHours(h: Int) = h.hours
fun TimeSpan.Companion.fromMinutes(m: Int) = m.minutes
fun TimeSpan.Companion.fromWeeks(w: Int) = w.weeks
/**
 * The range klock's until builds, running from this date up to o.
 */
operator fun DateTime.rangeTo(o: DateTime) = this until o
