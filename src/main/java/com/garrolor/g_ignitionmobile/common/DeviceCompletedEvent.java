/*
 * Collects the outcome of a device operation: a cancel flag and a lazily created list of
 * per-device error events. addEvent keeps only events whose response carries an error, so isError
 * turns true once any such event is added. The list is created under the object lock and wrapped
 * as a synchronized list, so several threads can add to it.
 */
package com.garrolor.g_ignitionmobile.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceCompletedEvent {
    private boolean isCancel = false;
    private List<DeviceEvent> errorList = null;

    private boolean isNotFoundDevice = false;

    public DeviceCompletedEvent() {
    }

    public boolean isCancel() {
        return isCancel;
    }

    public boolean isError() {
        return (errorList != null && errorList.size() > 0);
    }

    public void setIsCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public synchronized List<DeviceEvent> getErrorList() {
        if (errorList == null) {
            errorList = Collections.synchronizedList(new ArrayList<DeviceEvent>());
        }
        return errorList;
    }

    /**
     * Calling this creates the empty list if none exists yet; it is true as soon as one error
     * event came from the main monitor.
     */
    public boolean isErrorMainMonitor() {
        List<DeviceEvent> list = getErrorList();
        for (DeviceEvent e : list) {
            if (e.isMainMonitor()) {
                return true;
            }
        }
        return false;
    }

    public void addEvent(DeviceEvent inEvent) {
        if (inEvent.getResponse() != null) {
            if (inEvent.getResponse().getError() != null) {
                addError(inEvent);
            }
        }
    }
    public void addError(DeviceEvent inEvent) {
        getErrorList().add(inEvent);
    }

}
