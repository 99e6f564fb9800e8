/*
 * Lists the screens the app can show as one sealed set, so a when over Page can cover every case
 * without an else branch.
 */
package com.mitenor.talkthrough

sealed interface Page {
  data object Home : Page
  data object Settings : Page
  data object Membership : Page
  data object Vocabulary : Page
  data object Drills : Page
  data object Cards : Page
  data object Scripts : Page
  /**
   * Only Lines carries an optional scriptId, which is null by default.
   */
  data class Lines(
    val title: String,
    val lines: List<String>,
    val key: String,
    val scriptId: String? = null,
  ) : Page
  data class Analysis(val recording: String, val id: String) : Page
  data class Result(val id: String) : Page
  data object Saved : Page
  data class Practice(val recording: String, val id: String) : Page
  data class DrillSeries(val id: String) : Page
}
