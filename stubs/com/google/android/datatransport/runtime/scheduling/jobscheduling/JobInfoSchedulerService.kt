// Stand-in for datatransport's job service, which no registry we reach serves: it finishes each
// job on the main looper through DispatchTask kind 12.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchTask

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Handler(Looper.getMainLooper()).post(DispatchTask(12, this, params))
        return true
    }

    override fun onStopJob(params: JobParameters) = false
}
