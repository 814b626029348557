/*
 * Reconciles the device's advertising identifier and limit-ad-tracking setting with the values
 * UserDataManager has stored, and replaces the stored user id when they diverge. checkAdInfo is
 * the entry point. It fetches current info through DeviceServices and consults the manifest
 * meta-data flag via collectAdvertisingId. It then uses shouldResetUserId and
 * hasLimitAdTrackingEnabledChangedToFalse, both of which compare the fresh info against stored
 * values, to choose one of four outcomes. All persistence goes through the shared UserDataManager,
 * and exceptions are traced rather than thrown.
 */
package com.talvato.android.quinoa.lib.users;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.Tracer;

public class AdvertisingInfoChecker {
	public static final Tracer TRACER = new Tracer(AdvertisingInfoChecker.class.getSimpleName());
    /**
     * Amount subtracted from the stored creation timestamp whenever checkAdInfo re-saves a user
     * id. A stored timestamp of 5000 is rewritten as 4000, and an absent one (read as 0) becomes
     * -1000.
     */
    public static final int TIME_DELTA_MS = 1000;

    public QuinoaContext quinoaContext;
    public DeviceServices deviceServices;
    public UserDataManager userDataManager;

    public AdvertisingInfoChecker(QuinoaContext quinoaContext, DeviceServices deviceServices, UserDataManager userDataManager) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
        this.userDataManager = userDataManager;
    }

    /**
     * Decides from the application meta-data whether the advertising id may be stored. A missing
     * meta-data bundle or missing flag means yes, and the enabled string means yes. The disabled
     * string means no, and any other value or any exception also means no, with those last two
     * traced as errors. The resource strings are compared with equals, so matching is exact and
     * case-sensitive.
     */
    private boolean collectAdvertisingId(){
        String advIdManifestFlag = quinoaContext.getContext().getString(R.string.advertising_id_manifest_flag);
        String advIdEnabled = quinoaContext.getContext().getString(R.string.advertising_id_enable);
        String advIdDisabled = quinoaContext.getContext().getString(R.string.advertising_id_disable);

        boolean collectAdvId = true;
        try {
            Bundle metaData = quinoaContext.getApplicationMetaData();
            if(metaData != null){
                String advertisingIdFlag = metaData.getString(advIdManifestFlag);

                if(advertisingIdFlag == null){
                    TRACER.trace("AdvertisingID manifest flag missing, return true ");
                }else if(advIdEnabled.equals(advertisingIdFlag)){
                    TRACER.trace("AdvertisingID manifest flag enabled, return true ");
                }else if(advIdDisabled.equals(advertisingIdFlag)){
                    TRACER.trace("AdvertisingID manifest flag disabled, return false ");
                    collectAdvId = false;
                }else {
                    collectAdvId = false;
                    TRACER.traceError(new Exception("AdvertisingID manifest flag invalid value, return false"));
                }

            }else{
                TRACER.trace("Application Manifest does not contain any meta-data fields, AdvertisingID flag is missing, return true");
            }
        }catch(Exception e){
            collectAdvId = false;
            TRACER.traceError(new Exception("AdvertisingID manifest flag exception, return false. Exception: " + e.getLocalizedMessage()));
        }

        return collectAdvId;
    }

    /**
     * Does nothing when no info is returned. The collection flag is checked only after the info is
     * fetched, so the limit-ad-tracking setting is still saved when the id itself is not.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkAdInfo() {
		TRACER.trace("Checking Advertising Info");

		try {
			AdvertisingIdClient.Info adInfo = deviceServices.getAdvertisingIdClientInfo(quinoaContext.getContext().getApplicationContext());
			if (adInfo != null) {
                boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();


                boolean collectAdvertisingId = collectAdvertisingId();
                if(!collectAdvertisingId){
                    // An empty id is stored in place of the real one. If collection is enabled
                    // later, shouldResetUserId sees the stored empty id differ from the device id
                    // and a new user id is generated.
                    userDataManager.saveAdvertisingInfo("", isLimitAdTrackingEnabled);
                    TRACER.trace("AdvertisingID manifest flag marked disabled: Saving limitAdTrackingEnabled = " + isLimitAdTrackingEnabled);
                    return;
                }

				String currentAdUserId = adInfo.getId();

				// Branch order matters: a reset takes precedence over the
				// limit-tracking-turned-off case. The first-time save is reached only when no
				// advertising info is stored, because both earlier checks require stored info.
				if (shouldResetUserId(adInfo)) {
					// we have new ad id info, so we should generate a new
					// user_id
					String userId = deviceServices.generateAndSaveSenseId();
					TRACER.trace("AdvertisingId Info changed, generating new user id " + userId);
					TRACER.trace("Saving user id and " + currentAdUserId + " and limitAdTrackingEnabled = " + isLimitAdTrackingEnabled);
                    // Back-dates from the previously stored creation timestamp rather than from
                    // the current time; saveUserId also strips spaces from the id and lowercases
                    // it.
                    long creationTimestamp = userDataManager.getCreationTimestamp() - TIME_DELTA_MS;
                    userDataManager.saveUserId(userId, creationTimestamp);
					userDataManager.saveAdvertisingInfo(currentAdUserId, isLimitAdTrackingEnabled);
				} else if (hasLimitAdTrackingEnabledChangedToFalse(adInfo)) {
					// limit ad tracking has been turned off, so the current
					// user id is kept
					TRACER.trace("Saving " + currentAdUserId + " and limitAdTrackingEnabled = " + isLimitAdTrackingEnabled);
                    long creationTimestamp = userDataManager.getCreationTimestamp() - TIME_DELTA_MS;
                    // Re-saves the existing user id, changing only its creation timestamp to the
                    // earlier value.
                    userDataManager.saveUserId(userDataManager.getUserId(), creationTimestamp);
					userDataManager.saveAdvertisingInfo(currentAdUserId, isLimitAdTrackingEnabled);
				} else if (!userDataManager.hasAdvertisingInfo()) {
					// this is the first time that we have ad id info, so save
					// it
					userDataManager.saveAdvertisingInfo(currentAdUserId, isLimitAdTrackingEnabled);
					TRACER.trace("Saving " + currentAdUserId + " and limitAdTrackingEnabled = " + isLimitAdTrackingEnabled + " for the first time");
				} else {
					// maintain current state
					TRACER.trace("Nothing has changed");
				}
			}
		} catch (Exception ex) {
			TRACER.traceError(ex);
		}
	}

	/**
	 * True only when stored info exists, the stored flag is true, and the device now reports
	 * false.
	 */
	private boolean hasLimitAdTrackingEnabledChangedToFalse(AdvertisingIdClient.Info adInfo) {
		return userDataManager.hasAdvertisingInfo() && userDataManager.isLimitAdTrackingEnabled() && !adInfo.isLimitAdTrackingEnabled(); 
	}
	
	/**
	 * True when stored info exists and either limit tracking went from off to on or the device id
	 * no longer equals the stored one. A stored empty id written while collection was disabled
	 * also counts as a mismatch.
	 */
	private boolean shouldResetUserId(AdvertisingIdClient.Info adInfo) {
		return userDataManager.hasAdvertisingInfo() && 
				// limit ad tracking setting has changed from false to true
				(!userDataManager.isLimitAdTrackingEnabled() && adInfo.isLimitAdTrackingEnabled() ||
				// or the ad user id has changed
				!userDataManager.getAdUserId().equals(adInfo.getId()));
	}
}
