/*
 * Parses the dangers_info XML resource once, in the constructor, into a map from danger type value
 * to that type's properties, and answers lookups from it. Each item element carries its type in an
 * attribute. Its child elements votingEnabled, gender, shouldSpeakLimit, id and showTimeStamp
 * become typed map entries. A parse error is logged and swallowed, and the map keeps the items
 * stored before it. For types with no item, the flag lookups give false and gender and id give
 * null.
 */
package com.draberel.antiradar.logic.danger.info;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.DangerType;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class DangerInfoXml
{
    public DangerInfoXml(Context context)
    {
        try
        {
            loadXml(context);
        }
        catch (Exception e)
        {
            LogWriter.logException(e);
        }
    }

    /**
     * A missing item and a missing votingEnabled entry both give false; the two boolean getters
     * below use the same default.
     */
    public boolean isVotingEnabled(DangerType type)
    {
        HashMap<String, Object> dangerInfo = getDangerInfo(type);
        if (dangerInfo != null)
        {
            Boolean value = (Boolean) dangerInfo.get("votingEnabled");
            if (value != null)
            {
                return value;
            }
        }

        return false;
    }

    public boolean isShouldSpeakLimit(DangerType type)
    {
        HashMap<String, Object> dangerInfo = getDangerInfo(type);
        if (dangerInfo != null)
        {
            Boolean value = (Boolean) dangerInfo.get("shouldSpeakLimit");
            if (value != null)
            {
                return value;
            }
        }

        return false;
    }

    public boolean isShowTimeStamp(DangerType type)
    {
        HashMap<String, Object> dangerInfo = getDangerInfo(type);
        if (dangerInfo != null)
        {
            Boolean value = (Boolean) dangerInfo.get("showTimeStamp");
            if (value != null)
            {
                return value;
            }
        }

        return false;
    }

    /**
     * Null when the type has no item or its item has no gender element.
     */
    public Integer getGender(DangerType type)
    {
        HashMap<String, Object> dangerInfo = getDangerInfo(type);
        if (dangerInfo != null)
        {
            return (Integer) dangerInfo.get("gender");
        }

        return null;
    }

    public String getId(DangerType type)
    {
        HashMap<String, Object> dangerInfo = getDangerInfo(type);
        if (dangerInfo != null)
        {
            return (String) dangerInfo.get("id");
        }

        return null;
    }

    // =====================================
    //  Private
    // =====================================

    private HashMap<String, Object> getDangerInfo(DangerType type)
    {
        return info.get(type.getValue());
    }

    private void loadXml(Context context) throws Exception
    {
        // A start tag records the current tag name, and an item start tag also opens a new
        // property map. Text under the current tag fills that map, and the item end tag stores it.
        XmlResourceParser parser = context.getResources().getXml(R.xml.dangers_info);

        int eventType = parser.getEventType();
        HashMap<String, Object> currentItem = null;
        String key = null;
        String currentTag = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    // Tag names compare case-insensitively, so <Item> also starts an item.
                    if (parser.getName().equalsIgnoreCase(XML_KEY))
                    {
                        currentItem = new HashMap<>();
                        // An item without a type attribute has a null key and is dropped at its
                        // end tag.
                        key = parser.getAttributeValue(null, "type");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase(XML_KEY))
                    {
                        if (key != null)
                        {
                            // A non-numeric type throws NumberFormatException, which ends the
                            // parse in the constructor's catch; a repeated type replaces the
                            // earlier item.
                            Integer value = Integer.valueOf(key);
                            info.put(value, currentItem);
                        }
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Text before the first item is ignored.
                    if (currentItem == null || currentTag == null)
                    {
                        break;
                    }
                    String text = parser.getText();

                    if (currentTag.equalsIgnoreCase("votingEnabled"))
                    {
                        // Boolean.valueOf gives true only for "true" in any case; any other text
                        // stores false.
                        boolean value = Boolean.valueOf(text);
                        currentItem.put("votingEnabled", value);
                    }
                    else if (currentTag.equalsIgnoreCase("gender"))
                    {
                        // Non-numeric gender text throws and ends the whole parse.
                        int value = Integer.valueOf(text);
                        currentItem.put("gender", value);
                    }
                    else if (currentTag.equalsIgnoreCase("shouldSpeakLimit"))
                    {
                        boolean value = Boolean.valueOf(text);
                        currentItem.put("shouldSpeakLimit", value);
                    }
                    else if (currentTag.equalsIgnoreCase("id"))
                    {
                        currentItem.put("id", text);
                    }
                    else if (currentTag.equalsIgnoreCase("showTimeStamp"))
                    {
                        boolean value = Boolean.valueOf(text);
                        currentItem.put("showTimeStamp", value);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Keyed by type value; each inner map holds Boolean, Integer or String entries that the
     * getters read back by casting.
     */
    private final HashMap<Integer, HashMap<String, Object>> info = new HashMap<>();

    private static final String XML_KEY = "item";
}
