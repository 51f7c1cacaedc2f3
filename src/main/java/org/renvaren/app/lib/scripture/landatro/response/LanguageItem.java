/*
 * Describes one language: identifiers, script data, countries, aliases, variants, populations,
 * text direction, a default Bible id and a map of display names. The two name getters pass the
 * display-name map and the id to LanguageNames and return whatever it gives back.
 * hasDefaultBibleId and isRtl turn raw fields into booleans.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import app.landatro.LanguageNames;

import java.util.List;
import java.util.Map;

public class LanguageItem {

    @FieldName("aliases")
    private List<String>        mAliases;
    @FieldName("countries")
    private List<String>        mCountries;
    @FieldName("default_bible_id")
    private int                 mDefaultBibleId;
    @FieldName("display_names")
    private Map<String,String>  mDisplayNames;
    @FieldName("id")
    private String              mId;
    @FieldName("language")
    private String              mLanguage;
    @FieldName("script")
    private String              mScript;
    @FieldName("script_name")
    private String              mScriptName;
    @FieldName("scripts")
    private List<String>        mScripts;
    /**
     * Populations are longs, so an absent value reads as 0.
     */
    @FieldName("speaking_population")
    private long                mSpeakingPopulation;
    @FieldName("text_direction")
    private String              mTextDirection;
    @FieldName("variants")
    private List<String>        mVariants;
    @FieldName("writing_population")
    private long                mWritingPopulation;

    /** Constructor. */
    public LanguageItem() {
    }

    public List<String> getAliases() { return mAliases; }
    public List<String> getCountries() { return mCountries; }
    public int getDefaultBibleId() { return mDefaultBibleId; }
    public Map<String,String> getDisplayNames() { return mDisplayNames; }

    /** Get the English name. */
    public String getEnglishLanguageName() {
        // The map and the id are both handed to LanguageNames.getEnglishName; no check for a null
        // map is made here.
        return LanguageNames.getEnglishName(getDisplayNames(), getId());
    }

    public String getId() { return mId; }
    public String getLanguage() { return mLanguage; }

    /** Get the localized name. */
    public String getLocalizedLanguageName() {
        return LanguageNames.getLocalizedName(getDisplayNames(), getId());
    }

    public String getScript() { return mScript; }
    public String getScriptName() { return mScriptName; }
    public List<String> getScripts() { return mScripts; }
    public long getSpeakingPopulation() { return mSpeakingPopulation; }
    public String getTextDirection() { return mTextDirection; }
    public List<String> getVariants() { return mVariants; }
    public long getWritingPopulation() { return mWritingPopulation; }

    /** Has default bible id. */
    public boolean hasDefaultBibleId() {
        // Only positive ids count: an unset field reads 0 and gives false, and so does any
        // negative value.
        return mDefaultBibleId > 0;
    }

    /** Is right to left. */
    public boolean isRtl() {
        // A null direction gives false. Otherwise the match ignores case, so "RTL" or "Rtl" give
        // true and "ltr" gives false.
        if (mTextDirection != null) {
            return mTextDirection.equalsIgnoreCase("rtl");
        }
        return false;
    }
}
