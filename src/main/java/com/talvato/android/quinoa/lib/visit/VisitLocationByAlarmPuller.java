package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;

/**
 * Pulls locations while travelling: an alarm starts VisitLocationAlarmIntentService, which pulls a
 * location and sets the alarm for the next pull. All alarms share one PendingIntent, so a new
 * request replaces the one pending.
 */
public class VisitLocationByAlarmPuller {

    public static final Tracer TRACER = new Tracer(VisitLocationByAlarmPuller.class.getSimpleName());
    public static final int REQUEST_CODE = 201410142;

    public final QuinoaContext quinoaContext;
    public final AlarmManagerCompat alarmManagerCompat;
    public final TimeHelper timeHelper;

    public VisitLocationByAlarmPuller(QuinoaContext quinoaContext, AlarmManagerCompat alarmManagerCompat, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.alarmManagerCompat = alarmManagerCompat;
        this.timeHelper = timeHelper;
    }

    /**
     * Cancels the pending pulls; the first pull of the new request is due at once.
     */
    public void restartPeriodicUpdates(VisitLocationRequest request) {
        TRACER.trace("Restart periodic updates: " + request);
        cancelAllPendingUpdates();
        setAlarm(timeHelper.getCurrentTimeInMills(), request);
    }

    public void scheduleNextUpdate(VisitLocationRequest request) {
        setAlarm(timeHelper.getCurrentTimeInMills() + request.getAlarmIntervalMs(), request);
    }

    public void cancelAllPendingUpdates() {
        alarmManagerCompat.cancel(createPendingIntent(quinoaContext.createIntent(VisitLocationAlarmIntentService.class)));
    }

    private void setAlarm(long triggerAtMillis, VisitLocationRequest request) {
        Intent intent = quinoaContext.createIntent(VisitLocationAlarmIntentService.class).putExtras(request.toBundle());
        PendingIntent pendingIntent = createPendingIntent(intent);
        // From Android 12 exact alarms need the user's consent; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManagerCompat.alarmManager.canScheduleExactAlarms()) {
            alarmManagerCompat.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManagerCompat.setInexact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    private PendingIntent createPendingIntent(Intent intent) {
        return quinoaContext.createPendingIntent(intent, REQUEST_CODE);
    }
}
