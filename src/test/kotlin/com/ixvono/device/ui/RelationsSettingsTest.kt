package com.ixvono.device.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.RegisterReq
import com.ixvono.device.data.api.SmsCodeReq
import com.ixvono.device.stubs.StandIns
import com.ixvono.device.ui.pages.social.PersonFormViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs J21-J23: relations and the person form, system settings, the legal page. */
@RunWith(RobolectricTestRunner::class)
class RelationsSettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()
    private val app = ApplicationProvider.getApplicationContext<IxvonoApp>()

    @After
    fun stop() = standIns.stop()

    @Test
    fun addsEditsAndDeletesAPerson() {
        val ui = AppDriver(rule).launch()
        ui.login()
        ui.steps("tap 我", "tap 社会关系")
        assertTrue(ui.waitFor("暂无联系人"))
        // Saving an empty form must stay on the form and show the required-name message, checked
        // on the very next screen without waiting.
        ui.steps("tapdesc 添加联系人", "tap 保存")
        assertTrue(ui.screen().toString(), "称呼不能为空" in ui.screen())
        ui.steps("type 1 王老师", "type 3 同事", "tap 保存")
        assertTrue(ui.waitFor("王老师"))
        // Editing updates that person: the list holds one entry, renamed.
        ui.steps("tap 王老师", "type 1 王校长", "tap 保存")
        assertTrue(ui.waitFor("王校长"))
        // The filter keeps only these three strings in screen order, so this passes only when
        // there is exactly one 王校长 with its 同事 label and no leftover 王老师, which shows the edit
        // replaced the person rather than adding a second one.
        assertEquals(ui.screen().toString(), listOf("王校长", "同事"), ui.screen().filter { it == "王校长" || it == "王老师" || it == "同事" })
        ui.steps("tap 王校长", "tap 删除")
        assertTrue(ui.waitFor("暂无联系人"))
    }

    @Test
    fun systemSettingsSurviveARestart() {
        val ui = AppDriver(rule).launch()
        ui.login()
        ui.steps("tap 我", "tap 系统设置", "type 1 deepseek", "type 2 小波小波", "toggle 1")
        // The gain slider is driven through its SetProgress semantics action on the first node
        // that has one; the value 2f is what shows as "音量增益 2.0x" after the restart.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        ui.settle(500)
        // Written to the DataStore's file, so a new process reads them too.
        val file = File(app.filesDir, "datastore/ixvono_prefs.preferences_pb").readText()
        assertTrue(file, "deepseek" in file && "小波" in file)
        ui.scenario.close()
        ui.launch()
        ui.steps("tap 我", "tap 系统设置")
        assertTrue(ui.waitFor("[deepseek]"))
        val screen = ui.screen()
        assertTrue(screen.toString(), "[小波小波]" in screen && "音量增益 2.0x" in screen && "[x]" in screen)
    }

    @Test
    fun legalPageOpensFromTheLoginScreenAndBackReturns() {
        val ui = AppDriver(rule).launch()
        ui.step("tap 用户协议与隐私政策")
        assertFalse(ui.screen().toString(), "获取验证码" in ui.screen())
        assertTrue("用户协议与隐私政策" in ui.screen() && ui.screen().any { "短信验证码登录" in it })
        ui.step("back")
        assertTrue(ui.waitFor("获取验证码"))
        ui.step("tap 联系我们")
        assertFalse("获取验证码" in ui.screen())
    }

    @Test
    fun personFormMapsEveryFieldBothWays() {
        runBlocking {
            val code = app.backendApi.sendSmsCode(SmsCodeReq("13700137000", "login")).data!!.devCode!!
            app.tokenCache = app.backendApi.register(RegisterReq("13700137000", code)).data!!.token
        }
        val keys = listOf("name", "realName", "relation", "relationLabel", "gender", "avatarColor", "birthday",
            "phone", "occupation", "workplace", "address")
        val vm = PersonFormViewModel(app)
        // Each field gets "<key>-v", so two swapped fields show up as mismatched values below; the
        // unknown key must neither throw nor change any of them.
        keys.forEach { vm.updateField(it, "$it-v") }
        vm.updateField("unknown", "x")
        var done = false
        vm.save { done = true }
        until { done }
        // single() also fails if the save created no person or more than one.
        val saved = runBlocking { app.backendApi.listPersons().data!!.single() }
        assertEquals(keys.map { "$it-v" }, listOf(saved.name, saved.realName, saved.relation, saved.relationLabel, saved.gender,
            saved.avatarColor, saved.birthday, saved.phone, saved.occupation, saved.workplace, saved.address))
        assertNull("an empty field is sent as null", saved.notes)
        val edit = PersonFormViewModel(app)
        edit.loadForEdit(saved.id.toString())
        until { edit.s.value.form.name.isNotEmpty() }
        // Notes was never set, was stored as null, and comes back into the form as "".
        assertEquals(PersonFormViewModel.FormData(
            "name-v", "realName-v", "relation-v", "relationLabel-v", "gender-v", "avatarColor-v", "birthday-v",
            "phone-v", "occupation-v", "workplace-v", "address-v", ""), edit.s.value.form)
    }

    /**
     * Runs pending main-looper work, which is where the view model's coroutines post their
     * results, then tests the condition; 200 rounds with 25 ms sleeps give about 5 s before
     * failing with "timed out".
     */
    private fun until(cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        error("timed out")
    }
}
