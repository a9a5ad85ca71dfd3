package yl.zjw6.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A rounded placeholder block the height of the module it stands for while the dashboard loads. */
@Composable
private fun ModuleSkeleton(height: Dp) {
    Box(Modifier.fillMaxWidth().height(height).background(D.group, RoundedCornerShape(D.cardRadius)))
}

@Composable
internal fun OverviewModuleSkeleton() = ModuleSkeleton(120.dp)

@Composable
internal fun QuickActionsModuleSkeleton() = ModuleSkeleton(72.dp)

@Composable
internal fun AccountsModuleSkeleton() = ModuleSkeleton(160.dp)

@Composable
internal fun RecentModuleSkeleton() = ModuleSkeleton(200.dp)
