/*
 * Holds the app's fixed pieces of Compose UI content: icons, button labels, dialog titles and
 * dialog body text, all with Chinese wording. Each piece is stored as a property holding a
 * composable lambda, so each property always refers to the same lambda. Most labels take a
 * RowScope receiver, which fits Material3 button content slots. One note takes a ColumnScope
 * receiver instead. The object keeps no mutable state, and its properties can be read in any
 * order.
 */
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
 * Kotlin initializes an object's properties once, on first access, so every read of a property
 * returns that same lambda instance.
 */
internal object ComposableSingletonsMainActivityKt {
    val backIcon: @Composable () -> Unit =
        @Composable {
            // The content description 返回 is what accessibility services read out; the
            // auto-mirrored ArrowBack flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    val vocabularyIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.MenuBook, contentDescription = "常用词")
        }
    val settingsIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.Settings, contentDescription = "设置")
        }
    val modelDownloadTitle: @Composable () -> Unit =
        @Composable {
            Text("下载离线语音模型")
        }
    val modelDownloadText: @Composable () -> Unit =
        @Composable {
            // The 575 MB figure is fixed text and is not computed from any actual download size.
            Text("首次下载约 575 MB，建议使用 Wi-Fi。下载完成后可以离线转写，更新 App 时会复用此模型。")
        }
    /**
     * The RowScope receiver lets this lambda be passed straight into a slot typed RowScope.() ->
     * Unit, such as the content of a Material3 button.
     */
    val startDownloadLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("开始下载")
        }
    val laterLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("稍后")
        }
    /**
     * The same 取消 text also appears in cancelPrepareLabel, cancelTakeLabel and consentCancelLabel.
     * Because each is a separate property, changing one leaves the others as they are.
     */
    val cancelWorkLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val appTitle: @Composable () -> Unit =
        @Composable {
            Text("Talkthrough")
        }
    val okLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("好")
        }
    val appIcon: @Composable () -> Unit =
        @Composable {
            // A null content description marks the image as decorative, so accessibility services
            // skip it. The image is drawn at a fixed 43 dp square.
            Image(
                painter = painterResource(R.drawable.talkthrough_icon),
                contentDescription = null,
                modifier = Modifier.size(43.dp)
            )
        }
    val recordLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon has no description because the Text beside it already names the action. The
            // layout is a 19 dp icon, then a 6 dp gap, then the text, and importLabel repeats the
            // same sizes.
            Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            Text("录一遍")
        }
    val importLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // These sizes are kept identical to recordLabel's, so the two buttons line up the same
            // way.
            Icon(Icons.Default.FileOpen, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(6.dp))
            Text("导入音频")
        }
    val homeNote: @Composable ColumnScope.() -> Unit =
        @Composable {
            // The note names the 「录一遍」 button, so it must match the label in recordLabel.
            Note("点「录一遍」开始，或从文件导入已有的录音。")
        }
    val continueLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续")
        }
    val cancelPrepareLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val prepareTitle: @Composable () -> Unit =
        @Composable {
            Text("准备录音")
        }
    val minutesLabel: @Composable () -> Unit =
        @Composable {
            Text("计时（分钟，可选）")
        }
    val discardLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("放弃")
        }
    val importTakeLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("导入这次练习的音频")
        }
    val cancelTakeLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val confirmDiscardLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("放弃录音")
        }
    val keepRecordingLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("继续录音")
        }
    val discardTitle: @Composable () -> Unit =
        @Composable {
            Text("放弃这段录音？")
        }
    val consentAcceptLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("同意并继续")
        }
    val consentCancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }
    val consentTitle: @Composable () -> Unit =
        @Composable {
            Text("发送到服务器分析")
        }
    val consentText: @Composable () -> Unit =
        @Composable {
            // spacedBy(10.dp) puts 10 dp only between the two paragraphs, not above the first or
            // below the last.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("发送文字稿、时间、讲话指标、常用词和地区设置。需要在线朗读时会发送要朗读的文字。")
                // 设置 here refers to the screen whose icon is labelled 设置 in settingsIcon, so
                // the two names must stay in step.
                Text("录音留在本机。服务会将文字交给处理模型。你可以随时在设置撤回同意。")
            }
        }
    val welcomeTitle: @Composable () -> Unit =
        @Composable {
            Text("你最近要准备什么？")
        }
    /**
     * Like the other RowScope labels, this is plain text only, and any surrounding button styling
     * comes from wherever the lambda is placed.
     */
    val startPracticeLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("开始练习")
        }
}
