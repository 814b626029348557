package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Represents general SDK information as a unit
 */
public class GeneralEventItemSource implements ISourceEventData
{
    /**
     * Source for events not tied to a visit. Its parent event type is always GENERAL.
     */
    public final QuinoaContext quinoaContext;
    public final int configId;

    /**
     * Creates general event item source for information not tied to a visit
     *
     * @param quinoaContext   to access context information from
     * @param configId        generic config to provide for these items
     */
    public GeneralEventItemSource(QuinoaContext quinoaContext, int configId)
    {
        this.quinoaContext = quinoaContext;
        this.configId = configId;
    }

    @Override
    public AppContext getAppContext()
    {
        // User ids are read fresh on every call, so changes to user or ad data show up in the next
        // event written.
        final UserDataManager userDataManager = new UserDataManager(quinoaContext);
        final String userId = userDataManager.getUserId();

        return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(), userId, ParentEventTypes.GENERAL)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    @Override
    public String getName()
    {
        // Shares its name with GeneralEventLogger so events logged there are labelled with the
        // logger's tag.
        return GeneralEventLogger.TAG;
    }
}
