/*
 * Carries Android device data through two steps: map(IDevice) reads a ddmlib device into a
 * MobileDevice, and map(MobileDevice) turns that into an AgentDeviceDTO. merge applies a
 * MobileDevice onto an existing DTO instead, overwriting only the fields the device has set. Both
 * DTO paths put the browsers into a list held by the DTO rather than handing over the device's
 * list object.
 */
package com.draralio.agent.mappers;

import com.android.ddmlib.IDevice;
import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.dto.AgentDeviceDTO;
import com.draralio.agent.mobile.MobileDevice;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MobileDeviceMapperImpl implements MobileDeviceMapper {

    /**
     * The serial number becomes uniqueId. Name and serial are null-checked, but the four system
     * properties and the online and emulator flags are set directly, so a missing property ends up
     * as null. OS name, initialisation flag and screen size are not set here.
     */
    public MobileDevice map(IDevice device) {
        if (device == null) {
            return null;
        } else {
            MobileDevice mobileDevice = new MobileDevice();
            if (device.getSerialNumber() != null) {
                mobileDevice.setUniqueId(device.getSerialNumber());
            }
            if (device.getName() != null) {
                mobileDevice.setName(device.getName());
            }
            // These are the Android property keys for SDK level, release string, product model and
            // primary CPU ABI.
            mobileDevice.setApiLevel(device.getProperty("ro.build.version.sdk"));
            mobileDevice.setOsVersion(device.getProperty("ro.build.version.release"));
            mobileDevice.setProductModel(device.getProperty("ro.product.model"));
            mobileDevice.setAbi(device.getProperty("ro.product.cpu.abi"));
            mobileDevice.setIsOnline(device.isOnline());
            mobileDevice.setIsEmulator(device.isEmulator());
            return mobileDevice;
        }
    }

    /**
     * Builds a fresh DTO, copying each non-null field one to one. The browser list goes into a new
     * ArrayList, so adding or removing browsers on the DTO leaves the device's list unchanged,
     * though the AgentBrowser objects themselves are shared.
     */
    public AgentDeviceDTO map(MobileDevice mobileDevice) {
        if (mobileDevice == null) {
            return null;
        } else {
            AgentDeviceDTO agentDeviceDTO = new AgentDeviceDTO();
            if (mobileDevice.getName() != null) {
                agentDeviceDTO.setName(mobileDevice.getName());
            }
            if (mobileDevice.getUniqueId() != null) {
                agentDeviceDTO.setUniqueId(mobileDevice.getUniqueId());
            }
            if (mobileDevice.getProductModel() != null) {
                agentDeviceDTO.setProductModel(mobileDevice.getProductModel());
            }
            if (mobileDevice.getApiLevel() != null) {
                agentDeviceDTO.setApiLevel(mobileDevice.getApiLevel());
            }
            if (mobileDevice.getOsVersion() != null) {
                agentDeviceDTO.setOsVersion(mobileDevice.getOsVersion());
            }
            if (mobileDevice.getOsName() != null) {
                agentDeviceDTO.setOsName(mobileDevice.getOsName());
            }
            if (mobileDevice.getAbi() != null) {
                agentDeviceDTO.setAbi(mobileDevice.getAbi());
            }
            if (mobileDevice.getIsEmulator() != null) {
                agentDeviceDTO.setIsEmulator(mobileDevice.getIsEmulator());
            }
            if (mobileDevice.getIsOnline() != null) {
                agentDeviceDTO.setIsOnline(mobileDevice.getIsOnline());
            }
            if (mobileDevice.getIsInitialised() != null) {
                agentDeviceDTO.setIsInitialised(mobileDevice.getIsInitialised());
            }
            if (mobileDevice.getScreenWidth() != null) {
                agentDeviceDTO.setScreenWidth(mobileDevice.getScreenWidth());
            }
            if (mobileDevice.getScreenHeight() != null) {
                agentDeviceDTO.setScreenHeight(mobileDevice.getScreenHeight());
            }

            List<AgentBrowser> list = mobileDevice.getBrowserList();
            if (list != null) {
                agentDeviceDTO.setBrowserList(new ArrayList<AgentBrowser>(list));
            }
            return agentDeviceDTO;
        }
    }

    /**
     * Covers the same fields as map(MobileDevice), but a null source field leaves the DTO's
     * current value in place. agentDeviceDTO must be non-null whenever mobileDevice is, since it
     * is used without a check.
     */
    public void merge(MobileDevice mobileDevice, AgentDeviceDTO agentDeviceDTO) {
        if (mobileDevice == null) {
            return;
        } else {
            if (mobileDevice.getName() != null) {
                agentDeviceDTO.setName(mobileDevice.getName());
            }
            if (mobileDevice.getUniqueId() != null) {
                agentDeviceDTO.setUniqueId(mobileDevice.getUniqueId());
            }
            if (mobileDevice.getProductModel() != null) {
                agentDeviceDTO.setProductModel(mobileDevice.getProductModel());
            }
            if (mobileDevice.getApiLevel() != null) {
                agentDeviceDTO.setApiLevel(mobileDevice.getApiLevel());
            }
            if (mobileDevice.getOsVersion() != null) {
                agentDeviceDTO.setOsVersion(mobileDevice.getOsVersion());
            }
            if (mobileDevice.getOsName() != null) {
                agentDeviceDTO.setOsName(mobileDevice.getOsName());
            }
            if (mobileDevice.getAbi() != null) {
                agentDeviceDTO.setAbi(mobileDevice.getAbi());
            }
            if (mobileDevice.getIsEmulator() != null) {
                agentDeviceDTO.setIsEmulator(mobileDevice.getIsEmulator());
            }
            if (mobileDevice.getIsOnline() != null) {
                agentDeviceDTO.setIsOnline(mobileDevice.getIsOnline());
            }
            if (mobileDevice.getIsInitialised() != null) {
                agentDeviceDTO.setIsInitialised(mobileDevice.getIsInitialised());
            }
            if (mobileDevice.getScreenWidth() != null) {
                agentDeviceDTO.setScreenWidth(mobileDevice.getScreenWidth());
            }
            if (mobileDevice.getScreenHeight() != null) {
                agentDeviceDTO.setScreenHeight(mobileDevice.getScreenHeight());
            }
            // An existing DTO list is refilled in place, so anyone holding that list sees the
            // change. For example, a DTO holding [a] and a device holding [a, b] end with the same
            // list object holding [a, b]. A null device list leaves [a] untouched.
            if (agentDeviceDTO.getBrowserList() != null) {
                List<AgentBrowser> list = mobileDevice.getBrowserList();
                if (list != null) {
                    agentDeviceDTO.getBrowserList().clear();
                    agentDeviceDTO.getBrowserList().addAll(list);
                }
            } else {
                // With no list on the DTO yet, a copy of the device list is attached, as in
                // map(MobileDevice).
                List<AgentBrowser> list = mobileDevice.getBrowserList();
                if (list != null) {
                    agentDeviceDTO.setBrowserList(new ArrayList<AgentBrowser>(list));
                }
            }
        }
    }
}
