/*
 * Runs error re-uploading as a GcmNetworkManager task. runTask builds a fresh ErrorUploadingTask
 * from collaborators bound to the current QuinoaContext, calls uploadErrors, and then reports
 * RESULT_SUCCESS whatever the upload did. The error manager and the scheduled service manager come
 * from package-private, non-final factory methods that subclasses in the package can override. The
 * device services are created inline, and the user data manager comes from the base class.
 */
package com.talvato.android.quinoa.lib.errors.upload;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.errors.ErrorManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * This service is run to check if any errors need to be re-uploaded.
 */
public class ErrorUploadingGcmService extends BaseGcmTaskService {
    public static final String TAG = ErrorUploadingGcmService.class.getSimpleName();

    @Override
    public int runTask(final TaskParams taskParams) {
        getErrorUploadingTask().uploadErrors();
        // RESULT_SUCCESS is returned unconditionally, so this task never asks GcmNetworkManager to
        // retry through its result.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void initializeTask(final QuinoaContext quinoaContext) {
    }

    @Override
    public void destroyTask() {
    }

    /**
     * Every call builds new collaborators; tracer is the inherited field and is passed through
     * unchanged.
     */
    ErrorUploadingTask getErrorUploadingTask() {
        ErrorManager errorManager = getErrorManager(getQuinoaContext());
        DeviceServices deviceServices = new DeviceServices(getQuinoaContext());
        UserDataManager userDataManager = getUserDataManager(getQuinoaContext());
        ScheduledServiceManager scheduledServiceManager = getScheduledServiceManager(getQuinoaContext());
        return new ErrorUploadingTask(errorManager, deviceServices, userDataManager, tracer, scheduledServiceManager,
                getQuinoaContext());
    }

    ErrorManager getErrorManager(final QuinoaContext quinoaContext) {
        return new ErrorManager(quinoaContext);
    }

    ScheduledServiceManager getScheduledServiceManager(final QuinoaContext quinoaContext) {
        return new ScheduledServiceManager(quinoaContext, new TimeHelper());
    }
}
