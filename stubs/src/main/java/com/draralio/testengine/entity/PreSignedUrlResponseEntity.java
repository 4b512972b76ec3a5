// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreSignedUrlResponseEntity {
  private String path;
  private String preSignedUrl;
}
