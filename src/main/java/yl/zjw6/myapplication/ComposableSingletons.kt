/*
 * Keeps composable lambdas that capture nothing as fields of one object, so each is built once and
 * callers get the same instance on every recomposition. Four fields wrap module skeleton
 * composables. The fifth draws a shadowed, rounded text pill and has an AnimatedVisibilityScope
 * receiver, so it can be passed directly as AnimatedVisibility content.
 */
package yl.zjw6.myapplication

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas that capture nothing: module skeletons and the server-unreachable banner. */
internal object ComposableSingletons {

    val accountsModuleSkeleton: @Composable () -> Unit = {
        AccountsModuleSkeleton()
    }

    val overviewModuleSkeleton: @Composable () -> Unit = {
        OverviewModuleSkeleton()
    }

    val quickActionsModuleSkeleton: @Composable () -> Unit = {
        QuickActionsModuleSkeleton()
    }

    val recentModuleSkeleton: @Composable () -> Unit = {
        RecentModuleSkeleton()
    }

    /**
     * The shadow comes before the background, so both use the same rounded shape and the shadow
     * sits beneath the fill; the padding comes last, so it spaces the text inside the filled pill.
     */
    val unreachableServerBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            "无法连接服务器",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .shadow(12.dp, RoundedCornerShape(22.dp))
                .background(Color(0xE62A2B35), RoundedCornerShape(22.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }
}
