/*
 * Converts an Object value. TRANSPARENT_CONVERTER returns its input unchanged, while the NUMBER_TO
 * converters cast the input to Number, so a non-Number input throws ClassCastException and null
 * throws NullPointerException.
 */
package com.pribedex.ivsm.api.util;

public interface FieldConverter {
    public static final FieldConverter TRANSPARENT_CONVERTER = o -> o;
    public static final FieldConverter NUMBER_TO_FLOAT = o -> ((Number) o).floatValue();
    public static final FieldConverter NUMBER_TO_DOUBLE = o -> ((Number) o).doubleValue();
    public static final FieldConverter NUMBER_TO_INT = o -> ((Number) o).intValue();
    public static final FieldConverter NUMBER_TO_SHORT = o -> ((Number) o).shortValue();
    public static final FieldConverter NUMBER_TO_BYTE = o -> ((Number) o).byteValue();
    public static final FieldConverter NUMBER_TO_LONG = o -> ((Number) o).longValue();
    /**
     * Any nonzero int part maps to true. For example, 0.5 truncates to 0 and so gives false.
     */
    public static final FieldConverter NUMBER_TO_BOOL = o -> ((Number) o).intValue() != 0;

    Object convert(Object o);


}
