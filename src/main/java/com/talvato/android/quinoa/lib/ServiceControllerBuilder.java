/*
 * Makes a ServiceController over new SdkManager and UserDataManager objects for the context and
 * the shared ConfigProvider.INSTANCE.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ServiceControllerBuilder
{
    public static ServiceController build(QuinoaContext quinoaContext)
    {
        return new ServiceController(new SdkManager(quinoaContext), new UserDataManager(quinoaContext), ConfigProvider.INSTANCE);
    }
}
