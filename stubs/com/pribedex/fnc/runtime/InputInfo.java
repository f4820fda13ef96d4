package com.pribedex.fnc.runtime;

import java.util.Map;

/**
 * Stand-in for the database's description of an operator call: the USING settings by upper-case
 * name.
 */
public class InputInfo {
    private final Map<String, Object> custom;

    public InputInfo(Map<String, Object> custom) {
        this.custom = custom;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }
}
