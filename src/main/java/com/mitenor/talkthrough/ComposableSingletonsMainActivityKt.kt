package com.mitenor.talkthrough

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Holds composable content that reads no state or parameters, so each lambda is created once when
 * the object initializes and the same instance is passed on every recomposition.
 */
internal object ComposableSingletonsMainActivityKt {
    val lambda_1979249833: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    val lambda_621456288: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.MenuBook, contentDescription = "常用词")
        }
    val lambda_1508589271: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.Settings, contentDescription = "设置")
        }
    val lambda_1999064377: @Composable () -> Unit =
        @Composable {
            Text("下载离线语音模型")
        }
    val lambda_1247515224: @Composable () -> Unit =
        @Composable {
            // The 575 MB figure is fixed text and reads nothing from the model itself, so it must
            // be edited by hand if the download size changes.
            Text("首次下载约 575 MB，建议使用 Wi-Fi。下载完成后可以离线转写，更新 App 时会复用此模型。")
        }
    /**
     * The RowScope receiver lets this fill slots whose content is laid out in a row, such as
     * button content.
     */
    val lambda_1729837600: @Composable RowScope.() -> Unit =
        @Composable {
            Text("开始下载")
        }
    val lambda_1062031390: @Composable RowScope.() -> Unit =
        @Composable {
            Text("稍后")
        }
    val lambda_1458304880: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val lambda_1317382392: @Composable () -> Unit =
        @Composable {
            Text("Talkthrough")
        }
    val lambda_1380314609: @Composable RowScope.() -> Unit =
        @Composable {
            Text("好")
        }
    val lambda_1207577792: @Composable () -> Unit =
        @Composable {
            // A null description marks the image as decorative, so accessibility services skip it.
            Image(
                painter = painterResource(R.drawable.talkthrough_icon),
                contentDescription = null,
                modifier = Modifier.size(43.dp)
            )
        }
    val lambda_961435252: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon has no description because the Text beside it already carries the label.
            Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            Text("录一遍")
        }
    val lambda_976797646: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.FileOpen, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            Text("导入音频")
        }
    /**
     * The ColumnScope receiver lets this fill a slot whose children are stacked vertically.
     */
    val lambda_314910706: @Composable ColumnScope.() -> Unit =
        @Composable {
            // The note names the 「录一遍」 button, so it must match the label in lambda_961435252.
            Note("点「录一遍」开始，或从文件导入已有的录音。")
        }
    val lambda_2025553977: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续")
        }
    val lambda_24854921: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val lambda_955612562: @Composable () -> Unit =
        @Composable {
            Text("准备录音")
        }
    val lambda_370112545: @Composable () -> Unit =
        @Composable {
            Text("计时（分钟，可选）")
        }
    val lambda_1914420778: @Composable RowScope.() -> Unit =
        @Composable {
            Text("放弃")
        }
    val lambda_1278601862: @Composable RowScope.() -> Unit =
        @Composable {
            Text("导入这次练习的音频")
        }
    val lambda_907426017: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val lambda_1358371494: @Composable RowScope.() -> Unit =
        @Composable {
            Text("放弃录音")
        }
    val lambda_46820184: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续录音")
        }
    val lambda_779898323: @Composable () -> Unit =
        @Composable {
            Text("放弃这段录音？")
        }
    val lambda_1350823862: @Composable RowScope.() -> Unit =
        @Composable {
            Text("同意并继续")
        }
    val lambda_682570184: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val lambda_829487363: @Composable () -> Unit =
        @Composable {
            Text("发送到服务器分析")
        }
    val lambda_301299262: @Composable () -> Unit =
        @Composable {
            // spacedBy puts 10 dp only between the two paragraphs, not before the first or after
            // the last.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("发送文字稿、时间、讲话指标、常用词和地区设置。需要在线朗读时会发送要朗读的文字。")
                // 设置 here refers to the screen whose icon is labelled 设置 in lambda_1508589271, so
                // the two names must stay in step.
                Text("录音留在本机。服务会将文字交给处理模型。你可以随时在设置撤回同意。")
            }
        }
    val lambda_125001443: @Composable () -> Unit =
        @Composable {
            Text("你最近要准备什么？")
        }
    val lambda_732481686: @Composable RowScope.() -> Unit =
        @Composable {
            Text("开始练习")
        }
}
