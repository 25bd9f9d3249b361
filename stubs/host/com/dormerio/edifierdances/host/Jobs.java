package com.dormerio.edifierdances.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Stand-in for the system's job scheduler where it runs JobIntentService work (Robolectric's own
 * keeps the job and drops the work): each enqueued work item is kept, and {@link #run()} (called by
 * Phone) hands it to its service's onHandleWork on a worker thread, as the system does.
 * Installed for every test in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Queue<Object[]> WORK = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        WORK.add(new Object[] {job, work});
        return JobScheduler.RESULT_SUCCESS;
    }

    static void run() {
        Object[] w;
        while ((w = WORK.poll()) != null) {
            try {
                Class<?> type = Class.forName(((JobInfo) w[0]).getService().getClassName());
                Service service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                Intent intent = ((JobWorkItem) w[1]).getIntent();
                new Thread(() -> {
                    try {
                        work.invoke(service, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }, "job").start();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
