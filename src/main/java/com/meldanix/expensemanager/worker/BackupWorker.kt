/*
 * Runs a backup as WorkManager work by binding to BackupHeadlessJsTaskService and suspending until
 * the headless JS task reports that it has finished or the service disconnects. doWork delegates
 * to runBackup, which uses suspendCoroutine to turn the bind callbacks into a single coroutine
 * result. In the code shown the continuation is only resumed with Result.success, and a shared
 * flag makes sure the resume and the unbind happen just once.
 */
package com.meldanix.expensemanager.worker

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BackupWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d("FeatureAutoSync", "BackupWorker doWork()")
        return runBackup()
    }

    private suspend fun runBackup(): Result =
        suspendCoroutine { continuation ->
            val intent = Intent(applicationContext, BackupHeadlessJsTaskService::class.java)
            Log.d("FeatureAutoSync", "runHeadlessJsTask Will start executing Headless JS BackgroundUploadTaskService service")
            // Both callbacks share this flag; resuming a continuation twice throws, so the first
            // completion wins and any later one only logs.
            var finished = false
            val connection =
                object : ServiceConnection {
                    private fun onAfterServiceDone(loc: String) {
                        if (!finished) {
                            finished = true
                            Log.d("FeatureAutoSync", "$loc -  onAfterServiceDone true Will unbind from headless js service")
                            // Releases the binding made by bindService below, using this
                            // connection object.
                            applicationContext.unbindService(this)
                            continuation.resume(Result.success())
                        } else {
                            Log.d(
                                "FeatureAutoSync",
                                "$loc - onAfterServiceDone $finished Will not unbind from headless js service because already unbound previously",
                            )
                        }
                    }

                    override fun onServiceConnected(
                        name: ComponentName,
                        service: IBinder,
                    ) {
                        Log.d("FeatureAutoSync", "onServiceConnected")
                        // The cast relies on the service returning its LocalBinder from onBind;
                        // startTask receives the same intent plus a callback that completes the
                        // work when the task finishes.
                        val binder: BackupHeadlessJsTaskService.LocalBinder = service as BackupHeadlessJsTaskService.LocalBinder
                        binder.startTask(intent) {
                            onAfterServiceDone("onServiceConnected:startRunning:onFinish")
                        }
                    }

                    override fun onServiceDisconnected(name: ComponentName) {
                        // If the service disconnects before the task reports completion, the work
                        // still completes with success.
                        onAfterServiceDone("onServiceDisconnected")
                    }
                }
            Log.d("FeatureAutoSync", "Will bind to service")
            // BIND_AUTO_CREATE creates the service if it is not already running, and the coroutine
            // stays suspended until one of the callbacks above reaches onAfterServiceDone.
            applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // onAfterServiceDone will handle resume and unbind
        }.also {
            // This runs after the continuation resumes, just before the Result is returned to
            // doWork.
            Log.d("FeatureAutoSync", "Will return from BackgroundUploadTaskWorker")
        }
}
