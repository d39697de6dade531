/*
 * Supplies the engine's utterance-completed callback and ignores every completed utterance.
 */
package net.lanneza.ar.services

import android.speech.tts.TextToSpeech

internal class NoOpUtteranceListener : TextToSpeech.OnUtteranceCompletedListener {
    override fun onUtteranceCompleted(utteranceId: String) {}
}
