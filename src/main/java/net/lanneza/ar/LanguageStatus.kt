/*
 * Enumerates three language states: English, some other language, or not found.
 */
package net.lanneza.ar

enum class LanguageStatus {
    ENGLISH, OTHER, NOT_FOUND
}
