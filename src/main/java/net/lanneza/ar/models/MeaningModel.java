package net.lanneza.ar.models;

import java.util.List;

/**
 * A dictionary entry; word is null when the word was not found.
 */
public class MeaningModel {
    private final String word;
    private final String mean;
    private final String ukPhonetic;
    private final String usPhonetic;
    private final List<String> otherMeanList;
    private final List<String> englishMeanList;
    private final boolean wordSaved;

    public MeaningModel(String word, String mean, String ukPhonetic, String usPhonetic,
                        List<String> otherMeanList, List<String> englishMeanList, boolean wordSaved) {
        this.word = word;
        this.mean = mean;
        this.ukPhonetic = ukPhonetic;
        this.usPhonetic = usPhonetic;
        this.otherMeanList = otherMeanList;
        this.englishMeanList = englishMeanList;
        this.wordSaved = wordSaved;
    }

    public String getWord() {
        return word;
    }

    public String getMean() {
        return mean;
    }

    public String getUkPhonetic() {
        return ukPhonetic;
    }

    public String getUsPhonetic() {
        return usPhonetic;
    }

    public List<String> getOtherMeanList() {
        return otherMeanList;
    }

    public List<String> getEnglishMeanList() {
        return englishMeanList;
    }

    public boolean isWordSaved() {
        return wordSaved;
    }
}
