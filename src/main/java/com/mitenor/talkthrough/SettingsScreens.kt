@file:OptIn(ExperimentalLayoutApi::class)

package com.mitenor.talkthrough

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.QuotaNote(model: AppState) {
    model.quota?.let {
        Note("详细分析剩 ${it.detailedLeft}/${it.detailedAllowance} · 练习稿剩 ${it.scriptLeft}/${it.scriptAllowance} · 在线朗读剩 ${it.speechLeft}/${it.speechAllowance}")
    }
    OutlinedButton(onClick = RefreshQuotaCallback(model), content = `ComposableSingletons$PracticeScreensKt`.refreshQuotaLabel)
}

/** The Settings page: voice, online voice, rate, consent, the development server and the quota. */
@Composable
internal fun ColumnScope.SettingsScreen(model: AppState) {
    val p = `ComposableSingletons$PracticeScreensKt`
    val prefs = model.prefs
    Text("设置", style = MaterialTheme.typography.titleLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(prefs.voice == "female", { model.updatePrefs { it.copy(voice = "female") } }, { Text("女声") })
        FilterChip(prefs.voice == "male", { model.updatePrefs { it.copy(voice = "male") } }, { Text("男声") })
        FilterChip(prefs.onlineVoice, { model.updatePrefs { it.copy(onlineVoice = !it.onlineVoice) } }, { Text("在线朗读") })
    }
    Text("语速 ${"%.1f".format(prefs.rate)}")
    Slider(prefs.rate, { rate -> model.updatePrefs { it.copy(rate = rate) } }, valueRange = 0.5f..1.5f, steps = 9)
    OutlinedButton(onClick = { model.listen("This is how English will be read to you.") }, content = p.tryVoiceLabel)
    if (prefs.consent) {
        OutlinedButton(onClick = { model.updatePrefs { it.copy(consent = false) } }, content = p.withdrawConsentLabel)
    }
    if (BuildConfig.DEBUG) {
        var address by remember { mutableStateOf(prefs.devAddress) }
        var token by remember { mutableStateOf(prefs.devToken) }
        OutlinedTextField(address, { address = it }, label = p.addressLabel, singleLine = true)
        OutlinedTextField(token, { token = it }, label = p.tokenLabel, singleLine = true)
        Button(onClick = {
            model.updatePrefs { it.copy(devAddress = address.trim(), devToken = token.trim()) }
            model.checkConnection()
        }) { Text("检查连接") }
        model.connectionResult?.let { Text(it) }
    }
    QuotaNote(model)
}

/** The Membership page: beta access by invite code, and the quota. */
@Composable
internal fun ColumnScope.MembershipScreen(model: AppState) {
    Text("内测开通", style = MaterialTheme.typography.titleLarge)
    if (model.betaActivated) {
        Text("已开通在线分析")
    } else {
        var entering by remember { mutableStateOf(false) }
        var code by remember { mutableStateOf("") }
        Note("输入内测邀请码，开通在线分析。")
        OutlinedButton(onClick = { entering = true }) { enterInviteCodeLabel() }
        if (entering) {
            OutlinedTextField(code, { code = it }, label = `ComposableSingletons$PracticeScreensKt`.inviteCodeLabel, singleLine = true)
            Button(onClick = { model.redeemInvite(code) { model.back() } }, enabled = code.isNotBlank()) { Text("开通") }
        }
    }
    QuotaNote(model)
}
