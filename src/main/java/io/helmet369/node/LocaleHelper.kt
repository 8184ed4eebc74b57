/*
 * Shows the LANGS names in a single-choice dialog, preselects the current app language from
 * currentTag, and stores the picked tag through apply.
 */
package io.helmet369.node

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Per-app language, applied through AppCompatDelegate.
 */
object LocaleHelper {
    /** Tag -> display name (each in its own language). */
    val LANGS = listOf(
        "en" to "English",
        "vi" to "Tiếng Việt",
        "zh" to "中文",
        "es" to "Español",
        "pt" to "Português",
        "fr" to "Français",
        "ru" to "Русский",
        "ar" to "العربية",
    )

    fun currentTag(): String {
        val list = AppCompatDelegate.getApplicationLocales()
        if (!list.isEmpty) {
            // Only the language of the first locale is read, so a pt-BR locale matches the pt
            // entry.
            val tag = list[0]?.language
            if (!tag.isNullOrEmpty()) return tag
        }
        // English is reported when no per-app locale is set.
        return "en"
    }

    fun apply(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    fun showPicker(context: Context) {
        val cur = currentTag()
        val names = LANGS.map { it.second }.toTypedArray()
        // An unlisted current language gives -1 here, so English is preselected instead.
        val checked = LANGS.indexOfFirst { it.first == cur }.coerceAtLeast(0)
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.lang_picker_title))
            .setSingleChoiceItems(names, checked) { dialog, which ->
                dialog.dismiss()
                apply(LANGS[which].first)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
