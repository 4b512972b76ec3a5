// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

import lombok.Data;

/**
 * A storage path to get a URL for; READ access asks for a download URL, none for an upload URL.
 */
@Data
public class PreSignedUrlRequestEntity {
  private String path;
  private String storageAccessLevel;
}
