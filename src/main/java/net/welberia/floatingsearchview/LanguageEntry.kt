/*
 * Holds a language's display name and code, set once in init. The name also serves as the
 * TitledItem title.
 */
package net.welberia.floatingsearchview

import unnamed.TitledItem

class LanguageEntry(languageName: String, languageCode: String) : TitledItem {
    private var languageName: String
    private var languageCode: String

    fun getLanguageCode(): String {
        return languageCode
    }

    fun getLanguageName(): String {
        return languageName
    }

    override val title: String
        get() = languageName

    init {
        this.languageName = languageName
        this.languageCode = languageCode
    }
}
