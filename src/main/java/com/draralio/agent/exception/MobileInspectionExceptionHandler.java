/*
 * Turns an AppiumCommandExecutionException thrown by controllers in
 * DriverSessionActionsController's package into an HTTP 500 response with an APIErrorDTO body. It
 * also reports the failure to MobileInspectionFailureService on a separate thread. Highest
 * precedence puts this advice ahead of other advice that handles the same exception.
 */
package com.draralio.agent.exception;

import com.draralio.agent.controllers.v2.DriverSessionActionsController;
import com.draralio.agent.dto.APIErrorDTO;
import com.draralio.agent.mappers.AppiumErrorMapper;
import com.draralio.agent.services.MobileInspectionFailureService;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@ControllerAdvice(basePackageClasses = DriverSessionActionsController.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Log4j2
public class MobileInspectionExceptionHandler {
  private final MobileInspectionFailureService mobileInspectionFailureService;
  private final AppiumErrorMapper appiumErrorMapper;

  @ExceptionHandler(value = { AppiumCommandExecutionException.class })
  public ResponseEntity<Object> handleAppiumCommandExecutionException(AppiumCommandExecutionException ex) {
    log.debug("Sending AppiumCommandExecutionException details to webapp", ex);
    // A new thread for each failure keeps reporting off the request path, so the response is sent
    // without waiting for the notification to finish.
    new Thread(() -> mobileInspectionFailureService.notifyMobileInspectionFailure(ex)).start();
    APIErrorDTO apiErrorDTO = new APIErrorDTO();
    apiErrorDTO.setError(ex.getLocalizedMessage());
    // The raw message, not the localized one, is what the Appium error mapping receives.
    apiErrorDTO.setAppiumError(appiumErrorMapper.mapToAppiumErrorDTO(ex.getMessage()));
    // The code field stays unset when the exception carries no ErrorCodes value.
    if(ex.getErrorCode()!=null)
      apiErrorDTO.setCode(ex.getErrorCode().name());
    return new ResponseEntity<>(apiErrorDTO, new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
  }
}
