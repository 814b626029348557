/*
 * Receives location updates for the verification flow and reports each outcome to an
 * ILocationPullerCallback that is set after construction. An unavailable-location signal is
 * traced, shown to the user as a notification, and forwarded. A location result is reduced to
 * whether a last location was present.
 */
package com.talvato.android.quinoa.lib.verification;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;

public class VerificationLocationCallback extends LocationCallback {
	
	public static final Tracer TRACER = new Tracer(VerificationLocationCallback.class.getSimpleName());
	public final QuinoaContext quinoaContext;
	
	public ILocationPullerCallback locationPullerCallback;

	public VerificationLocationCallback(QuinoaContext quinoaContext) {
		this.quinoaContext = quinoaContext;
	}
	
	public void setVerificationLocationPullerCallback(ILocationPullerCallback locationPullerCallback) {
		this.locationPullerCallback = locationPullerCallback;
	}

	@Override
	public void onLocationAvailability(LocationAvailability availability) {
		doActionOnLocationAvailability(availability.isLocationAvailable());
	}

	/**
	 * The listener must be set before any event arrives, because it is dereferenced without a null
	 * check; VerificationLocationPuller sets it in its constructor. Signals reporting that
	 * location is available are ignored.
	 */
	public void doActionOnLocationAvailability(boolean availability) {
		if (!availability) {
			TRACER.traceError(new RuntimeException("Location services not available. Please check location settings."));
			getDataCollectionVerification().showNotification("Location services not available. Please check location settings.", false);
			locationPullerCallback.onLocationUnavailability();
		}
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		Location location = locationResult.getLastLocation();
		
		if (location == null) {
			TRACER.traceError(new RuntimeException("No location received, either location pull timeout or no cached location available."));
		} else {
			TRACER.trace("Location found");
		}
		
		// Only success or failure is passed on; the Location itself is not forwarded.
		locationPullerCallback.onLocationResult(location != null);
	}

	/**
	 * Builds a new verification object on every call rather than keeping one.
	 */
	public DataCollectionVerification getDataCollectionVerification() {
		return DataCollectionVerificationBuilder.build(quinoaContext);
	}

}
