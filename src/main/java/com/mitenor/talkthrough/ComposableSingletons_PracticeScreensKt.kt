/*
 * Holds fixed text-rendering composable lambdas as properties of a single object, so each lambda
 * is created once when the object initializes and the same instance is passed on every
 * recomposition. The RowScope-receiver lambdas fit slots whose content is laid out in a row, such
 * as Material3 button content, while the no-receiver ones fit slots such as text-field labels or
 * dialog titles. None reads state or takes parameters, so the text each one shows never changes at
 * runtime.
 */
package com.mitenor.talkthrough

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the practice screens.
internal object `ComposableSingletons$PracticeScreensKt` {
    /**
     * Callers pass this property itself as a slot argument; reading it never builds a new lambda,
     * which keeps the argument equal across recompositions.
     */
    internal val playDrillAttemptLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u539f\u58f0") }

    internal val listenDrillLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u793a\u8303") }

    internal val listenQuestionLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u9898") }

    internal val saveScriptLabel: @Composable RowScope.() -> Unit =
        { Text("\u4fdd\u5b58") }

    internal val cancelEditLabel: @Composable RowScope.() -> Unit =
        { Text("\u53d6\u6d88") }

    internal val practiceScriptTitle: @Composable () -> Unit =
        { Text("\u82f1\u6587\u7ec3\u4e60\u7a3f") }

    internal val scriptTitleLabel: @Composable () -> Unit =
        { Text("\u6807\u9898") }

    internal val scriptTextLabel: @Composable () -> Unit =
        { Text("\u8bb2\u7a3f") }

    /**
     * Same text as listenDrillLabel but a separate instance, so editing one leaves the other
     * unchanged.
     */
    internal val listenLineLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u793a\u8303") }

    internal val followLineLabel: @Composable RowScope.() -> Unit =
        { Text("\u8ddf\u8bfb\u8fd9\u4e00\u53e5") }

    /**
     * Shows the same escaped string as playDrillAttemptLabel, but as its own instance, so the two
     * can diverge without touching each other's callers.
     */
    internal val playLineAttemptLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u539f\u58f0") }

    internal val deleteScriptLabel: @Composable RowScope.() -> Unit =
        { Text("\u5220\u9664\u8bb2\u7a3f") }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit =
        { Text("\u5220\u9664") }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit =
        { Text("\u53d6\u6d88") }

    internal val deleteScriptTitle: @Composable () -> Unit =
        { Text("\u5220\u9664\u8fd9\u4e00\u4efd\u8bb2\u7a3f\uff1f") }

    internal val previousLineLabel: @Composable RowScope.() -> Unit =
        { Text("\u4e0a\u4e00\u53e5") }

    internal val nextLineLabel: @Composable RowScope.() -> Unit =
        { Text("\u4e0b\u4e00\u53e5") }

    /**
     * The only ColumnScope lambda here; it hands its string to Note instead of Text, so it fits
     * only slots that supply a column receiver.
     */
    internal val savedEmptyNote: @Composable ColumnScope.() -> Unit =
        { Note("\u53ef\u4ee5\u4ece\u5206\u6790\u9875\u6536\u85cf\u6709\u7528\u7684\u82f1\u6587\u6539\u5199\u3002") }

    internal val listenSavedLabel: @Composable RowScope.() -> Unit =
        { Text("\u542c\u4e00\u904d") }

    internal val unsaveLabel: @Composable RowScope.() -> Unit =
        { Text("\u53d6\u6d88\u6536\u85cf") }

    internal val vocabularyTitle: @Composable () -> Unit =
        { Text("\u5e38\u7528\u8bcd") }

    internal val tryVoiceLabel: @Composable RowScope.() -> Unit =
        { Text("\u8bd5\u542c") }

    internal val withdrawConsentLabel: @Composable RowScope.() -> Unit =
        { Text("\u64a4\u56de\u540c\u610f") }

    internal val addressLabel: @Composable () -> Unit =
        { Text("\u5730\u5740") }

    internal val tokenLabel: @Composable () -> Unit =
        { Text("\u4ee4\u724c") }

    /**
     * Takes a RowScope receiver, unlike its neighbors addressLabel, tokenLabel and
     * inviteCodeLabel, so it cannot be passed to the kind of slot they fill.
     */
    internal val refreshQuotaLabel: @Composable RowScope.() -> Unit =
        { Text("\u5237\u65b0") }

    internal val inviteCodeLabel: @Composable () -> Unit =
        { Text("\u9080\u8bf7\u7801") }
}
