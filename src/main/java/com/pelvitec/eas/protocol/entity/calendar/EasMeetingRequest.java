/*
 * Meeting request that stores organizer, UID, time zone, instance type, response flag and
 * recurrence date as keyed properties through the inherited addItem and typed getters, and it is
 * always built with a null server id. The nested InstanceType enum maps the numeric codes 0 to 3
 * to appointment kinds and back.
 */
package com.pelvitec.eas.protocol.entity.calendar;

import java.util.Date;
import java.util.TimeZone;

public class EasMeetingRequest extends BaseCalendarEvent {
    public EasMeetingRequest() {
        super(null);
    }

    public void setOrganizer(String organizer) {
        addItem(PROPERTY_ORGANIZER, organizer);
    }

    public void setUid(String uidFromGlobalObjId) {
        addItem(PROPERTY_MEETING_UID, uidFromGlobalObjId);
    }

    public void setTimeZone(TimeZone tziStringToTimeZone) {
        addItem(PROPERTY_TIME_ZONE, tziStringToTimeZone);

    }

    public TimeZone getTimeZone() {
        return getTimeZone(PROPERTY_TIME_ZONE);
    }

    public static enum InstanceType {
        SINGLE_APPOINTMENT(0),
        MASTER_RECURRING_APPOINTMENT(1),
        SINGLE_INSTANCE(2),
        EXCEPTION(3);

        private Integer mId;

        InstanceType(Integer id) {
            mId = id;
        }

        /**
         * Maps a numeric code back to its constant; for example, 1 gives
         * MASTER_RECURRING_APPOINTMENT. The null check comes first because switching on a null
         * Integer would throw NullPointerException when it is unboxed. Any code outside 0 to 3
         * throws IllegalArgumentException.
         */
        public static InstanceType valueOf(Integer id) {
            if (null == id) {
                throw new IllegalArgumentException("Illegal enum const ID; must not be NULL");
            }

            InstanceType type;
            switch (id) {
                case 0:
                    type = SINGLE_APPOINTMENT;
                    break;
                case 1:
                    type = MASTER_RECURRING_APPOINTMENT;
                    break;
                case 2:
                    type = SINGLE_INSTANCE;
                    break;
                case 3:
                    type = EXCEPTION;
                    break;
                default:
                    throw new IllegalArgumentException("No enum const found with ID:" + id);
            }

            return type;
        }

        /**
         * Returns the code passed to the constructor, so valueOf(t.getId()) yields t for every
         * constant.
         */
        public Integer getId() {
            return mId;
        }
    }

    public void setInstanceType(InstanceType instanceType) {
        addItem(PROEPRTY_INSTANCE_TYPE, instanceType);
    }

    public void setResponseRequested(Integer responseRequested) {
        addItem(PROPERTY_RESPONSE_REQUESTED, responseRequested);
    }

    public String getUid() {
        return getString(PROPERTY_MEETING_UID);
    }

    public String getOrganizer() {
        return getString(PROPERTY_ORGANIZER);
    }

    public Date getRecurrencId() {
        return getDate(PROPERTY_RECURRENC_ID);
    }

    public void setRecurrencId(Date value) {
        addItem(PROPERTY_RECURRENC_ID, value);
    }
}
