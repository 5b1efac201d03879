/*
 * Builds fixed pieces of settings-dialog UI (icons, button labels, a section header and an info
 * card) and stores each as a composable lambda in an object property. Because the lambdas live in
 * vals, each is created once and the same instance is reused instead of a new lambda being
 * allocated on every recomposition. The receiver types fit the slot each piece goes into: no
 * receiver for icon slots, RowScope for button content and LazyItemScope for lazy-list items. None
 * takes parameters or reads state, so each draws the same thing wherever it is used.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable content used by the settings dialog.
internal object CosmicSettingsDialogSingletons {
    /**
     * The tint is set to a fixed grey, so the icon keeps that color whatever content color its
     * container provides.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Kapat",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFCAC4D0)
        )
    }

    /**
     * No tint is given, so Icon uses the current content color and the icon takes on the button's
     * color along with the text; the 6dp Spacer keeps the icon and label apart within the row.
     */
    internal val panicWipeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteForever,
            contentDescription = "Temizle",
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Geçici Arama Girdilerini Sıfırla",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * It does not use the RowScope receiver, but declaring it lets the lambda fill the same
     * RowScope slot type as panicWipeButtonContent; the text color is left unset, so it also
     * inherits the button's content color.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Değişiklikleri Onayla",
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight as the content of a lazy-list
     * item without wrapping.
     */
    internal val privacyHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "GİZLİLİK VE GÜVENLİK YÖNETİMİ",
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = Color(0xFFD0BCFF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }

    /**
     * It matches latencyTestIcon except that it is 16dp rather than 12dp.
     */
    internal val fetchInstancesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = "Hız Testi",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFD0BCFF)
        )
    }

    /**
     * Modifier order matters here: clip comes before background so the 5%-alpha fill follows the
     * 16dp rounded corners, the border uses the same shape, and padding comes last so the 14dp
     * inset applies inside the border.
     */
    internal val privacyInfoCard: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFD0BCFF).copy(0.05f))
                .border(
                    width = 1.dp,
                    color = Color(0xFFD0BCFF).copy(0.15f),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Vertical centering lines up the 16dp icon with the 12sp heading text.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Bilgi",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFFD0BCFF)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Bilgi Koruma Protokolü",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Adds a 6dp vertical gap between the heading row and the body text.
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Aramalarınızın profili çıkarılmaz. Çerez ve reklam izleyiciler, sunucu düzeyindeki proxy katmanımız sayesinde terminalinize hiç ulaşamaz.",
                    color = Color(0xFFCAC4D0),
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            }
        }
    }

    /**
     * This is the same Speed icon as fetchInstancesIcon, but at 12dp instead of 16dp, so the two
     * lambdas are not interchangeable.
     */
    internal val latencyTestIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = "Hız Testi",
            modifier = Modifier.size(12.dp),
            tint = Color(0xFFD0BCFF)
        )
    }
}
