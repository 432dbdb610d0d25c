/*
 * Binding gives a LocalBinder whose startTask keeps a callback and starts the BackgroundUploadTask
 * JavaScript task. When React Native reports a task finished, the callback runs once and is
 * cleared. Only one callback is held, so a second startTask before the first task ends replaces
 * the first callback.
 */
package com.meldanix.expensemanager.worker

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/** Runs the backup as a headless JavaScript task; BackupWorker binds it and waits for the task. */
class BackupHeadlessJsTaskService : HeadlessJsTaskService() {
    private var onFinish: (() -> Unit)? = null

    inner class LocalBinder : Binder() {
        fun startTask(
            intent: Intent,
            onFinish: () -> Unit,
        ) {
            this@BackupHeadlessJsTaskService.onFinish = onFinish
            this@BackupHeadlessJsTaskService.startTask(getTaskConfig(intent))
        }
    }

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    /**
     * The task gets empty arguments and a timeout of 0, which means none, and it may run while the
     * app is in the foreground.
     */
    override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig =
        HeadlessJsTaskConfig("BackgroundUploadTask", Arguments.createMap(), 0, true)

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        super.onHeadlessJsTaskFinish(taskId)
        onFinish?.invoke()
        onFinish = null
    }
}
