package com.pribedex.ivsm.api.lime;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;

/**
 * Manual check that a local explainer.json file parses into an Explainer.
 */
public class TST {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper() {

    {
      // NON_EMPTY -- this will exclude null, absent, empty strings and also empty
      // arrays and empty POJOs (i.e. bean serialized as JSON object
      // ("{}"));
      this.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

  };

  public static void main(String[] args) throws Exception {
    new Explainer(new FileInputStream("explainer.json"));
  }
}
