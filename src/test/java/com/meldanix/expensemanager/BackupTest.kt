/*
 * Tests the scheduled backup. initBackup must keep one live unique periodic job, with weekly
 * replacing daily, requiring a network and first running within a day, and "off" must cancel it.
 * millisUntil must land on 11:00. BackupWorker must bind the headless service, succeed once the
 * JavaScript task finishes, and then unbind.
 */
package com.meldanix.expensemanager

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.meldanix.expensemanager.rnmodules.RNCommonModule
import com.meldanix.expensemanager.worker.BackupHeadlessJsTaskService
import com.meldanix.expensemanager.worker.BackupWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.TimeUtils
import java.util.Calendar
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val workManager = WorkManagerImpl.getInstance(app)
    /**
     * Serves as the unique work name, and the job must also carry it as a tag.
     */
    private val tag = "work_manager_tag_em_auto_backup"

    @Test
    fun initBackupSchedulesOneJobAndCancelsIt() {
        val module = RNCommonModule(ReactApplicationContext(app))
        module.initBackup("daily")
        module.initBackup("weekly")
        // Only enqueued entries are counted, so a job replaced by the second call does not count.
        val scheduled = workManager.getWorkInfosForUniqueWork(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(1, scheduled.size)
        assertTrue(tag in scheduled[0].tags)
        // The read runs on a pool thread, since Room by default refuses queries on the main
        // thread, which the test runs on here.
        val spec = CompletableFuture.supplyAsync { workManager.workDatabase.workSpecDao().getWorkSpec(scheduled[0].id.toString())!! }.get()
        assertEquals(TimeUnit.DAYS.toMillis(7), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        assertTrue(spec.initialDelay in 1..TimeUnit.DAYS.toMillis(1))

        module.initBackup("off")
        assertTrue(workManager.getWorkInfosForUniqueWork(tag).get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun millisUntilReachesNextElevenWithinADay() {
        // For example, at exactly 11:00:00.000 the target is not after now, so it rolls to
        // tomorrow and the delay is a full day, which is still inside the range.
        val delay = TimeUtils.millisUntil(desiredHours = 11)
        assertTrue(delay in 1..TimeUnit.DAYS.toMillis(1))
        val at = Calendar.getInstance().apply { timeInMillis += delay }
        assertEquals(listOf(11, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
    }

    @Test
    fun backupWorkerSucceedsWhenHeadlessTaskFinishes() {
        val service = Robolectric.buildService(BackupHeadlessJsTaskService::class.java).create().get()
        // Robolectric hands this binder to anyone who binds the component, so the worker talks to
        // the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BackupHeadlessJsTaskService::class.java),
            service.onBind(Intent()),
        )
        val request = OneTimeWorkRequest.from(BackupWorker::class.java)
        workManager.enqueue(request)
        // The worker runs on WorkManager's executor. The test waits for the bind, then idles the
        // main looper so the connection is delivered.
        waitUntil { shadowOf(app).boundServiceConnections.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // What React Native reports when the JavaScript task is done.
        service.onHeadlessJsTaskFinish(1)
        waitUntil { workManager.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), and idles the main looper each round so
     * posted callbacks run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
