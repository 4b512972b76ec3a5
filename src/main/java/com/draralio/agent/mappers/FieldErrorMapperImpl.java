/*
 * Converts Spring validation results into DTO lists: map handles FieldError lists and
 * mapObjectErrors handles ObjectError lists. Each walks its input in order and hands every element
 * to a protected per-item converter. A null list yields null, while a null element becomes a null
 * entry, so the output size equals the input size. The codes arrays pass through Arrays.copyOf, so
 * each DTO is given a new array rather than the error's own.
 */
package com.draralio.agent.mappers;

import com.draralio.agent.dto.FieldErrorDTO;
import com.draralio.agent.dto.ObjectErrorDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

@Component
public class FieldErrorMapperImpl implements FieldErrorMapper {

    public List<FieldErrorDTO> map(List<FieldError> fieldErrors) {
        if (fieldErrors == null) {
            return null;
        }
        List<FieldErrorDTO> list = new ArrayList<FieldErrorDTO>(fieldErrors.size());
        Iterator<FieldError> iterator = fieldErrors.iterator();

        while(iterator.hasNext()) {
            FieldError fieldError = iterator.next();
            list.add(this.fieldErrorToFieldErrorDTO(fieldError));
        }

        return list;
    }

    public List<ObjectErrorDTO> mapObjectErrors(List<ObjectError> objectErrors) {
        if (objectErrors == null) {
            return null;
        }
        List<ObjectErrorDTO> list = new ArrayList<>(objectErrors.size());
        Iterator<ObjectError> iterator = objectErrors.iterator();

        while(iterator.hasNext()) {
            ObjectError objectError = iterator.next();
            list.add(this.objectErrorToObjectErrorDTO(objectError));
        }

        return list;
    }

    /**
     * Copies field and rejected value only when they are non-null; bindingFailure is a primitive
     * flag and is always set.
     */
    protected FieldErrorDTO fieldErrorToFieldErrorDTO(FieldError fieldError) {
        if (fieldError == null) {
            return null;
        }

        FieldErrorDTO fieldErrorDTO = new FieldErrorDTO();
        if (fieldError.getField() != null) {
            fieldErrorDTO.setField(fieldError.getField());
        }
        if (fieldError.getRejectedValue() != null) {
            fieldErrorDTO.setRejectedValue(fieldError.getRejectedValue());
        }
        fieldErrorDTO.setBindingFailure(fieldError.isBindingFailure());
        String[] codeValues = fieldError.getCodes();
        if (codeValues != null) {
            fieldErrorDTO.setCodes(Arrays.copyOf(codeValues, codeValues.length));
        }

        return fieldErrorDTO;
    }
    /**
     * Keeps the object name, default message and codes, each null-checked the same way as in the
     * field-error converter.
     */
    protected ObjectErrorDTO objectErrorToObjectErrorDTO(ObjectError objectError) {
        if (objectError == null) {
            return null;
        }
        ObjectErrorDTO objectErrorDTO = new ObjectErrorDTO();
        if (objectError.getObjectName() != null) {
            objectErrorDTO.setObjectName(objectError.getObjectName());
        }
        if (objectError.getDefaultMessage() != null) {
            objectErrorDTO.setDefaultMessage(objectError.getDefaultMessage());
        }
        String[] codeValues = objectError.getCodes();
        if (codeValues != null) {
            objectErrorDTO.setCodes(Arrays.copyOf(codeValues, codeValues.length));
        }
        return objectErrorDTO;
    }
}
