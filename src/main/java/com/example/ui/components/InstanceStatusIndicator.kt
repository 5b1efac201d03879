/*
 * Renders a compact, clickable pill that summarizes the active search instance's health and, when
 * tapped, a modal dialog that lists every instance passed in. InstanceStatusIndicator derives a
 * color from the active instance's three-state isWorking value and its isPrimary flag, then draws
 * a dot with an animated halo, the name and an optional latency. A local showDialog flag links the
 * two composables: tapping the pill sets it, which composes InstanceStatusDialog, and the dialog's
 * onDismiss clears it. Both composables only render the values their callers pass in and fetch
 * nothing themselves.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.data.model.SearchInstance

/**
 * Displays the active SearXNG instance status with a pulsing health dot,
 * and opens a status dialog listing all instances (primary vs. backup).
 */
@Composable
fun InstanceStatusIndicator(
    activeInstance: SearchInstance,
    instances: List<SearchInstance>,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag survives recomposition but is reset to false when the
    // composable leaves composition or the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }

    // Pulsing animation for the health indicator
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // With RepeatMode.Reverse the scale goes 0.8 to 1.3 over 1000 ms and back over another 1000
    // ms, so one full pulse lasts 2 seconds.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    // isWorking is read as three states: true means healthy, null means still being checked, and
    // false falls through to unhealthy. Comparing with == true and == null keeps a nullable value
    // from being used directly as a condition.
    val isHealthy = activeInstance.isWorking == true
    val isChecking = activeInstance.isWorking == null
    val isPrimary = activeInstance.isPrimary

    // Pick dynamic colors based on status:
    // 1. Checking: Amber (#FFB300)
    // 2. Healthy & Primary: Light Green (#B2F2BB)
    // 3. Healthy & Backup: Lavender (#D0BCFF)
    // 4. Unhealthy: Red (#FF5252)
    val indicatorColor = when {
        // Branch order matters: the null check comes first, so an instance still being tested
        // shows amber whatever its primary flag is.
        isChecking -> Color(0xFFFFB300) // Amber
        isHealthy && isPrimary -> Color(0xFFB2F2BB)
        isHealthy && !isPrimary -> Color(0xFFD0BCFF)
        else -> Color(0xFFFF5252) // Soft Red
    }

    val displayName = activeInstance.name

    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // press ripple follow the rounded shape. Padding comes after clickable, so the padded area
    // also reacts to taps.
    Row(
        modifier = modifier
            .testTag("instance_status_pill")
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF2B2930))
            .border(
                width = 1.dp,
                color = Color(0xFF49454F).copy(alpha = 0.5f),
                shape = RoundedCornerShape(20.dp),
            )
            .clickable { showDialog = true }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Health dot indicator with custom halo glow
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(indicatorColor, CircleShape)
                .wrapContentSize(Alignment.Center),
        ) {
            // Outer glowing ripple ring
            Box(
                modifier = Modifier
                    .requiredSize((8 * pulseScale).dp)
                    .background(indicatorColor.copy(alpha = 0.4f), CircleShape),
            )
        }

        // The ring is drawn outside the dot's 8 dp bounds, so this gap keeps the halo from running
        // into the text.
        Spacer(Modifier.width(8.dp))

        // Instance name text
        Text(
            text = displayName,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )

        // Latency indicator
        activeInstance.latencyMs?.let { lat ->
            Text(
                text = " • ${lat}ms",
                color = Color(0xFFA7A2C5),
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
            )
        }

        // Latency text is added only when latencyMs is non-null. This spacer then separates either
        // the name or the latency from the icon.
        Spacer(Modifier.width(6.dp))

        // Information icon to notify user status info is clickable
        Icon(
            Icons.Default.Info,
            contentDescription = "Sunucu Listesi detayı",
            modifier = Modifier.size(13.dp),
            tint = Color(0xFFA7A2C5),
        )
    }

    // The dialog stays in composition only while the flag is true. Dismissing it sets the flag
    // back to false, which removes it on the next recomposition.
    if (showDialog) {
        InstanceStatusDialog(
            activeInstance = activeInstance,
            instances = instances,
            onDismiss = { showDialog = false },
        )
    }
}

/**
 * Dialog listing every search instance with its status.
 */
