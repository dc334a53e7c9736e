/*
 * Renders a Text into a readable sentence string by converting each part, optionally respelling it
 * through an exception dictionary for speech synthesis, and capitalizing the first part of each
 * sentence. generate must run before getString, which returns null until then; each run rebuilds
 * the string from the text's current parts.
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

public class StringGenerator
{
    private final Text text;
    /**
     * Used only when generateSpeechSynthesisString is also true; left null, parts are not
     * respelled.
     */
    private SpeechSynthesisExceptionDictionary speechSynthesisExceptionDictionary = null;
    private boolean generateSpeechSynthesisString;

    private String string;

    public StringGenerator(Text text)
    {
        this.text = text;
    }

    public Text getText()
    {
        return text;
    }

    public boolean isGenerateSpeechSynthesisString()
    {
        return generateSpeechSynthesisString;
    }

    public void setGenerateSpeechSynthesisString(boolean generateSpeechSynthesisString)
    {
        this.generateSpeechSynthesisString = generateSpeechSynthesisString;
    }

    public SpeechSynthesisExceptionDictionary getSpeechSynthesisExceptionDictionary()
    {
        return speechSynthesisExceptionDictionary;
    }

    public void setSpeechSynthesisExceptionDictionary(SpeechSynthesisExceptionDictionary speechSynthesisExceptionDictionary)
    {
        this.speechSynthesisExceptionDictionary = speechSynthesisExceptionDictionary;
    }

    public String getString()
    {
        return string;
    }

    public void generate()
    {
        boolean nextIsFirst = true;
        String result = "";
        for (TextPart textPart : text.getParts())
        {
            boolean finishSentence;
            String partString = stringForTextPart(textPart);

            // Replacement works on one part at a time, so an entry whose value spans two parts is
            // not matched.
            if (generateSpeechSynthesisString && speechSynthesisExceptionDictionary != null)
                partString = speechSynthesisExceptionDictionary.stringByReplacingExceptionsInString(partString, text.getLanguageCode());

            // The flag is set at the start and after each Period, and the part that receives it is
            // capitalized after any respelling.
            if (nextIsFirst)
            {
                nextIsFirst = false;
                partString = stringByCapitalizingFirstLetterInString(partString);
            }

            result += partString;

            finishSentence = textPart.getSeparatorType() == TextPart.SeparatorType.Period;
            if (finishSentence)
                nextIsFirst = true;
        }

        string = result;
    }

    /**
     * Convenience path without an exception dictionary, so the result is the plain display text.
     */
    public static String stringForText(Text text)
    {
        StringGenerator stringGenerator = new StringGenerator(text);
        stringGenerator.generate();
        return stringGenerator.getString();
    }

    private String stringForTextPart(TextPart textPart)
    {
        switch (textPart.getType())
        {
            case Phrase:
            {
                // Phrase text comes from the part's own source in the text's language.
                return textPart.getPhraseSource().stringForKey(textPart.getPhraseKey(), text.getLanguageCode());
            }

            case Number:
                return String.valueOf(textPart.getNumberValue());

            case Separator:
                return stringForSeparatorType(textPart.getSeparatorType());

            default:
                break;
        }

        return "";
    }

    private String stringForSeparatorType(TextPart.SeparatorType separator)
    {
        switch (separator)
        {
            case Space:
            // A joining space renders as an ordinary space here, whereas the prerecorded
            // synthesizer turns it into "+" in file names.
            case JoiningSpace:
                return " ";

            case Period:
                return ". ";

            case Comma:
                return ", ";

            default:
                break;
        }

        return "";
    }

    /**
     * Uppercases only the first character and leaves the rest; "скоро" becomes "Скоро", and an
     * empty string is returned unchanged.
     */
    private String stringByCapitalizingFirstLetterInString(String source)
    {
        if (source.isEmpty())
            return source;

        String subbed = source.substring(0, 1);
        String primary = subbed.toUpperCase();
        String secondary = source.substring(1);

        return primary + secondary;
    }

}
