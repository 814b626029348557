package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;

import java.util.Random;

/**
 * Decides how the data of a visit is collected. Nothing is collected at Home or Work. FAKE visits
 * never depart, so their data is not held for the departure; neither is a random share of the
 * other visits, the config's "skipOnDeparturePercent" (default 0).
 */
public class DataCollectionManager {

    public static final String SKIP_ON_DEPARTURE_PERCENT_KEY = "skipOnDeparturePercent";

    public final PersonalizedPlacesManager personalizedPlacesManager;
    public final LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker;
    public final Random random;

    public DataCollectionManager(PersonalizedPlacesManager personalizedPlacesManager,
                                 LocationForPersonalizedPlaceChecker locationForPersonalizedPlaceChecker, Random random) {
        this.personalizedPlacesManager = personalizedPlacesManager;
        this.locationForPersonalizedPlaceChecker = locationForPersonalizedPlaceChecker;
        this.random = random;
    }

    public DataCollectionStatus shouldCollectData(Visit visit, DataCollectionConfigType dataCollectionConfigType) {
        if (visit.getVisitType() == VisitType.FAKE) {
            return DataCollectionStatus.SKIP_ON_DEPARTURE;
        }
        Location location = visit.getLocation();
        if (location != null && locationForPersonalizedPlaceChecker.getPersonalizedPlace(location, personalizedPlacesManager.getPersonalizedPlaces()) != null) {
            return DataCollectionStatus.SKIP;
        }
        int skipOnDeparturePercent = ConfigProvider.INSTANCE.getDataCollectionConfigValue(dataCollectionConfigType,
                SKIP_ON_DEPARTURE_PERCENT_KEY, Integer.valueOf(0)).intValue();
        return random.nextInt(100) < skipOnDeparturePercent ? DataCollectionStatus.SKIP_ON_DEPARTURE : DataCollectionStatus.COLLECT;
    }
}
