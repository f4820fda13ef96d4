package com.pribedex.ivsm.onnx.outputprocessors;

/**
* Implementations should convert Onnx values to strings compatible with Teradata tables column values definitions.
* E.g. though we model String values in Java, we need to serialize matching strings with quotes "
* in int add to allow for proper deserialization on Teradata side.
* */
interface Value2StringConverter {
    /**
     * Returns toString unchanged, adding no quoting.
     */
    Value2StringConverter TRANSPARENT_VALUE_2_STRING_CONVERTER = new Value2StringConverter() {
        @Override
        public String convert(final Object object) {
            return object.toString();
        }
    };

     /**
      * Implementations define the text form of one value.
      */
     String convert(final Object object);
}
