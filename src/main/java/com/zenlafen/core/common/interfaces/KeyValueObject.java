package com.zenlafen.core.common.interfaces;

/**
 * One row of a key/value cursor.
 */
public class KeyValueObject {
    private String m_key = null;
    private Object m_value = null;

    /**
     * The third argument is passed as null by every caller and is not kept.
     */
    public KeyValueObject(String key, Object value, Object unused) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    public Object getValue() {
        return m_value;
    }
}
