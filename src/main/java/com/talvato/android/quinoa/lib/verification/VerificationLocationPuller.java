/*
 * Runs a verification location pull. triggerLocationPulling starts monitoring through the location
 * client handler with the paired VerificationLocationCallback, and that callback reports back
 * through the ILocationPullerCallback methods implemented here. A successful result triggers a
 * fake visit through DataCollectionVerification. Any result or an unavailability signal stops
 * monitoring, so a pull ends after its first reported outcome.
 */
package com.talvato.android.quinoa.lib.verification;

import com.google.android.gms.location.LocationRequest;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;

public class VerificationLocationPuller implements ILocationPullerCallback {
	public final static Tracer TRACER = new Tracer(VerificationLocationPuller.class.getSimpleName());
	public final QuinoaContext quinoaContext;
	public final VerificationLocationCallback locationCallback;
	public final ILocationClientHandler locationClientHandler;
	/**
	 * One minute and one second in milliseconds, read through the getters below when the request
	 * is built.
	 */
	public final long locRequestExpirationMs = TimeConstants.MINUTE.numMs(1);
	public final long locRequestIntervalMs = TimeConstants.SECOND.numMs(1);

	public VerificationLocationPuller(QuinoaContext quinoaContext, ILocationClientHandler locationClientHandler, VerificationLocationCallback locationCallback) {
		this.quinoaContext = quinoaContext;
		this.locationClientHandler = locationClientHandler;
		this.locationCallback = locationCallback;
		// Registers this object as the callback's listener; without it the callback would fail on
		// its first event.
		locationCallback.setVerificationLocationPullerCallback(this);
	}

	public DataCollectionVerification getDataCollectionVerification() {
		return DataCollectionVerificationBuilder.build(quinoaContext);
	}

	public long getLocRequestExpirationMs() {
		return locRequestExpirationMs;
	}

	public long getLocRequestIntervalMs() {
		return locRequestIntervalMs;
	}

	public void triggerLocationPulling() {
		long locationRequestExpiryTime = getLocRequestExpirationMs();
		long locationRequestInterval = getLocRequestIntervalMs();
		final LocationRequest locRequest = LocationRequest.create();
		// The one-minute expiry goes to the expiration duration, and the one-second interval goes
		// to both the fastest and the regular interval.
		locRequest.setExpirationDuration(locationRequestExpiryTime);
		// Balanced-power priority accepts lower accuracy in exchange for lower battery use.
		locRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locRequest.setFastestInterval(locationRequestInterval);
		locRequest.setInterval(locationRequestInterval);
		// The callback passed here is the same instance that cleanup passes to
		// stopMonitoringLocation, which ties the start of monitoring to its stop.
		locationClientHandler.startMonitoringLocation(quinoaContext, locRequest, locationCallback, null);
	}

	public void cleanup() {
		TRACER.trace("cleanup");
		locationClientHandler.stopMonitoringLocation(quinoaContext, locationCallback);
	}

	@Override
	public void onLocationUnavailability() {
		cleanup();
	}

	@Override
	public void onLocationResult(boolean wasSuccessful) {
		// The fake visit is triggered before cleanup, and cleanup runs whether or not a location
		// was found.
		if (wasSuccessful) {
			DataCollectionVerification verification = getDataCollectionVerification();
			verification.triggerFakeVisit();
		}
		cleanup();
	}

}
