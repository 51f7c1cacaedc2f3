/*
 * Single shared instance that looks up localized strings in one IniFile bundle set through
 * setBundle. Until a bundle is set, lookups give empty text, false or an empty list. translateFor
 * tries the exact locale first, then the base language from LocaleFallback for a hyphenated
 * locale, then the key's default setting, and finally the key itself. translate, format and hasKey
 * use the bundle's own language.
 */
package app.html;

import app.audio.BundleEntry;
import app.audio.BundleItem;
import app.audio.IniFile;
import locale.LocaleFallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum Translator {
    INSTANCE;

    private IniFile bundle;

    public String getLocale() {
        String lang = "";

        if (bundle != null) {
            lang = bundle.getLanguage();
        }

        return lang;
    }

    public String translate(String key) {
        return translateFor(key, getLocale());
    }

    public String translateFor(String key, String locale) {
        String text = "";

        if (bundle != null && locale != null && StringUtils.isNotEmpty(key)) {
            text = bundle.getValue(key, locale);

            // For a locale such as "pt-BR" with no entry, the lookup retries with
            // helper.getLanguage() when the helper reports the locale as valid.
            if (text == null && locale.contains("-")) {
                LocaleFallback helper = new LocaleFallback(locale);

                if (helper.isValid()) {
                    text = bundle.getValue(key, helper.getLanguage());
                }
            }

            if (text == null) {
                BundleItem dflt = bundle.getSettings(key);

                // Without a default the key itself is returned.
                text = key;

                // When a default entry exists, its value wins over the key, and a null value
                // becomes empty text.
                if (dflt != null) {
                    text = StringUtils.nullToEmpty(dflt.getValue(BundleItem.defaultName));
                }
            }

            // Convert literal \n sequences into line breaks.
            text = text.replace("\\n", "\n");
        }

        return text;
    }

    /**
     * If String.format throws, for example on "%d" with a string argument, the unformatted
     * translation is returned.
     */
    public String format(String pattern, Object... args) {
        try {
            return String.format(translate(pattern), args);
        } catch (Exception e) {
            return translate(pattern);
        }
    }

    public List listValues(String key) {
        List<String> values = new ArrayList<>();
        ArrayList settings = bundle == null ? null : bundle.getSettings(key);

        if (settings == null) {
            return values;
        }

        Iterator it = settings.iterator();

        while (it.hasNext()) {
            BundleEntry entry = (BundleEntry) it.next();

            // Entries with empty values are left out of the list.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                values.add(entry.getValue());
            }
        }

        return values;
    }

    public boolean hasKey(String key) {
        return hasKeyFor(key, getLocale());
    }

    /**
     * Unlike translateFor, this method uses no base-language fallback and no default; it is true
     * only for a non-empty value in exactly this locale.
     */
    public boolean hasKeyFor(String key, String locale) {
        boolean rc = false;

        if (bundle != null && StringUtils.isNotEmpty(key)) {
            String text = bundle.getValue(key, locale);
            rc = StringUtils.isNotEmpty(text);
        }

        return rc;
    }

    public void setBundle(IniFile itm) {
        bundle = itm;
    }
}
