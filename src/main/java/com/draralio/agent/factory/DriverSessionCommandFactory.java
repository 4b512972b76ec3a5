/*
 * Chooses which session command object handles a driver session. The RemoteWebDriver registered
 * under the session id is looked up in the SessionContainer's shared map. A driver whose runtime
 * class is exactly WindowsDriver gets the Windows command, and any other driver gets the mobile
 * command. An id with no entry raises a not-found exception instead of returning a default. Both
 * command objects and the container are injected once through the constructor, and the same two
 * instances are handed out on every call.
 */
package com.draralio.agent.factory;

import com.draralio.agent.desktop.windows.WindowsDriverSessionCommand;
import com.draralio.agent.mobile.DriverSessionCommand;
import com.draralio.agent.mobile.MobileDriverSessionCommand;
import com.draralio.agent.mobile.SessionContainer;
import com.draralio.testengine.exceptions.DraralioDriverSessionNotFoundException;

import io.appium.java_client.windows.WindowsDriver;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DriverSessionCommandFactory {
    private final WindowsDriverSessionCommand windowsDriverSessionCommand;
    private final MobileDriverSessionCommand mobileDriverSessionCommand;
    private final SessionContainer sessionContainer;

    public DriverSessionCommand getDriverSessionCommand(String sessionId) throws DraralioDriverSessionNotFoundException {
        // A null result means no driver is registered under this id, including when sessionId
        // itself is null, as long as the map returns null for a null key.
        RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
        if (remoteWebDriver == null) {
            throw new DraralioDriverSessionNotFoundException("Driver for session id " + sessionId + " not found");
        }
        // getClass().equals matches the exact runtime class only, so a subclass of WindowsDriver
        // falls through to the mobile command.
        if (remoteWebDriver.getClass().equals(WindowsDriver.class)) {
            return windowsDriverSessionCommand;
        }
        return mobileDriverSessionCommand;
    }

    @Autowired
    public DriverSessionCommandFactory(final WindowsDriverSessionCommand windowsDriverSessionCommand, final MobileDriverSessionCommand mobileDriverSessionCommand, final SessionContainer sessionContainer) {
        this.windowsDriverSessionCommand = windowsDriverSessionCommand;
        this.mobileDriverSessionCommand = mobileDriverSessionCommand;
        this.sessionContainer = sessionContainer;
    }

}
