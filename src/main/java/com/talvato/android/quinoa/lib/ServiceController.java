package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Decides whether the SDK's scheduled work may run: the SDK is started, has a user id and the
 * server has not switched it off.
 */
public class ServiceController
{
    private final SdkManager sdkManager;
    private final UserDataManager userDataManager;
    private final ConfigProvider configProvider;

    public ServiceController(SdkManager sdkManager, UserDataManager userDataManager, ConfigProvider configProvider)
    {
        this.sdkManager = sdkManager;
        this.userDataManager = userDataManager;
        this.configProvider = configProvider;
    }

    public boolean serviceIsAvailableForRunning()
    {
        if (!sdkManager.isSdkStarted() || !userDataManager.hasUserId())
        {
            return false;
        }
        ConfigSettingsStatusResult config = configProvider.getConfigSettingsStatusResult();
        return config == null || !config.hasSdkActiveValue() || config.isSdkActive();
    }
}
