package com.talvato.android.quinoa.lib.visit;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.LocationResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;

/**
 * Receives the locations requested by PendingIntent (see LocationClientHandlerV3) and hands the
 * newest one to the visit detector, with the detect and visit type carried in the intent data.
 */
public class VisitLocationIntentService extends IntentService {

    public VisitLocationIntentService() {
        super(VisitLocationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !LocationResult.hasResult(intent)) {
            return;
        }
        Location location = LocationResult.extractResult(intent).getLastLocation();
        if (location == null) {
            return;
        }
        Sense360Internal.init(getApplicationContext());
        Uri data = intent.getData();
        DetectType detectType = data == null ? null : DetectType.fromName(data.getQueryParameter(VisitLocationRequest.DETECT_TYPE_KEY));
        VisitType visitType = data == null ? null : VisitType.fromName(data.getQueryParameter(VisitLocationRequest.VISIT_TYPE_KEY));
        VisitDetectorBuilder.build(new QuinoaContext(getApplicationContext())).locationUpdate(location, detectType, visitType);
    }
}
