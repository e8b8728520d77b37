package quamelor.utils.helpers;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value store over SharedPreferences; subclasses say which preferences file to use. Objects
 * are kept as JSON strings written by Json.
 */
public abstract class Storage {

    public abstract SharedPreferences getPrefs();

    public Map<String, ?> getAll() {
        return getPrefs().getAll();
    }

    /**
     * Null when the key has no value.
     */
    public String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public void saveString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns defaultValue when the key has no value or the stored JSON cannot be read as clazz.
     */
    public <T> T getObject(String key, T defaultValue, Class<T> clazz) {
        String json = getString(key);
        if (json == null) {
            return defaultValue;
        }
        try {
            T value = Json.fromJson(json, clazz);
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            Tracer.e(e);
            return defaultValue;
        }
    }

    public void saveObject(String key, Object value) {
        saveString(key, Json.toJson(value));
    }
}
