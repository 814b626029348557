/*
 * Decides whether stored errors can be uploaded and, if so, hands them to an ErrorUploader. The
 * public uploadErrors reads the current config and runs three checks: config settings are present,
 * the general section holds an error-uploading url, and the user id is not empty. It then records
 * the run time under TAG with the ScheduledServiceManager, whether or not anything was sent. The
 * config lookup and the uploader creation go through public methods, so they can be overridden.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import android.text.TextUtils;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public class ErrorUploadingTask
{
    public static final String TAG = ErrorUploadingTask.class.getSimpleName();

    public final ErrorManager errorManager;
    public final DeviceServices deviceServices;
    public final UserDataManager userDataManager;
    public final Tracer tracer;
    public final ScheduledServiceManager scheduledServiceManager;
    public final QuinoaContext quinoaContext;

    public ErrorUploadingTask(ErrorManager errorManager,
                       DeviceServices deviceServices,
                       UserDataManager userDataManager,
                       Tracer tracer,
                       ScheduledServiceManager scheduledServiceManager,
                       QuinoaContext quinoaContext)
    {
        this.errorManager = errorManager;
        this.deviceServices = deviceServices;
        this.scheduledServiceManager = scheduledServiceManager;
        this.userDataManager = userDataManager;
        this.tracer = tracer;
        this.quinoaContext = quinoaContext;
    }

    private void uploadErrors(final ConfigSettingsStatusResult configSettingsStatusResult)
    {
        // A null result and a result without sensor settings are both treated as having no config,
        // and the run ends early with only a trace.
        if (configSettingsStatusResult == null || configSettingsStatusResult.getSensorConfigSettings() == null)
        {
            tracer.trace("Not sending errors. No config settings.");
            return;
        }

        // Looks up the general section under the string form of GeneralConfigType.ERROR_UPLOADING.
        // A missing section and a section without a "url" value lead to the same early return.
        final GeneralConfigSection generalConfigSection = configSettingsStatusResult.getSensorConfigSettings().getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
        final String url = generalConfigSection == null ? null : generalConfigSection.getStringValue("url");
        if (url == null)
        {
            tracer.trace("Not sending errors. No url in General section of configs.");
            return;
        }
        final String userId = userDataManager.getUserId();
        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(userId))
        {
            tracer.trace("Not sending errors. No user id.");
            return;
        }
        // getErrorsAndClear is called only after every check has passed, so a run that returns
        // early never touches the stored errors.
        getErrorUploader(quinoaContext, url, userId, deviceServices.getGooglePlayServicesVersion()).sendErrors(errorManager.getErrorsAndClear());
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult()
    {
        return ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
    }

    public ErrorUploader getErrorUploader(final QuinoaContext quinoaContext,
                                   final String url,
                                   final String userId,
                                   final int gmsVersion)
    {
        return new ErrorUploader(quinoaContext, url, userId, gmsVersion);
    }

    public void uploadErrors()
    {
        uploadErrors(getConfigSettingsStatusResult());
        // The last execution time is saved after every call that returns normally, including runs
        // that stopped at a check.
        scheduledServiceManager.saveLastExecutionTime(TAG);
    }
}
