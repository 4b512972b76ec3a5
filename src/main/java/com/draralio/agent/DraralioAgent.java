package com.draralio.agent;

import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.init.ApplicationEventHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.web.server.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Boot entry point; component scanning spans the agent, test engine and atlas packages so their
 * beans share one context, and the default user-details auto-configuration is left out.
 */
@EnableWebMvc
@SpringBootApplication(
    scanBasePackages = {
            "com.draralio.agent",
            "com.draralio.testengine",
            "com.draralio.atlas"
    },
    exclude = UserDetailsServiceAutoConfiguration.class)
@EnableAsync
public class DraralioAgent {
    private static final Logger log = LogManager.getLogger(DraralioAgent.class);

    public static void main(String[] args) {
        log.info("Starting Draralio Agent");
        Thread.currentThread().setName("DraralioAgent");
        SpringApplication app = new SpringApplication(DraralioAgent.class);
        // Writes the process id to a pid file once the application starts, so outside scripts can
        // find and stop this process.
        app.addListeners(new ApplicationPidFileWriter());
        app.addListeners(lifecycleListener(new ApplicationEventHandler()));
        // An agent told it has no display (TS_IS_HEADLESS or TS_IS_DOCKER) is headless from the
        // start, so images are drawn off-screen; any other keeps AWT for its pre-check dialog, which
        // opens before start-up decides more.
        app.setHeadless(SystemArgumentsService.getIsHeadless() || SystemArgumentsService.getIsDocker());
        app.run(args);
    }

    /**
     * Joins the agent's start-up and shutdown steps to Spring's events: the pre-checks run before
     * the web server binds its port, the ordered start-up once the application is ready, and the
     * clean-up when the context closes.
     */
    static ApplicationListener<ApplicationEvent> lifecycleListener(ApplicationEventHandler handler) {
        return event -> {
            switch (event) {
                case ApplicationPreparedEvent prepared -> handler.handleStartEvent();
                case ApplicationReadyEvent ready -> handler.postAppContextReadyActions(ready.getApplicationContext());
                case WebServerInitializedEvent initialized -> handler.runPostWebContextReadyActions(initialized);
                case ContextClosedEvent closed -> handler.handleShutdownEvent(closed.getApplicationContext());
                default -> {
                }
            }
        };
    }
}
