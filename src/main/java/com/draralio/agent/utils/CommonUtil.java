/*
 * Spring bean answering whether the configured agent type is DRARALIO or HYBRID, and whether the
 * current minute falls on an n-minute cycle.
 */
package com.draralio.agent.utils;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.constants.AgentType;

import lombok.NoArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@NoArgsConstructor(onConstructor_ = @Autowired)
public class CommonUtil {
    private final static Logger log = LogManager.getLogger(CommonUtil.class);

    public boolean isDraralioLabAgent(){
        // Calling equals on the constant means a null agent type yields false instead of throwing.
        return AgentType.DRARALIO.equals(AgentConfig.getStaticAgentType());
    }

    public boolean isHybridAgent(){
        return AgentType.HYBRID.equals(AgentConfig.getStaticAgentType());
    }

    /**
     * True throughout each minute whose number since the epoch is a multiple of n. n=0 throws
     * ArithmeticException.
     */
    public boolean isEveryNthMinute(int n) {
        // For example, with n=5 this is true throughout epoch minute 28,000,000 and false
        // throughout the next four minutes.
        return (System.currentTimeMillis() / 60000L) % n == 0L;
    }
}
