package com.solrilix.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrilix.R

/**
 * Shared composable lambdas used by the navigator screen.
 */
internal object NavigatorScreenSlots {
  /**
   * Icon of the "center on location" button.
   */
  internal val centerOnLocationIcon: @Composable () -> Unit = @Composable {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // The string resource gives accessibility services a spoken label for the button.
      Icon(painter = painterResource(id = R.drawable.ic_center_target), contentDescription = stringResource(id = R.string.center_on_location),
        modifier = Modifier.size(20.dp), tint = Color.Unspecified)
      Text(text = stringResource(id = R.string.center_on_location_short), fontSize = 10.sp, lineHeight = 12.sp)
    }
  }
  /**
   * Title of the dialog shown when the ride upload failed.
   */
  internal val uploadFailedTitle: @Composable () -> Unit = @Composable {
    // This is a plain lambda, so it fits an AlertDialog title slot.
    Text(text = stringResource(id = R.string.ride_finish_upload_failed_title))
  }
  /**
   * Label of the "wait" button.
   */
  internal val finishWaitText: @Composable RowScope.() -> Unit = @Composable {
    // The RowScope receiver lets this lambda go straight into a Material3 button's content slot.
    Text(text = stringResource(id = R.string.ride_finish_wait))
  }
  /**
   * Label of the "finish anyway" button.
   */
  internal val finishAnywayText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.ride_finish_anyway))
  }
}
