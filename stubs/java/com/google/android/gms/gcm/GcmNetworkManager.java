// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (play-services-gcm).
// play-services-gcm is not served by the Maven registry, and the scheduler behind it is an engine
// inside the Play services app, which these machines lack. This one records the tasks scheduled
// and cancelled, per application for the life of the process; it starts nothing by itself. A
// task runs when its GcmTaskService is started with GcmTaskService.SERVICE_ACTION_EXECUTE_TASK
// (see there), after which a finished one-off task leaves the record. In the SDK only
// jobs/SenseJobScheduler, which nothing constructs, schedules GCM tasks; its live jobs go through
// WorkManager.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    /** One manager per application (weakly keyed by its Context). */
    private static final Map<Context, GcmNetworkManager> INSTANCES = new WeakHashMap<>();

    /** Scheduled tasks by service class name and tag. */
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private GcmNetworkManager() {
    }

    public static GcmNetworkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (application == null) {
            application = context;
        }
        synchronized (INSTANCES) {
            GcmNetworkManager instance = INSTANCES.get(application);
            if (instance == null) {
                instance = new GcmNetworkManager();
                INSTANCES.put(application, instance);
            }
            return instance;
        }
    }

    public void schedule(Task task) {
        String key = key(task.getServiceName(), task.getTag());
        synchronized (tasks) {
            // Without updateCurrent a task already scheduled under the same tag is kept.
            if (task.isUpdateCurrent() || !tasks.containsKey(key)) {
                tasks.put(key, task);
            }
        }
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        String prefix = key(service.getName(), "");
        synchronized (tasks) {
            Iterator<String> keys = tasks.keySet().iterator();
            while (keys.hasNext()) {
                if (keys.next().startsWith(prefix)) {
                    keys.remove();
                }
            }
        }
    }

    /** Called by GcmTaskService when a run ends; a one-off task that will not be retried is done. */
    void taskFinished(String serviceName, String tag, int result) {
        String key = key(serviceName, tag);
        synchronized (tasks) {
            if (tasks.get(key) instanceof OneoffTask && result != RESULT_RESCHEDULE) {
                tasks.remove(key);
            }
        }
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "\n" + tag;
    }
}
