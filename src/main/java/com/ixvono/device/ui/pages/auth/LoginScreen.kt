/*
 * Renders the phone-and-SMS-code login screen as a view of LoginViewModel.uiState. Every text edit
 * and button press goes straight to a model method, and the screen redraws from the state the
 * model publishes back. The agreement checkbox is the only input kept locally. Button enablement
 * combines that local flag with the model's phone, code, countdown and loading fields. Two keyed
 * effects react to model changes: one reports a successful login to the caller, and the other
 * clears keyboard focus.
 */
package com.ixvono.device.ui.pages.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.R

/**
 * 登录页:品牌区(logo+「波聆」+「您的AI随身助理」)、手机号、验证码(带获取验证码倒计时)、
 * 同意协议勾选与底部登录/注册按钮。未注册手机号将自动注册。
 * 勾选协议+手机号+验证码与登录/注册按钮联动。
 */
@Composable
fun LoginScreen(
    model: LoginViewModel = viewModel(),
    onLoginSuccess: () -> Unit = {},
    onAgreementClick: () -> Unit = {},
) {
    val focus = LocalFocusManager.current

    // This value is read only to serve as the effect key, so the effect restarts only when
    // loginSuccess flips. Inside the effect, the model's live value is read, so onLoginSuccess
    // fires only if the flag is still true when the effect runs.
    val loginSuccess = model.uiState.collectAsState().value.loginSuccess
    LaunchedEffect(loginSuccess) {
        if (model.uiState.value.loginSuccess) {
            onLoginSuccess()
        }
    }

    // The delegated state drives every field, enable rule and label below.
    val state by model.uiState.collectAsState()
    // The agreement choice lives only in this composition and never reaches the model. Because it
    // uses remember rather than rememberSaveable, it starts unchecked again after the activity is
    // recreated.
    var agreed by remember { mutableStateOf(false) }

    // 后端回传 devCode 且验证码已有内容时收起键盘
    LaunchedEffect(state.devCode) {
        // The effect is keyed on devCode alone, so typing into the code field never re-triggers
        // it. Focus is cleared only when a new devCode arrives while the code field already holds
        // text.
        if (state.devCode != null && state.code.isNotEmpty()) {
            focus.clearFocus()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_launcher),
            contentDescription = "波聆",
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))
        Text(text = "波聆", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(text = "您的AI随身助理", fontSize = 14.sp, color = Color(0xFF999999))

        Spacer(Modifier.height(24.dp))

        // Raw input goes to the model, and the field shows state.phone. Any filtering or length
        // capping therefore happens in onPhoneChanged.
        OutlinedTextField(
            value = state.phone,
            onValueChange = { model.onPhoneChanged(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = "手机号") },
            placeholder = { Text(text = "请输入11位手机号", fontSize = 16.sp) },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(12.dp),
        )

        Spacer(Modifier.height(10.dp))

        // 短信验证码 + 「获取验证码」倒计时
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The field takes weight(1f), so it fills whatever width the fixed-size send button
            // leaves.
            OutlinedTextField(
                value = state.code,
                onValueChange = { model.onCodeChanged(it) },
                modifier = Modifier.weight(1f),
                label = { Text(text = "验证码") },
                placeholder = { Text(text = "请输入验证码", fontSize = 16.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.width(12.dp))
            TextButton(
                onClick = { model.sendCode() },
                modifier = Modifier.padding(top = 4.dp),
                // 倒计时结束且手机号满 11 位才可发码
                enabled = state.countdown == 0 && state.phone.length == 11,
            ) {
                // A positive countdown of 45 is shown as "45s". At 0 the label reverts to the
                // request text.
                Text(if (state.countdown > 0) "${state.countdown}s" else "获取验证码")
            }
        }

        // Nothing is drawn while error is null. The same slot carries both real errors and the
        // devCode notice.
        state.error?.let {
            Text(
                it,
                modifier = Modifier.padding(vertical = 2.dp),
                // devCode 非空时为提示而非错误:绿色;否则用主题错误色
                color = if (state.devCode != null) Color(0xFF059669) else MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }

        AgreementCheckbox(
            checked = agreed,
            onCheckedChange = { agreed = it },
            onAgreementClick = onAgreementClick,
        )

        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { model.login() },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !state.isLoading && state.phone.length == 11 && state.code.length >= 4 && agreed,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669)),
        ) {
            // While loading, a small spinner plus an 8dp gap sits before the label inside the same
            // button.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(if (state.isLoading) "登录中…" else "登录/注册", fontSize = 16.sp)
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "未注册手机号将自动注册",
            color = Color(0xFFBBBBBB),
            fontSize = 12.sp,
        )
    }
}

/** 同意协议勾选行:勾选框 + 可点的协议链接 */
@Composable
private fun AgreementCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onAgreementClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the box toggles agreement. Tapping the surrounding text does not change checked.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text("同意", color = Color(0xFF666666), fontSize = 13.sp)
        // 水平 contentPadding 归零,链接文字紧贴前后文字
        TextButton(
            onClick = onAgreementClick,
            contentPadding = PaddingValues(horizontal = 0.dp),
        ) { Text("用户协议与隐私政策") }
        Text("和", color = Color(0xFF666666), fontSize = 13.sp)
        // This button also uses zero horizontal padding, so it sits flush against the preceding
        // "和".
        TextButton(
            onClick = onAgreementClick,
            contentPadding = PaddingValues(horizontal = 0.dp),
        ) { Text("联系我们") }
    }
}
