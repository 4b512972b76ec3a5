package com.draralio.agent.annotation;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.factory.MobileInspectionLogServiceFactory;
import com.draralio.agent.services.MobileInspectionLogService;

import lombok.extern.log4j.Log4j2;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * Writes the start and end lines of a @MobileTimeIt method, with its time, to the inspection log
 * of the session named by the method's sessionId argument, when that session keeps a log. Calls
 * from inside the same bean are not seen (Spring proxies), so only the outer action and the
 * command methods it calls show.
 */
@Log4j2
@Aspect
@Component
public class MobileTimeItAspect {
  private final MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory;
  private final AgentConfig agentConfig;

  public MobileTimeItAspect(MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory,
                            AgentConfig agentConfig) {
    this.mobileInspectionLogServiceFactory = mobileInspectionLogServiceFactory;
    this.agentConfig = agentConfig;
  }

  /**
   * With eval set, the key is a format filled from the method's arguments.
   */
  @Around("@annotation(mobileTimeIt)")
  public Object time(ProceedingJoinPoint joinPoint, MobileTimeIt mobileTimeIt) throws Throwable {
    String sessionId = sessionId(joinPoint);
    // No sessionId argument, or a session that keeps no log, runs the method untouched and
    // untimed.
    MobileInspectionLogService logService = sessionId == null ? null : logService(sessionId);
    if (logService == null) {
      return joinPoint.proceed();
    }
    // Start and end get the same array, so both lines fill the key from the same arguments.
    // Without eval the key is written as it stands.
    Object[] formatArgs = mobileTimeIt.eval() ? joinPoint.getArgs() : new Object[0];
    logService.start(sessionId, mobileTimeIt.isSubProcess(), mobileTimeIt.key(), formatArgs);
    // The clock starts after the start line is written, so writing that line is not counted in the
    // time.
    long started = System.currentTimeMillis();
    try {
      return joinPoint.proceed();
    } finally {
      logService.end(sessionId, System.currentTimeMillis() - started, mobileTimeIt.isSubProcess(),
          mobileTimeIt.key(), formatArgs);
    }
  }

  private static String sessionId(ProceedingJoinPoint joinPoint) {
    // Names can be null when the class was compiled without parameter names. Then no session is
    // found and nothing is logged.
    String[] names = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
    Object[] args = joinPoint.getArgs();
    for (int i = 0; names != null && i < names.length; i++) {
      // Only a String argument named exactly sessionId counts, and the first such argument wins.
      if ("sessionId".equals(names[i]) && args[i] instanceof String id) {
        return id;
      }
    }
    return null;
  }

  /**
   * The log service of this agent's type, when the session keeps a log; a log store that cannot
   * be read (no Redis) leaves the action unlogged rather than failing it.
   */
  private MobileInspectionLogService logService(String sessionId) {
    try {
      MobileInspectionLogService service = mobileInspectionLogServiceFactory.getService(agentConfig.getAgentType());
      return service.isMobileInspectionLogEnabled(sessionId) ? service : null;
    } catch (RuntimeException e) {
      log.debug("Inspection log of session {} not available: {}", sessionId, e.getMessage());
      return null;
    }
  }
}
