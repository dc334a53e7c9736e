/*
 * Keeps per-language lists of words that speech synthesis would mispronounce, each with a
 * respelled replacement, and rewrites strings with them. The default dictionary holds Russian
 * entries only, under the code "ru".
 */
package com.draberel.antiradar.logic.audio_service.text_parts;

import java.util.ArrayList;
import java.util.HashMap;

public class SpeechSynthesisExceptionDictionary
{
    /**
     * The map passed in is stored as is and returned by getEntries, so changes made to it through
     * either side show up in later replacements.
     */
    private final HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> entries;

    /**
     * Each call builds a fresh map and entry list.
     */
    public static SpeechSynthesisExceptionDictionary defaultDictionary()
    {
        ArrayList<SpeechSynthesisExceptionEntry> ruEntries = new ArrayList<SpeechSynthesisExceptionEntry>();
        ruEntries.add(new SpeechSynthesisExceptionEntry("видеоконтроль", "видео контроль"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("Автоураган", "Авто Ураган"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("АвтоПатруль", "Авто Патруль"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("MultaRadar", "Мульта Радар"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("TRAFFIPAX", "Трафи Пакс"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("Mesta", "Мэста"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("Road Scan", "Road Скан"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("Keon-A", "Кеон-А"));
        ruEntries.add(new SpeechSynthesisExceptionEntry("Интегра", "Интэгра"));

        HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> dictionary = new HashMap<>();
        dictionary.put("ru", ruEntries);

        return new SpeechSynthesisExceptionDictionary(dictionary);
    }

    public SpeechSynthesisExceptionDictionary(HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> entries)
    {
        this.entries = entries;
    }

    public HashMap<String, ArrayList<SpeechSynthesisExceptionEntry>> getEntries()
    {
        return entries;
    }

    public String stringByReplacingExceptionsInString(String source, String languageCode)
    {
        String result = source;
        // A language without entries leaves the source unchanged.
        ArrayList<SpeechSynthesisExceptionEntry> languageEntries = entries.get(languageCode);
        if (languageEntries == null)
            return result;

        // Only the first entry found is applied, replacing all its occurrences, and later entries
        // are skipped; for "Автоураган Интегра" the result is "Авто Ураган Интегра". Matching is
        // case-sensitive, and list order decides which entry wins.
        for (SpeechSynthesisExceptionEntry entry : languageEntries)
            if (source.contains(entry.getValue()))
            {
                result = source.replace(entry.getValue(), entry.getReplacement());
                break;
            }

        return result;
    }
}
