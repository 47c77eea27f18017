/*
 * Renders the login and registration form and hands the entered values to the view model. Phone,
 * password, nickname, mode and the privacy checkbox are local state held in this composable.
 * Submission goes through `vm.submit` only once the privacy box is ticked; otherwise a dialog asks
 * for consent first. While a request runs, `vm.loading` disables the button and shows a spinner,
 * and `vm.error` appears under the fields. `onLoggedIn` is passed through to `submit` and never
 * called directly here.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.ui.theme.Dsx

@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    vm: LoginViewModel = viewModel(),
) {
    // False means login mode and true means register mode. This single flag picks the selected
    // tab, whether the nickname field shows, the button label, and the first argument to `submit`.
    var register by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    // This state is collected from the session's flow so the checkbox can start out ticked when
    // consent was already given.
    val privacyAgreed by App.c.session.privacyAgreed.collectAsState()
    // `remember` has no key here, so `agreed` copies `privacyAgreed` only on first composition.
    // Later emissions of the flow do not reset it.
    var agreed by remember { mutableStateOf(privacyAgreed) }
    var showAgreeTip by remember { mutableStateOf(false) }

    // 背景：品牌色浅渐变
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Dsx.BrandLight, Color.White, Color.White)))
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
    ) {
        Spacer(Modifier.height(56.dp))
        // Logo 区
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Dsx.Brand),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "师",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "大师兄考公",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            vm.splashText,
            modifier = Modifier.padding(top = 6.dp),
            color = Dsx.TextSecondary,
        )
        Spacer(Modifier.height(36.dp))

        // Index 0 is the login tab and index 1 is the register tab, matching the boolean
        // `register`.
        TabRow(
            selectedTabIndex = if (register) 1 else 0,
            containerColor = Color.Transparent,
            divider = {},
        ) {
            // Switching tabs clears `vm.error`, so a message from the other mode does not linger.
            // The typed phone and password are kept.
            Tab(
                selected = !register,
                onClick = { register = false; vm.error = null },
                text = { Text("登录") },
            )
            Tab(
                selected = register,
                onClick = { register = true; vm.error = null },
                text = { Text("注册") },
            )
        }
        Spacer(Modifier.height(20.dp))

        // Non-digits are stripped before truncating, so a pasted "138-0013-8000" becomes
        // "13800138000", which is exactly 11 digits.
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The password is only capped at 32 characters. Any characters are allowed, and no minimum
        // length is checked here.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(32) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            trailingIcon = {
                IconButton(onClick = { showPwd = !showPwd }) {
                    // The icon reflects `showPwd`, which also chooses between plain and masked
                    // display below.
                    PasswordToggleIcon(shown = showPwd)
                }
            },
            visualTransformation = if (showPwd) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // The nickname field exists only in register mode. Its value persists across tab switches
        // and is still passed to `submit` in login mode.
        if (register) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it.take(20) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称") },
                singleLine = true,
            )
        }

        // The error text is shown only when the view model holds a non-null message.
        vm.error?.let {
            Text(it, modifier = Modifier.padding(top = 10.dp), color = Dsx.Wrong)
        }

        Spacer(Modifier.height(20.dp))
        // Without consent, a click opens the consent dialog instead of submitting. The button is
        // disabled while `vm.loading` is true, which blocks repeated submits during a request.
        Button(
            onClick = {
                if (!agreed) {
                    showAgreeTip = true
                } else {
                    vm.submit(register, phone, password, nickname, onLoggedIn)
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !vm.loading,
            shape = RoundedCornerShape(25.dp),
        ) {
            // The spinner replaces the label for the duration of loading, so the button keeps its
            // 50dp height either way.
            if (vm.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(if (register) "注册并登录" else "登录", fontSize = 17.sp)
            }
        }

        // 隐私勾选
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ticking the box only changes local `agreed` in this code. Nothing here writes it
            // back to the session.
            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
            Text(
                "我已阅读并同意《用户协议》和《隐私政策》",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // This bottom space keeps the consent row clear of the edge when the column is scrolled
        // above the keyboard.
        Spacer(Modifier.height(24.dp))
    }
    // 隐私协议未勾选弹窗
    if (showAgreeTip) {
        // The dialog sits outside the scrolling `Column`, so it overlays the whole screen.
        // Confirming ticks the box, closes the dialog and submits the current fields in one step.
        // Cancelling or dismissing only closes it.
        AlertDialog(
            onDismissRequest = { showAgreeTip = false },
            confirmButton = {
                TextButton(onClick = {
                    agreed = true
                    showAgreeTip = false
                    vm.submit(register, phone, password, nickname, onLoggedIn)
                }) {
                    // This confirm label states that agreeing also continues the submission,
                    // unlike the cancel button.
                    Text("同意并继续")
                }
            },
            dismissButton = { TextButton(onClick = { showAgreeTip = false }) { Text("取消") } },
            title = { Text("请先同意用户协议与隐私政策") },
            text = { Text("为了更好地为您提供服务，请您阅读并同意我们的用户服务协议和隐私权政策后再继续使用。") },
        )
    }
}
