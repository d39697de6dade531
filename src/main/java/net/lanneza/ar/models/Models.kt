package net.lanneza.ar.models

import net.lanneza.ar.api.modle.Creator

/** An English entry's definition, synonyms and phonetics, each "" when absent. */
class WordResult(
    val wordMean: String,
    val synonyms: String,
    val ukPhonetic: String,
    val usPhonetic: String,
    val isWordSaved: Boolean
)

class SearchedWord(val word: String, val meaning: String)

/** A learning media item: type 0 video, 1 podcast, 2 image. */
class LearningMedia(
    val id: String = "",
    val type: Int = 0,
    val title: String = "",
    val date: String = "",
    val description: String = "",
    val category: String = "",
    val youtubeUrl: String = "",
    val imageFile: String = "",
    val podcastFile: String = "",
    val creator: Creator = Creator()
)
