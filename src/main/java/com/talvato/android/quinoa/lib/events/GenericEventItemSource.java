package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.AppContext;

/**
 * Represents a unit of general SDK information.
 */
public class GenericEventItemSource implements ISourceEventData {

    /**
     * Returns the same AppContext on every call, unlike GeneralEventItemSource, which builds a new
     * one each time.
     */
    public AppContext appContext;
    public String name;

    /**
     * Creates an general event item source using the specified name and app context.
     *
     * @param appContext to use to provide information of the current configuration
     * @param name to use for this item
     */
    public GenericEventItemSource(AppContext appContext, String name)
    {
        this.appContext = appContext;
        this.name = name;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return name;
    }
}
