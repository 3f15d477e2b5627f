/* Stand-in for the host platform: a text kept per locale (zh_CN is the locale here). */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(LOCALE);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(LOCALE);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(LOCALE, value);
    }

    public String getItem(String locale) {
        return get(locale);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
