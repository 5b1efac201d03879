/*
 * Holds ready-made composable lambdas for icons, text-field placeholders and button contents as
 * fields of a singleton object. Each is built once and then handed to callers, so every use gets
 * the same lambda instance on every recomposition. None of the lambdas takes arguments, so their
 * text, sizes and tint colors are all fixed here.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fields are initialized when the object is first accessed. Callers that need different styling
 * must add another field rather than pass values in.
 */
object ComposableSingletons {
    /**
     * The RowScope receiver fits the content slot of a Material3 Button, which invokes its content
     * inside a Row. The icon is fixed at 16.dp with a dark tint.
     */
    internal val searchButtonIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.Search, "Ara", Modifier.size(16.dp), Color(0xFF131118))
    }
    /**
     * converterCloseIcon and lambdas 4, 7, 10, 13 and 14 are identical but are separate instances,
     * so restyling one close icon leaves the others unchanged.
     */
    internal val converterCloseIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
    /**
     * Placeholder font sizes differ between fields (11, 12 and 13 sp), so editing one placeholder
     * does not change the others.
     */
    internal val cityPlaceholder: @Composable () -> Unit = @Composable {
        Text("Şehir veya Ülke arayın...", color = Color.Gray, fontSize = 12.sp)
    }
    internal val lambda_4: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
    internal val generatePasswordButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Şifre Üret", color = Color(0xFF131118), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    internal val copyIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.ContentCopy, "Kopyala", tint = Color(0xFFD0BCFF))
    }
    internal val lambda_7: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
    internal val amountPlaceholder: @Composable () -> Unit = @Composable {
        Text("Miktar", color = Color.Gray, fontSize = 11.sp)
    }
    /**
     * The icon's null content description makes accessibility services announce only the Text
     * label. The 8.dp Spacer separates the icon and label within the button's Row.
     */
    internal val copyValueButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.ContentCopy, null, Modifier.size(14.dp), Color(0xFFD0BCFF))
        Spacer(Modifier.width(8.dp))
        Text("Değeri Kopyala", color = Color(0xFFD0BCFF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    internal val lambda_10: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
    internal val textPlaceholder: @Composable () -> Unit = @Composable {
        Text("Metin yazın...", color = Color.Gray, fontSize = 13.sp)
    }
    /**
     * Uses the same 0xFFD0BCFF tint as the copy icon, so changing one color does not update the
     * other.
     */
    internal val swapCurrenciesIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.SwapHoriz, "Değiştir", tint = Color(0xFFD0BCFF))
    }
    internal val lambda_13: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
    internal val lambda_14: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Close, "Kapat", tint = Color.White.copy(alpha = 0.6f))
    }
}
