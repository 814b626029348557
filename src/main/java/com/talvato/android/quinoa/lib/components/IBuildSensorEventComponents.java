package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

/**
 * Builds an event producer from its config section.
 */
public interface IBuildSensorEventComponents {

    IControlComponentSourceEventProducers build(ConfigSection configSection, AppContext appContext, QuinoaContext context);
}