@Composable
fun InstanceStatusDialog(
    activeInstance: SearchInstance,
    instances: List<SearchInstance>,
    onDismiss: () -> Unit,
) {
    // onDismissRequest fires on a back press or an outside tap, and the close button calls the
    // same callback. Both paths therefore go through the caller's state reset.
    Dialog(onDismissRequest = onDismiss) {
        // padding is applied before border and shadow, so both are drawn 16 dp inside the dialog's
        // full width. The same 24 dp corner shape is passed to the border, the shadow and the card
        // so their outlines line up.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .border(1.dp, Color(0xFF49454F).copy(alpha = 0.5f), RoundedCornerShape(24.dp))
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(24.dp),
                    ambientColor = Color(0xFFD0BCFF),
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1C1B1F)),
        ) {
            // Rows are added with forEach inside a plain Column, not a lazy list, so every
            // instance is composed at once. An empty list leaves only the header, the divider and
            // the button.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
            ) {
                Text(
                    text = "Ağ Durumu ve Sunucular",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Cosmicsearch, arama sorgularınızı anonim kılmak için SearXNG ağını kullanır. Asıl sunucu (primary.example) yanıt vermezse, aramanız otomatik olarak aşağıdaki yedek sunucular üzerinden gecikmesiz olarak tamamlanır.",
                    color = Color(0xFFA7A2C5),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(16.dp))
                Divider(color = Color(0xFF29224E))
                Spacer(Modifier.height(12.dp))

                // List each instance individually
                instances.forEach { inst ->
                    val isActive = inst.baseUrl == activeInstance.baseUrl
                    // A row counts as active when its baseUrl equals the active instance's
                    // baseUrl. If no entry matches, no row is highlighted, and if several share
                    // that URL, all of them are.
                    val isInstChecking = inst.isWorking == null
                    val isInstHealthy = inst.isWorking == true
                    val isInstPrimary = inst.isPrimary

                    // Unlike the pill, this color ignores isPrimary, so healthy primary and backup
                    // instances share one green. Primary versus backup is shown only by the text
                    // suffix.
                    val instStatusColor = when {
                        isInstChecking -> Color(0xFFFFB300) // Amber
                        isInstHealthy -> Color(0xFF00E676) // Bright green
                        else -> Color(0xFFD50000)
                    }

                    // Each row gets exactly one of the two suffixes, since isPrimary is read as a
                    // plain true or false.
                    val nameSuffix = if (isInstPrimary) " (Ana Sunucu)" else " (Yedek)"

                    // SpaceBetween pushes the name column to the start and the status label to the
                    // end of the full-width row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The name line and the base URL are stacked, so each row takes two text
                        // lines on the left.
                        Column {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // This dot has a fixed size and no animation, unlike the pulsing
                                // halo in the pill.
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .background(instStatusColor, CircleShape),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = inst.name,
                                    color = if (isActive) Color(0xFF00E5FF) else Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                                )
                                Text(
                                    text = nameSuffix,
                                    color = Color(0xFF757099),
                                    fontSize = 10.sp,
                                )
                            }
                            // The raw baseUrl is shown here, and it is the same value used to
                            // decide which row is active.
                            Text(
                                text = inst.baseUrl,
                                color = Color(0xFF757099),
                                fontSize = 10.sp,
                            )
                        }

                        // Status label on the right (Latency readout)
                        val statusLabel =
                            if (isInstChecking) "Test ediliyor"
                            else if (isInstHealthy) "${inst.latencyMs ?: "0"} ms"
                            else "Çevrimdışı"

                        // The label comes from the same three states as the dot: checking, healthy
                        // with latency, or offline. For a healthy instance whose latencyMs is
                        // null, it reads "0 ms". The text color checks only healthy versus not, so
                        // a row still being checked gets the offline red text beside an amber dot.
                        Text(
                            text = statusLabel,
                            color = if (isInstHealthy) Color(0xFF00E676) else Color(0xFFFF5252),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // This button closes the dialog through the same onDismiss callback as
                // onDismissRequest, so it needs no separate state handling.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF00D2FF),
                        contentColor = Color.Black,
                    ),
                ) {
                    Text("Kapat")
                }
            }
        }
    }
}
