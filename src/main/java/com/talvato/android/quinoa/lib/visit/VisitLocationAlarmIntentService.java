package com.talvato.android.quinoa.lib.visit;

import android.app.IntentService;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;

/**
 * Started by the alarms of VisitLocationByAlarmPuller: sets the next alarm, then pulls a location
 * for the visit detector.
 */
public class VisitLocationAlarmIntentService extends IntentService {

    public static final long DEFAULT_ALARM_INTERVAL_MS = TimeConstants.MINUTE.numMs(2);

    public VisitLocationAlarmIntentService() {
        super(VisitLocationAlarmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Sense360Internal.init(getApplicationContext());
        QuinoaContext quinoaContext = new QuinoaContext(getApplicationContext());
        VisitLocationRequest request = VisitLocationRequest.from(intent.getExtras());
        // The next alarm is set before the pull, so a failed pull does not end the chain.
        new VisitLocationByAlarmPuller(quinoaContext, new AlarmManagerCompat(quinoaContext.getAlarmManager()), new TimeHelper())
                .scheduleNextUpdate(request);
        VisitDetectorBuilder.build(quinoaContext).requestLocation(request);
    }
}
