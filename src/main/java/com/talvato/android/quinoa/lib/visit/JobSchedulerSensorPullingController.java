/*
 * Schedules one end-of-pulling signal and forwards it to the finish callback. On Android 7 and
 * later, start sets a wakeup alarm whose listener the alarm manager runs on the main-thread
 * handler; earlier versions post a delayed runnable to that handler. Each start cancels the
 * pending end first, so only the latest duration counts. The callback is set separately and may be
 * null, in which case the end is only traced.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Ends the sensor pulling after its duration: an alarm (a delayed post before Android 7, which
 * has no alarm listeners) calls the finish callback on the main thread.
 */
public class JobSchedulerSensorPullingController {

    public static final Tracer TRACER = new Tracer(JobSchedulerSensorPullingController.class.getSimpleName());
    public static final String ALARM_TAG = "SensorPullingFinish";

    public final AlarmManager alarmManager;
    public final TimeHelper timeHelper;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks gets the very instance postDelayed was given; a method
     * reference made anew at each use might not match it.
     */
    public final Runnable finishRunnable = this::onPullingFinished;
    /**
     * Made on first use, since the listener type exists only from Android 7.
     */
    public AlarmManager.OnAlarmListener alarmListener;
    public IFinishCallback finishCallback;

    public JobSchedulerSensorPullingController(AlarmManager alarmManager, TimeHelper timeHelper) {
        this.alarmManager = alarmManager;
        this.timeHelper = timeHelper;
    }

    public void setFinishCallback(IFinishCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    /**
     * Replaces a pending end.
     */
    public void start(long durationMs) {
        cancel();
        TRACER.trace("Sensor pulling ends in " + durationMs + " ms");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The listener is made once and reused, so cancel can hand the alarm manager the same
            // object that set the alarm.
            if (alarmListener == null) {
                alarmListener = this::onPullingFinished;
            }
            // The trigger time is wall-clock: current time plus the duration, e.g. 60000 ms from
            // now. RTC_WAKEUP wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeHelper.getCurrentTimeInMills() + durationMs, ALARM_TAG, alarmListener, handler);
        } else {
            handler.postDelayed(finishRunnable, durationMs);
        }
    }

    public void cancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (alarmListener != null) {
                alarmManager.cancel(alarmListener);
            }
        } else {
            handler.removeCallbacks(finishRunnable);
        }
    }

    private void onPullingFinished() {
        TRACER.trace("Sensor pulling finished");
        if (finishCallback != null) {
            finishCallback.finish();
        }
    }
}
