package com.draralio.agent.mappers;

import com.draralio.agent.dto.FieldErrorDTO;
import com.draralio.agent.dto.ObjectErrorDTO;

import java.util.List;

import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * Written by hand in FieldErrorMapperImpl; no mapper processor runs on this build.
 */
public interface FieldErrorMapper {
  List<FieldErrorDTO> map(List<FieldError> fieldErrors);

  /**
   * A FieldError is also an ObjectError, so the list passed here may hold both kinds.
   */
  List<ObjectErrorDTO> mapObjectErrors(List<ObjectError> objectErrors);
}
