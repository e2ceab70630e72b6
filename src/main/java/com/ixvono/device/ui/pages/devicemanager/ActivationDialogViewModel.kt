/*
 * Runs an activation dialog: it holds a device id and an uppercased code, calls the backend's
 * activate endpoint, and publishes a three-step checklist through one StateFlow. Call init before
 * activate so the request carries the device id and type. activate marks step one, pauses, calls
 * the API, marks step two, pauses again, then stores the result with every step done or clears the
 * steps and sets an error message. reset restores the defaults but keeps the device id.
 */
package com.ixvono.device.ui.pages.devicemanager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.ActivateReq
import com.ixvono.device.data.api.ActivationResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

class ActivationDialogViewModel(app: Application) : AndroidViewModel(app) {

    data class State(
        val deviceId: String = "",
        val activationCode: String = "",
        val isActivating: Boolean = false,
        val result: ActivationResult? = null,
        val errorMsg: String? = null,
        val stepLabels: List<String> = listOf("产品激活", "千问5M Token 到账", "完成"),
        val stepDone: List<Boolean> = listOf(false, false, false)
    )

    private val _s = MutableStateFlow(State())
    val s: StateFlow<State> = _s

    /**
     * Kept outside State, so reset does not clear it.
     */
    private var deviceType = ""

    fun init(deviceId: String, type: String) {
        _s.value = _s.value.copy(deviceId = deviceId)
        deviceType = type
    }

    fun updateCode(v: String) {
        // For example, "ab12cd34ef99" becomes "AB12CD34EF", because input is capped at 10
        // characters after uppercasing.
        _s.value = _s.value.copy(activationCode = v.uppercase().take(10))
    }

    fun activate() {
        // The request is built from this snapshot, so edits to the code after the tap do not
        // change what is sent.
        val s = _s.value
        // The call does nothing while the code is blank or while isActivating is already set.
        if (s.activationCode.isBlank() || s.isActivating) return

        viewModelScope.launch {
            // This also clears any error left by an earlier attempt.
            _s.value = _s.value.copy(isActivating = true, errorMsg = null,
                stepDone = listOf(true, false, false))
            delay(400)

            try {
                val api = (getApplication<Application>() as IxvonoApp).backendApi
                val req = ActivateReq(
                    deviceId = s.deviceId,
                    activationCode = s.activationCode.trim(),
                    deviceType = deviceType
                )
                val response = api.activateDevice(req)

                // Step 2: done after API returns (simulate loading)
                _s.value = _s.value.copy(stepDone = listOf(true, true, false))
                delay(400)

                // Success needs both code 0 and non-null data; any other case falls through to the
                // error branch.
                if (response.code == 0 && response.data != null) {
                    _s.value = _s.value.copy(
                        isActivating = false,
                        result = response.data,
                        stepDone = listOf(true, true, true)
                    )
                } else {
                    _s.value = _s.value.copy(
                        isActivating = false,
                        errorMsg = response.message ?: "激活失败",
                        stepDone = listOf(false, false, false)
                    )
                }
            } catch (e: HttpException) {
                // 解析HTTP错误体，获取后端返回的 message 字段
                val bodyMsg = try {
                    // Reads the "message" field from a JSON error body. A missing body or
                    // unparsable JSON yields null, so a 403 without JSON shows "请求失败(403)".
                    e.response()?.errorBody()?.string()?.let { body ->
                        Json { ignoreUnknownKeys = true }.parseToJsonElement(body)
                            .jsonObject["message"]?.jsonPrimitive?.content
                    }
                } catch (_: Exception) { null }
                _s.value = _s.value.copy(
                    isActivating = false,
                    errorMsg = bodyMsg ?: "请求失败(${e.code()})",
                    stepDone = listOf(false, false, false)
                )
            } catch (e: Exception) {
                _s.value = _s.value.copy(
                    isActivating = false,
                    errorMsg = e.message ?: "激活失败",
                    stepDone = listOf(false, false, false)
                )
            }
        }
    }

    fun reset() {
        // deviceType is a separate field, so it survives this reset.
        _s.value = State(deviceId = _s.value.deviceId)
    }
}
