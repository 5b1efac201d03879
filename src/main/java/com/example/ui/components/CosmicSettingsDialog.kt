package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.model.SearchInstance
import com.example.ui.viewmodel.SearchViewModel

private val SettingsAccent = Color(0xFFD0BCFF)
private val SettingsSubText = Color(0xFFCAC4D0)

@Composable
fun CosmicSettingsDialog(viewModel: SearchViewModel, onDismiss: () -> Unit) {
    val instances by viewModel.instances.collectAsState()
    val activeInstance by viewModel.activeInstance.collectAsState()
    val isFetching by viewModel.isFetchingInstances.collectAsState()
    val historyEnabled by viewModel.isHistoryEnabled.collectAsState()
    val safeSearch by viewModel.safeSearch.collectAsState()

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings_dialog")
                .border(1.dp, Color(0xFF49454F).copy(alpha = 0.5f), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1C1B1F)),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Ayarlar",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = onDismiss, content = CosmicSettingsDialogSingletons.closeIcon)
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item(content = CosmicSettingsDialogSingletons.privacyHeader)
                    item(content = CosmicSettingsDialogSingletons.privacyInfoCard)
                    item { SettingsSwitchRow("Arama Geçmişi", historyEnabled, viewModel::toggleHistoryEnabled, "history_switch") }
                    item { SettingsSwitchRow("Güvenli Arama", safeSearch, { viewModel.toggleSafeSearch() }, "safe_search_switch") }
                    item { SettingsFetchButton(isFetching) { viewModel.fetchAndTestInstances() } }
                    items(instances) { instance ->
                        SettingsInstanceRow(
                            instance = instance,
                            isActive = instance.baseUrl == activeInstance.baseUrl,
                            onSelect = { viewModel.selectInstance(instance) },
                            onTest = { viewModel.testLatency(instance) },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { viewModel.performPanicWipe() },
                    modifier = Modifier.fillMaxWidth().testTag("panic_wipe_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8C1D18), contentColor = Color(0xFFFFDAD6)),
                    content = CosmicSettingsDialogSingletons.panicWipeButtonContent,
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SettingsAccent, contentColor = Color(0xFF381E72)),
                    content = CosmicSettingsDialogSingletons.confirmButtonContent,
                )
            }
        }
    }
}

@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF381E72), checkedTrackColor = SettingsAccent),
        )
    }
}

@Composable
private fun SettingsFetchButton(isFetching: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = !isFetching,
        modifier = Modifier.fillMaxWidth().testTag("fetch_instances_button"),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = SettingsAccent, disabledContentColor = SettingsSubText),
    ) {
        if (isFetching) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = SettingsAccent, strokeWidth = 2.dp)
        } else {
            CosmicSettingsDialogSingletons.fetchInstancesIcon()
        }
        Spacer(Modifier.width(8.dp))
        Text(text = "Sunucuları Getir ve Test Et", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SettingsInstanceRow(instance: SearchInstance, isActive: Boolean, onSelect: () -> Unit, onTest: () -> Unit) {
    val (status, statusColor) = when (instance.isWorking) {
        null -> "Test edilmedi" to SettingsSubText
        true -> "${instance.latencyMs ?: 0} ms" to Color(0xFFB2F2BB)
        false -> "Çevrimdışı" to Color(0xFFFF5252)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("instance_row")
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF2B2930))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = instance.name,
                color = if (isActive) SettingsAccent else Color.White,
                fontSize = 13.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
            Text(text = instance.baseUrl, color = SettingsSubText, fontSize = 10.sp, maxLines = 1)
            Text(text = status, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        IconButton(
            onClick = onTest,
            modifier = Modifier.size(32.dp),
            content = CosmicSettingsDialogSingletons.latencyTestIcon,
        )
        TextButton(
            onClick = onSelect,
            enabled = !isActive,
            colors = ButtonDefaults.textButtonColors(contentColor = SettingsAccent, disabledContentColor = SettingsSubText),
        ) {
            Text(text = if (isActive) "Aktif" else "Seç", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
