/*
 * Exercises the app's data layer under Robolectric with the real Room database and preferences. It
 * covers the transcript repository's day queries, its cloud-sync list and its cached context text,
 * then preference clearing, then how the user repository handles backend error codes. Each test
 * instance starts BackendStandIn and publishes its url as the ixvono.backend system property for
 * the app to call; stop() shuts it down.
 */
package com.ixvono.device.data

import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.repository.ApiException
import com.ixvono.device.repository.TranscriptRepository
import com.ixvono.device.stubs.BackendStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Transcripts in the app's Room database, its preferences, and the login against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppDataTest {
    private val app = IxvonoApp.instance
    private val repo = app.transcriptRepo
    /**
     * Start of today in seconds; rows are placed relative to it so that day boundaries are exact.
     */
    private val today = TranscriptRepository.todayStartSec()
    private val backend = BackendStandIn.start().also { System.setProperty("ixvono.backend", it.url) }

    @After
    fun stop() = backend.stop()

    @Test
    fun transcriptQueriesSplitByDayAndCloudSync() = runBlocking {
        repo.insertOrIgnore(TranscriptEntity("old", today - 1, text = "昨天"))
        repo.insertOrIgnore(TranscriptEntity("b", today + 120, text = "二"))
        repo.insertOrIgnore(TranscriptEntity("a", today, text = "一"))
        repo.insertOrIgnore(TranscriptEntity("raw", today + 60))
        // A second insert of the same file keeps the first row.
        assertEquals(-1L, repo.insertOrIgnore(TranscriptEntity("a", today, text = "again")))
        assertEquals("一", repo.getByFileName("a")!!.text)
        // Today's rows come in time order, including the one without text; yesterday's row is left
        // out, and countToday agrees with 3.
        assertEquals(listOf("a", "raw", "b"), repo.getTodayTranscripts().map { it.fileName })
        assertEquals(3, repo.countToday())
        // getRecent goes newest first and stops at the limit.
        assertEquals(listOf("b", "raw"), repo.getRecent(2).map { it.fileName })
        // Only transcribed rows wait for the cloud, oldest first.
        repo.markCloudSynced("old")
        assertEquals(listOf("a", "b"), repo.listPendingCloudSync().map { it.fileName })
    }

    @Test
    fun todayContextKeepsItsBudgetAndIsCachedUntilInvalidated() = runBlocking {
        // With no rows the result is an empty string, not a lone header.
        assertEquals("", repo.buildTodayContextString())
        repo.insertOrIgnore(TranscriptEntity("a", today + 60, text = "甲".repeat(400)))
        repo.insertOrIgnore(TranscriptEntity("b", today + 120, text = "乙"))
        // The 400-character text is cut to 300 plus an ellipsis; +60 s after the day start prints
        // as 00:01, in hours and minutes.
        val first = "以下是用户今日的录音转写摘要：\n\n[00:01] ${"甲".repeat(300)}…\n"
        // Header (17) and the cut first line (310) leave 3 of 330: the second line no longer fits.
        assertEquals(first, repo.buildTodayContextString(maxTotal = 330))
        repo.insertOrIgnore(TranscriptEntity("c", today + 180, text = "丙"))
        // The same string comes back despite row c, so the result is served from the cache.
        assertEquals(first, repo.buildTodayContextString(maxTotal = 330))
        repo.invalidateContextCache()
        // After invalidation the default budget takes all rows, and the first line is still cut at
        // 300, so that cut does not depend on maxTotal.
        assertEquals(first + "[00:02] 乙\n[00:03] 丙\n", repo.buildTodayContextString())
    }

    @Test
    fun prefsReadBackAndClearUserKeepsTheRest() = runBlocking {
        val prefs = app.prefsManager
        prefs.setUserToken("tok")
        prefs.setUserInfo("""{"id":1}""")
        prefs.setEsp32Mac("AA:BB")
        prefs.putString("last_sync_time", "42")
        assertEquals(listOf("tok", """{"id":1}""", "42"), listOf(prefs.getUserToken(), prefs.userInfo.first(), prefs.getString("last_sync_time")))
        prefs.clearUser()
        // clearUser blanks the token and user info to empty strings but leaves the device address.
        assertEquals(listOf("", "", "AA:BB"), listOf(prefs.getUserToken(), prefs.userInfo.first(), prefs.getEsp32Mac()))
    }

    @Test
    fun aNonZeroCodeThrowsItAsApiException() {
        val e = assertThrows(ApiException::class.java) { runBlocking { app.userRepo.login("13800138000", "000000") } }
        assertEquals(1001, e.code)
        assertFalse(app.userRepo.isLoggedIn.value)
    }

    @Test
    fun anExpiredTokenOnMeClearsTheLogin() = runBlocking {
        val users = app.userRepo
        // Registers with the SMS code the backend returns as devCode, which signs the user in.
        users.register("13800138000", users.sendSmsCode("13800138000", "register")!!.devCode!!)
        assertTrue(users.isLoggedIn.value)
        // The server forgets the token while the app still holds it.
        app.backendApi.logout()
        // refreshMe gets 1004 for a token the server no longer knows.
        val e = assertThrows(ApiException::class.java) { runBlocking { users.refreshMe() } }
        assertEquals(1004, e.code)
        assertFalse(users.isLoggedIn.value)
        // The rejection clears both the repository's token and the app-wide tokenCache.
        assertNull(users.getToken())
        assertNull(app.tokenCache)
    }
}
