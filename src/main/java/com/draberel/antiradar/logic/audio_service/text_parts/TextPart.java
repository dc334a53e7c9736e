/*
 * Represents one piece of a spoken or displayed message as a phrase, a number or a separator, with
 * type telling which fields are meaningful. The static factories each create a part and set its
 * type together with the matching fields. Consumers read a part back through its getters or
 * speechSynthesisKey, and equals compares only the fields that the part's type uses.
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

public class TextPart {

    public enum SeparatorType {
        Space,
        JoiningSpace,
        Comma,
        Period
    }

    public enum Type {
        Phrase,
        Number,
        Separator
    }

    /**
     * Phrase parts set phraseKey and phraseSource, Number parts set numberValue, and Separator
     * parts set separatorType; the other fields keep their default values.
     */
    private String phraseKey;
    private TextPartPhraseSource phraseSource;
    private int numberValue;
    private SeparatorType separatorType;
    private Type type;

    public static TextPart phraseWithKey(String key, TextPartPhraseSource source) {
        TextPart part = new TextPart();

        part.makePhraseWithKey(key, source);

        return part;
    }

    public static TextPart numberWithValue(int value) {
        TextPart part = new TextPart();

        part.makeNumberWithValue(value);

        return part;
    }

    public static TextPart separatorWithType(SeparatorType type) {
        TextPart part = new TextPart();

        part.makeSeparatorWithType(type);

        return part;
    }

    public int getNumberValue() {
        return numberValue;
    }

    public String getPhraseKey() {
        return phraseKey;
    }

    public SeparatorType getSeparatorType() {
        return separatorType;
    }

    public Type getType() {
        return type;
    }

    public TextPartPhraseSource getPhraseSource() {
        return phraseSource;
    }

    /**
     * For phrases, joins the source prefix and the phrase key; for numbers, gives Number plus the
     * value, such as Number60. Separators have no key and give null.
     */
    public String speechSynthesisKey() {
        switch (type) {
            case Phrase:
                return phraseSource.getKeyPrefix() + phraseKey;
            case Number:
                return "Number" + numberValue;
            default:
                return null;
        }
    }

    /**
     * Fields the type does not use are ignored, so two Number parts with the same value are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (super.equals(object)) {
            return true;
        }

        if ((object instanceof TextPart) == false) {
            return false;
        }

        TextPart otherPart = (TextPart)object;

        if (type != otherPart.type) {
            return false;
        }

        switch (type) {
            case Phrase:
                if (phraseKey.equals(otherPart.phraseKey) == false) {
                    return false;
                }
                if (phraseSource.equals(otherPart.phraseSource) == false) {
                    return false;
                }
                return true;
            case Number:
                if (numberValue != otherPart.numberValue) {
                    return false;
                }
                return true;
            case Separator:
                if (separatorType != otherPart.separatorType) {
                    return false;
                }
                return true;
        }
        return false;
    }

    // Internal use

    private void makePhraseWithKey(String key, TextPartPhraseSource source) {
        type = Type.Phrase;
        phraseKey = key;
        phraseSource = source;
    }

    private void makeNumberWithValue(int value) {
        type = Type.Number;
        numberValue = value;
    }

    private void makeSeparatorWithType(SeparatorType type) {
        this.type = Type.Separator;
        separatorType = type;
    }
}
