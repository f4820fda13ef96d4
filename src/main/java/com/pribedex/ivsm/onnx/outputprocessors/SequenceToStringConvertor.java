/*
 * Serializes an ONNX Runtime sequence result into a bracketed, comma-separated string. The
 * constructor inspects the element type once and picks how items are written. Maps go through
 * MapValue2StringConverter, with quoting decided separately for the key type and the value type.
 * Other items are written with toString and quoted when they are strings or booleans. process then
 * walks the elements in order and rethrows any OrtException from reading them as SQLException.
 */
package com.pribedex.ivsm.onnx.outputprocessors;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxSequence;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.SequenceInfo;

import java.sql.SQLException;
import java.util.List;

public class SequenceToStringConvertor implements OnnxResultProcessor {
  private final Value2StringConverter value2StringConverter;
  private final boolean isStringItems;

  public SequenceToStringConvertor(final SequenceInfo sequenceInfo) {
      // If sequence contains map -> redirect to map serializer
      if (sequenceInfo.isSequenceOfMaps()) {
          // Map items carry their own braces and quoting, so the items themselves are not wrapped
          // in quotes.
          isStringItems = false;
          boolean isStringKey = sequenceInfo.mapInfo.keyType == OnnxJavaType.STRING
                  || sequenceInfo.mapInfo.keyType == OnnxJavaType.BOOL;
          boolean isStringValue = sequenceInfo.mapInfo.valueType == OnnxJavaType.STRING
                  || sequenceInfo.mapInfo.valueType == OnnxJavaType.BOOL;

          this.value2StringConverter = new MapValue2StringConverter(isStringKey, isStringValue);
      } else {
          // Booleans are quoted like strings, so a sequence of true and false prints as
          // ["true","false"].
          this.isStringItems = sequenceInfo.sequenceType == OnnxJavaType.STRING
                  || sequenceInfo.sequenceType == OnnxJavaType.BOOL;
          this.value2StringConverter = Value2StringConverter.TRANSPARENT_VALUE_2_STRING_CONVERTER;
      }
  }

    @Override
    public String process(final OnnxValue value) throws SQLException {
      final StringBuilder sb = new StringBuilder("[");
      final OnnxSequence sequence = (OnnxSequence)value;
      final List<? extends OnnxValue> valueAsList;
      try {
          valueAsList = sequence.getValue();
      } catch (OrtException e) {
          throw new SQLException("Some problem with colleciong seqence value of scoring result", e);
      }
      int i = 0;
      int sequenceLength  = valueAsList.size();
      for (OnnxValue o : valueAsList) {
          if (isStringItems) {
              sb.append("\"");
          }
          try {
              sb.append(value2StringConverter.convert(o.getValue()));
          } catch (OrtException e) {
              throw new SQLException("Some problem with colleciong seqence value of scoring result", e);
          }
          if (isStringItems) {
              sb.append("\"");
          }
          // A comma goes only between items, so an empty sequence gives [].
          if (++i < sequenceLength) {
              sb.append(",");
          }
      }
      sb.append("]");
      return sb.toString();
    }
}
