/*
 * Renders a map as a brace-wrapped list of key: value pairs, quoting keys and/or values as the
 * constructor flags say; a string-keyed, numeric-valued map gives {"cat": 0.9,"dog": 0.1}.
 */
package com.pribedex.ivsm.onnx.outputprocessors;

import java.util.Map;

class MapValue2StringConverter implements Value2StringConverter {
    private final boolean isStringKey;
    private final boolean isStringValue;

    public MapValue2StringConverter(final boolean isStringKey, final boolean isStringValue) {
        this.isStringKey = isStringKey;
        this.isStringValue = isStringValue;
    }

    public String convert(final Object object) {
        final StringBuilder sb = new StringBuilder("{");
        // The argument must be a Map, and entries come out in that map's own iteration order.
        final Map<Object, Object>  objectAsMap = (Map)object;
        int i = 0;
        int mapSize = objectAsMap.size();
        for (Map.Entry<Object, Object> e : objectAsMap.entrySet()) {
            if (isStringKey) {
                sb.append("\"");
            }
            sb.append(e.getKey());
            if (isStringKey) {
                sb.append("\"");
            }

            sb.append(": ");

            if (isStringValue) {
                sb.append("\"");
            }
            sb.append(e.getValue());
            if (isStringValue) {
                sb.append("\"");
            }
            // Counting entries puts a comma only between pairs, so an empty map yields {}.
            if (++i < mapSize) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
