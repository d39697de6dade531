package net.lanneza.ar.api.modle

class Creator(val name: String = "", val imageUrl: String = "")

class TranslateResponse(val translatedText: String? = null)
