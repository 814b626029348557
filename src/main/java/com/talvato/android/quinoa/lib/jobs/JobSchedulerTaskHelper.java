package com.talvato.android.quinoa.lib.jobs;

import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.PersistableBundle;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.BundleUtil;

public final class JobSchedulerTaskHelper {

	public static final int CLASS_HASHCODE_TO_JOBID_PERIODIC_OFFSET = 1;
	public static final long NO_DELAY = 0L;

	/**
	 * Delayed job between half and all of the interval. For example, 600 s gives a minimum latency
	 * of 300000 ms and a deadline of 600000 ms. It uses the periodic job id, so scheduling it
	 * replaces a periodic job of the same class. The job persists across reboots.
	 */
	public static JobInfo buildDelayedTask(SenseJobRequest request, QuinoaContext quinoaContext) {
		String className = request.getJobServiceClass().getName();
		int jobId = getPeriodicJobid(request.getJobServiceClass());
		ComponentName serviceName = new ComponentName(quinoaContext.getContext(), className);

		return new JobInfo.Builder(jobId, serviceName)
				.setMinimumLatency(request.getIntervalMs() / 2)
				.setOverrideDeadline(request.getIntervalMs())
				.setRequiredNetworkType(request.getNetworkTypeRequired())
				.setRequiresCharging(request.requiresCharging())
				.setExtras(BundleUtil.toPersistableBundle(request.getBundle()))
				.setPersisted(true)
				.build();
	}

	public static JobInfo buildPeriodicTask(SenseJobRequest request, QuinoaContext quinoaContext) {
		String className = request.getJobServiceClass().getName();
		int jobId = getPeriodicJobid(request.getJobServiceClass());
		ComponentName serviceName = new ComponentName(quinoaContext.getContext(), className);
		return new JobInfo.Builder(jobId, serviceName)
				.setPeriodic(request.getIntervalMs(), request.getIntervalMs())
                .setRequiredNetworkType(request.getNetworkTypeRequired())
				.setRequiresCharging(request.requiresCharging())
				.setExtras(BundleUtil.toPersistableBundle(request.getBundle()))
				.setPersisted(true)
				.build();
	}

	/**
	 * Runs as soon as constraints allow, with zero latency, and a zero deadline only when nothing
	 * is required. With requiresNetwork false, no network constraint is set.
	 */
	public static JobInfo buildOneShotJobInfo(Class<? extends JobService> jobService,
                                              PersistableBundle data,
                                              QuinoaContext quinoaContext,
                                              boolean requiresNetwork,
                                              boolean requiresCharging) {

        int jobId = getOneShotJobid(jobService);
		ComponentName serviceName = new ComponentName(quinoaContext.getContext(), jobService);
		JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName)
				.setMinimumLatency(NO_DELAY)
				.setExtras(data);

        // A deadline would run the job whatever its constraints, so it is set only without them.
        if (!requiresNetwork && !requiresCharging) {
            builder.setOverrideDeadline(NO_DELAY);
        }

        if (requiresNetwork) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

		builder.setRequiresCharging(requiresCharging);

		return builder.build();
	}

    /**
     * One less than the one-shot id, so periodic and one-shot jobs of a class never share an id
     * and never replace each other. Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
     */
    public static int getPeriodicJobid(Class<? extends JobService> jobService) {
        return jobService.getCanonicalName().hashCode() - CLASS_HASHCODE_TO_JOBID_PERIODIC_OFFSET;
    }

    public static int getOneShotJobid(Class<? extends JobService> jobService) {
        return jobService.getCanonicalName().hashCode();
    }
}
