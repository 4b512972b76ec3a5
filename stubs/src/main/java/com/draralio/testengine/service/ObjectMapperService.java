// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;

@Service
public class ObjectMapperService {
  private final ObjectMapper objectMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public <T> T convertValue(Object from, Class<T> type) {
    return objectMapper.convertValue(from, type);
  }
}
