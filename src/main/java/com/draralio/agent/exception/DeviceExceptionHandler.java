/*
 * Reports device errors to the user. Each error code maps to readable text, and a device, when one
 * is given, is marked with the code in the DeviceContainer. The text then goes to the startup
 * dialog if that dialog exists, or otherwise to the notification queue as a danger notification.
 * The code constants are also the keys of the getMessage switch.
 */
package com.draralio.agent.exception;

import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.notification.Notification;
import com.draralio.agent.notification.NotificationManager;
import com.draralio.agent.utils.AgentStartupDialog;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DeviceExceptionHandler {
    /**
     * Codes are plain strings matched in getMessage; a new code needs a matching case there, or
     * its raw code is shown to the user as the message.
     */
    public static final String ERR_USB_UNSTABLE = "usb-unstable";
    public static final String ERR_DRIVER_INSTALL = "driver-install-error";
    public static final String ERR_LOCKED = "device-locked";
    public static final String ERR_TRUST = "device-trust";
    public static final String ERR_MOUNT = "device-mount";
    public static final String ERR_DEVELOPER_MODE = "developer-mode-disabled";
    public static final String ERR_DDI_DOWNLOAD = "ddi-download-failed";
    public static final String ERR_TSS_SIGN = "ddi-tss-sign-failed";

    private final DeviceContainer deviceContainer;

    /**
     * Delegates with persist false, so any notification it queues is not persisted.
     */
    public void handleError(String errorTitle, String errorCode, MobileDevice device) {
        handleError(errorTitle, errorCode, device, false);
    }

    /**
     * The persist flag only matters on the notification path; it is ignored when the startup
     * dialog exists.
     */
    public void handleError(String errorTitle, String errCode, MobileDevice device, boolean persist) {
        var errorMessage = getMessage(errCode);

        // A null device skips the device-state update, and the dialog entry then uses errorTitle
        // as its label in place of the device name.
        if (device != null) {
            deviceContainer.setAgentDeviceError(device.getUniqueId(), errCode);
        }

        if (AgentStartupDialog.dialogExists()) {
            AgentStartupDialog.addDeviceError(device != null ? device.getName() : errorTitle, errorMessage, errCode);
        } else {
            var notification = new Notification(errorTitle, errorMessage, Notification.MessageType.DANGER).withErrorCode(errCode);
            if (persist) {
                notification.persist();
            }
            NotificationManager.getInstance().enqueue(notification);
        }
    }

    /**
     * Returns the user-facing text for a code. An unknown code falls through to default and comes
     * back unchanged, so "foo" returns "foo". A null code makes the String switch throw a
     * NullPointerException.
     */
    public static String getMessage(String errCode) {
        switch (errCode) {
            case ERR_USB_UNSTABLE:
                return "USB connection unstable, use different cable";
            case ERR_DRIVER_INSTALL:
                return "Failed to install drivers";
            case ERR_LOCKED:
                return "Unlock device";
            case ERR_TRUST:
                return "Click 'Trust' on device";
            case ERR_MOUNT:
                return "Developer Disk Image (DDI) mounting failed. Reconnect the device and ensure it is trusted.";
            case ERR_DEVELOPER_MODE:
                return "Developer Mode is disabled. On device go to Settings > Privacy & Security > Developer Mode and enable it, then reboot.";
            case ERR_DDI_DOWNLOAD:
                return "Developer Disk Image (DDI) download failed from both direct source and proxy. Check your internet connection or firewall. Reconnect the device to retry.";
            case ERR_TSS_SIGN:
                return "Apple's TSS server rejected the Developer Disk Image signature. " +
                       "To fix: open Xcode on this Mac, connect the device, go to Window > Devices and Simulators, " +
                       "select the device, and wait for Xcode to finish 'Preparing device for development'. " +
                       "Then reconnect the device in Draralio.";
            default:
                return errCode;
        }

    }

}
