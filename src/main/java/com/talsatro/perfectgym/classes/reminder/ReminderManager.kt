/*
 * Schedules class reminders as exact alarms and shows each one as a notification when it fires.
 * Every call to schedule receives the full reminder list. It cancels the alarms whose ids were
 * saved by the previous call but are no longer due, sets one alarm per future reminder, and saves
 * the new id set in shared preferences. Each alarm's broadcast carries the class title and start
 * time as extras, and ClassReminderReceiver builds the notification from them.
 */
package com.talsatro.perfectgym.classes.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.data.ClassReminder
import com.talsatro.perfectgym.util.CLASS_REMINDER_CHANNEL_ID
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.log
import java.util.Date

private const val KEY_IDS = "classesIds"
private const val EXTRA_TITLE = "title"
private const val EXTRA_START = "start"
/**
 * FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so rescheduling a class
 * updates its title and start time instead of keeping the old ones.
 */
private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/** One exact alarm per class reminder; ClassReminderReceiver shows it. Remembers the scheduled ids to cancel them later. */
class ReminderManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("class_reminders", Context.MODE_PRIVATE)

    /** Schedules the [reminders] still to come and cancels every other one. */
    fun schedule(reminders: List<ClassReminder>) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        val due = reminders.filter { it.remindAt.toEpochMilli() > now }
        val ids = due.map { it.classesId.toString() }.toSet()
        // Cancelling rebuilds the intent without extras. It still matches the scheduled alarm
        // because PendingIntent matching compares the request code and data URI, not the extras.
        prefs.getStringSet(KEY_IDS, emptySet())!!.minus(ids).forEach { alarms.cancel(intent(it.toLong(), null)) }
        due.forEach {
            // A failure to set an alarm is only logged, so the remaining reminders are still set,
            // and the failed id is still saved with the others.
            runCatching { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it.remindAt.toEpochMilli(), intent(it.classesId, it)) }
                    .onFailure { e -> log("reminder: $e", LogLevel.ERROR) }
        }
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
    }

    /**
     * The class id is used both as the request code, truncated to Int, and in the data URI, so
     * each class gets its own PendingIntent.
     */
    private fun intent(classesId: Long, reminder: ClassReminder?) = PendingIntent.getBroadcast(context, classesId.toInt(),
            Intent(context, ClassReminderReceiver::class.java).setData(Uri.parse("reminder://classes/$classesId")).apply {
                reminder?.let { putExtra(EXTRA_TITLE, it.title).putExtra(EXTRA_START, it.startDate.toEpochMilli()) }
            }, FLAGS)
}

/** Shows a class reminder on the class reminder channel; a tap opens the app. */
class ClassReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CLASS_REMINDER_CHANNEL_ID,
                    context.getString(R.string.class_reminder_channel), NotificationManager.IMPORTANCE_HIGH))
            Notification.Builder(context, CLASS_REMINDER_CHANNEL_ID)
        } else @Suppress("DEPRECATION") Notification.Builder(context)
        val start = DateFormat.getTimeFormat(context).format(Date(intent.getLongExtra(EXTRA_START, 0)))
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.let { PendingIntent.getActivity(context, 0, it, FLAGS) }
        // The notification id is the class id parsed from the URI's last segment, so a later
        // reminder for the same class replaces the earlier notification. A segment that does not
        // parse falls back to 0.
        manager.notify(intent.data?.lastPathSegment?.toIntOrNull() ?: 0, builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(context.getString(R.string.class_reminder_text, start))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build())
    }
}
