// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElementSearchCriteria {
  private FindByType findByType;
  private String byValue;
}
