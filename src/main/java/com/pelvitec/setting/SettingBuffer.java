package com.pelvitec.setting;

import com.pelvitec.token.Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One settings message between the device and its peer: a request or a response, with the
 * services advertised, the service states asked for, the setting values and their limits. A
 * later value, limit or state for the same setting or service replaces the earlier one. The
 * message id is the transport context it belongs to (for a response, the request it answers).
 *
 * Wire form: a response flag byte, then four short-counted lists in this order: advertised
 * services and service states (ServiceState.write), values (SettingValue.write) and limits
 * (SettingLimits.write).
 */
public class SettingBuffer {

    private final boolean response;
    private Object messageId;
    private final List services = new ArrayList();
    private final List states = new ArrayList();
    private final List values = new ArrayList();
    private final List limits = new ArrayList();

    public SettingBuffer() {
        this(false);
    }

    public SettingBuffer(boolean response) {
        this.response = response;
    }

    public boolean isResponse() {
        return response;
    }

    /** A response that answers no request sent through the relay (it has no request to map back to). */
    public boolean isRelayless() {
        return response && messageId == null;
    }

    public Object getMessageId() {
        return messageId;
    }

    public void setMessageId(Object messageId) {
        this.messageId = messageId;
    }

    /** The advertised services (ServiceState), filled in place by the account. */
    public List getServices() {
        return services;
    }

    public void addValue(Setting setting, Object value, short flags) {
        SettingValue v = new SettingValue(setting.getContentType(), setting.getContext(), setting.getProperty(), value, flags);
        int i = values.indexOf(setting);
        if (i >= 0) {
            values.set(i, v);
        } else {
            values.add(v);
        }
    }

    public void add(Setting setting, Object value, short flags) {
        addValue(setting, value, flags);
    }

    public void addSetting(Setting setting, Object value, short flags) {
        addValue(setting, value, flags);
    }

    public void addLimits(Setting setting, Object low, Object high) {
        SettingLimits l = new SettingLimits(setting.getContentType(), setting.getContext(), setting.getProperty(), low, high);
        int i = limits.indexOf(setting);
        if (i >= 0) {
            limits.set(i, l);
        } else {
            limits.add(l);
        }
    }

    public void addSettingValue(Setting setting, Object low, Object high) {
        addLimits(setting, low, high);
    }

    public void putServiceState(short serviceId, byte level) {
        for (int i = 0; i < states.size(); i++) {
            ServiceState s = (ServiceState) states.get(i);
            if (s.getServiceId() == serviceId) {
                s.setLevel(level);
                return;
            }
        }
        states.add(new ServiceState(serviceId, level));
    }

    public void addServiceState(short serviceId, byte level) {
        putServiceState(serviceId, level);
    }

    public int valueCount() {
        return values.size();
    }

    public SettingValue valueAt(short index) {
        return (SettingValue) values.get(index);
    }

    public int getSettingValueCount() {
        return valueCount();
    }

    public SettingValue getSettingValue(short index) {
        return valueAt(index);
    }

    public int limitsCount() {
        return limits.size();
    }

    public SettingLimits limitsAt(short index) {
        return (SettingLimits) limits.get(index);
    }

    public List getLimits() {
        return limits;
    }

    public int serviceStateCount() {
        return states.size();
    }

    public ServiceState serviceStateAt(short index) {
        return (ServiceState) states.get(index);
    }

    public int getServiceStateCount() {
        return serviceStateCount();
    }

    public ServiceState getServiceState(short index) {
        return serviceStateAt(index);
    }

    public int getServiceCount() {
        return serviceStateCount();
    }

    public ServiceState getService(short index) {
        return serviceStateAt(index);
    }

    /** The value this message carries for the setting, or null. */
    public SettingValue findValue(Setting setting) {
        int i = values.indexOf(setting);
        return i >= 0 ? (SettingValue) values.get(i) : null;
    }

    /**
     * Takes the other request's content into this one (its entries win). Responses are never
     * merged.
     */
    public boolean merge(SettingBuffer other) {
        if (response || other.response) {
            return false;
        }
        for (int i = 0; i < other.services.size(); i++) {
            ServiceState s = (ServiceState) other.services.get(i);
            if (!containsService(services, s.getServiceId())) {
                services.add(s);
            }
        }
        for (int i = 0; i < other.states.size(); i++) {
            ServiceState s = (ServiceState) other.states.get(i);
            putServiceState(s.getServiceId(), s.getState());
        }
        for (int i = 0; i < other.values.size(); i++) {
            SettingValue v = (SettingValue) other.values.get(i);
            addValue(v, v.getValue(), v.getFlags());
        }
        for (int i = 0; i < other.limits.size(); i++) {
            SettingLimits l = (SettingLimits) other.limits.get(i);
            addLimits(l, l.getMin(), l.getMax());
        }
        return true;
    }

    private static boolean containsService(List list, short serviceId) {
        for (int i = 0; i < list.size(); i++) {
            if (((ServiceState) list.get(i)).getServiceId() == serviceId) {
                return true;
            }
        }
        return false;
    }

    /** A new request with the same content, to be sent again on its own. */
    public SettingBuffer recoveryCopy() {
        SettingBuffer copy = new SettingBuffer(false);
        copy.merge(this);
        return copy;
    }

    public Result serialize(OutputStream out) {
        DataOutputStream dout = new DataOutputStream(out);
        try {
            dout.writeByte(response ? 1 : 0);
            Result r = writeList(dout, services);
            if (Result.isSuccess(r)) r = writeList(dout, states);
            if (Result.isSuccess(r)) r = writeList(dout, values);
            if (Result.isSuccess(r)) r = writeList(dout, limits);
            dout.flush();
            return r;
        } catch (IOException e) {
            return Result.SERIALIZE_FAILED;
        }
    }

    private static Result writeList(DataOutputStream out, List list) throws IOException {
        out.writeShort(list.size());
        Result r = Result.SUCCESS;
        for (int i = 0; i < list.size() && Result.isSuccess(r); i++) {
            Object o = list.get(i);
            r = o instanceof ServiceState ? ((ServiceState) o).write(out) : ((Setting) o).write(out);
        }
        return r;
    }

    public Result deserialize(InputStream in) {
        DataInputStream din = new DataInputStream(in);
        try {
            din.readByte();
            services.clear();
            states.clear();
            values.clear();
            limits.clear();
            Result r = Result.SUCCESS;
            int n = din.readShort();
            for (int i = 0; i < n && Result.isSuccess(r); i++) {
                ServiceState s = new ServiceState();
                r = s.read(din);
                services.add(s);
            }
            n = Result.isSuccess(r) ? din.readShort() : 0;
            for (int i = 0; i < n && Result.isSuccess(r); i++) {
                ServiceState s = new ServiceState();
                r = s.read(din);
                states.add(s);
            }
            n = Result.isSuccess(r) ? din.readShort() : 0;
            for (int i = 0; i < n && Result.isSuccess(r); i++) {
                SettingValue v = new SettingValue();
                r = v.read(din);
                values.add(v);
            }
            n = Result.isSuccess(r) ? din.readShort() : 0;
            for (int i = 0; i < n && Result.isSuccess(r); i++) {
                SettingLimits l = new SettingLimits();
                r = l.read(din);
                limits.add(l);
            }
            return r;
        } catch (IOException e) {
            return Result.DESERIALIZE_FAILED;
        }
    }

    public String toString() {
        return (response ? "SettingsResponse" : "SettingsRequest") + "[services=" + services.size() + ", states="
                + states.size() + ", values=" + values.size() + ", limits=" + limits.size() + "]";
    }
}
