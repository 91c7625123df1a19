/*
 * Gives its subclasses a generic property bag: a HashMap from Integer keys to arbitrary values,
 * with the key constants declared here. EmailMessage, Folder and ResultStatus write through
 * setProperty and read through typed getters that cast the stored object, so each key must always
 * hold values of one type. The primitive-returning helpers turn an absent or null entry into a
 * default chosen by the caller. hasProperty reports whether a key was ever put, even with a null
 * value. Server and parent ids come from SyncItem, not from the map.
 */
package com.pelvitec.eas.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PropertyItem extends SyncItem {
    // Key type
    protected static final Integer TO = Integer.valueOf(1);

    /**
     * Every key must have a distinct value because all of them index the same map; two constants
     * with the same value would share one slot and overwrite each other.
     */
    protected static final Integer ACCOUNT = Integer.valueOf(2);

    protected static final Integer FROM = Integer.valueOf(3);

    protected static final Integer CC = Integer.valueOf(4);

    protected static final Integer BCC = Integer.valueOf(5);

    protected static final Integer REPLY_TO = Integer.valueOf(6);

    /**
     * DATE holds a Long of epoch milliseconds, read through getLong; getDateProperty casts to
     * Date, so it cannot read this key.
     */
    protected static final Integer DATE = Integer.valueOf(7);

    protected static final Integer SUBJECT = Integer.valueOf(8);

    protected static final Integer BODY = Integer.valueOf(9);

    /**
     * FLAGS holds an Integer bit set that EmailMessage.addFlags ORs into.
     */
    protected static final Integer FLAGS = Integer.valueOf(10);

    protected static final Integer FOLDER = Integer.valueOf(11);

    protected static final Integer PROPERTY_12 = Integer.valueOf(12);

    protected static final Integer READ = Integer.valueOf(13);

    protected static final Integer ATTACHMENTS = Integer.valueOf(14);

    /**
     * MESSAGE_ID holds the id for items that override SyncItem's message id accessors, as
     * EmailMessage does.
     */
    protected static final Integer MESSAGE_ID = Integer.valueOf(15);

    /**
     * MISSING_BODY_SIZE, EXPECTED_BODY_SIZE and BODY_SIZE hold Integers that EmailMessage reads
     * with a default of 0.
     */
    protected static final Integer MISSING_BODY_SIZE = Integer.valueOf(16);

    protected static final Integer EXPECTED_BODY_SIZE = Integer.valueOf(17);

    protected static final Integer BODY_SIZE = Integer.valueOf(18);

    /**
     * ACTION_TYPE holds an Integer; the value 0 makes EmailMessage.writeTo treat the message as a
     * draft or template.
     */
    protected static final Integer ACTION_TYPE = Integer.valueOf(19);

    protected static final Integer ORIGINAL_MESSAGE = Integer.valueOf(20);

    protected static final Integer QUOTED_TEXT = Integer.valueOf(21);

    protected static final Integer PROPERTY_22 = Integer.valueOf(22);

    protected static final Integer PROPERTY_23 = Integer.valueOf(23);

    protected static final Integer PROPERTY_24 = Integer.valueOf(24);

    /**
     * TYPE, NAME and SYNCABLE back Folder: TYPE holds an Integer read with a default of 1, NAME a
     * String and SYNCABLE a Boolean.
     */
    protected static final Integer TYPE = Integer.valueOf(25);

    protected static final Integer NAME = Integer.valueOf(26);

    protected static final Integer SYNCABLE = Integer.valueOf(27);

    protected static final Integer PROPERTY_28 = Integer.valueOf(28);

    protected static final Integer PROPERTY_29 = Integer.valueOf(29);

    protected static final Integer PROPERTY_30 = Integer.valueOf(30);

    protected static final Integer PROPERTY_31 = Integer.valueOf(31);

    protected static final Integer PROPERTY_32 = Integer.valueOf(32);

    protected static final Integer PROPERTY_33 = Integer.valueOf(33);

    protected static final Integer PROPERTY_34 = Integer.valueOf(34);

    protected static final Integer PROPERTY_35 = Integer.valueOf(35);

    protected static final Integer PROPERTY_36 = Integer.valueOf(36);

    protected static final Integer PROPERTY_37 = Integer.valueOf(37);

    protected static final Integer PROPERTY_38 = Integer.valueOf(38);

    protected static final Integer PROPERTY_39 = Integer.valueOf(39);

    protected static final Integer PROPERTY_40 = Integer.valueOf(40);

    protected static final Integer PROPERTY_41 = Integer.valueOf(41);

    protected static final Integer PROPERTY_42 = Integer.valueOf(42);

    protected static final Integer PROPERTY_43 = Integer.valueOf(43);

    protected static final Integer PROPERTY_44 = Integer.valueOf(44);

    protected static final Integer PROPERTY_45 = Integer.valueOf(45);

    protected static final Integer PROPERTY_46 = Integer.valueOf(46);

    protected static final Integer PROPERTY_47 = Integer.valueOf(47);

    protected static final Integer PROPERTY_48 = Integer.valueOf(48);

    protected static final Integer PROPERTY_49 = Integer.valueOf(49);

    protected static final Integer PROPERTY_50 = Integer.valueOf(50);

    protected static final Integer PROPERTY_51 = Integer.valueOf(51);

    protected static final Integer PROPERTY_52 = Integer.valueOf(52);

    protected static final Integer PROPERTY_53 = Integer.valueOf(53);

    protected static final Integer PROPERTY_54 = Integer.valueOf(54);

    protected static final Integer PROPERTY_55 = Integer.valueOf(55);

    protected static final Integer PROPERTY_56 = Integer.valueOf(56);

    protected static final Integer PROPERTY_57 = Integer.valueOf(57);

    protected static final Integer PROPERTY_58 = Integer.valueOf(58);

    protected static final Integer PROPERTY_59 = Integer.valueOf(59);

    /**
     * STATUS, CODE and DESCRIPTION back ResultStatus: STATUS holds an Integer, and CODE and
     * DESCRIPTION hold Strings.
     */
    protected static final Integer STATUS = Integer.valueOf(60);

    protected static final Integer PROPERTY_61 = Integer.valueOf(61);

    protected static final Integer PROPERTY_62 = Integer.valueOf(62);

    protected static final Integer PROPERTY_63 = Integer.valueOf(63);

    protected static final Integer PROPERTY_64 = Integer.valueOf(64);

    protected static final Integer PROPERTY_66 = Integer.valueOf(66);

    protected static final Integer PROPERTY_67 = Integer.valueOf(67);

    protected static final Integer PROPERTY_68 = Integer.valueOf(68);

    protected static final Integer PROPERTY_69 = Integer.valueOf(69);

    protected static final Integer PROPERTY_70 = Integer.valueOf(70);

    protected static final Integer PROPERTY_71 = Integer.valueOf(71);

    protected static final Integer PROPERTY_72 = Integer.valueOf(72);

    protected static final Integer PROPERTY_73 = Integer.valueOf(73);

    protected static final Integer PROPERTY_74 = Integer.valueOf(74);

    protected static final Integer PROPERTY_75 = Integer.valueOf(75);

    protected static final Integer PROPERTY_76 = Integer.valueOf(76);

    protected static final Integer PROPERTY_77 = Integer.valueOf(77);

    protected static final Integer PROPERTY_78 = Integer.valueOf(78);

    protected static final Integer PROPERTY_79 = Integer.valueOf(79);

    protected static final Integer PROPERTY_80 = Integer.valueOf(80);

    protected static final Integer PROPERTY_81 = Integer.valueOf(81);

    protected static final Integer PROPERTY_82 = Integer.valueOf(82);

    protected static final Integer PROPERTY_83 = Integer.valueOf(83);

    protected static final Integer PROPERTY_84 = Integer.valueOf(84);

    protected static final Integer PROPERTY_85 = Integer.valueOf(85);

    protected static final Integer PROPERTY_86 = Integer.valueOf(86);

    protected static final Integer PROPERTY_87 = Integer.valueOf(87);

    protected static final Integer PROPERTY_88 = Integer.valueOf(88);

    protected static final Integer PROPERTY_89 = Integer.valueOf(89);

    protected static final Integer PROPERTY_90 = Integer.valueOf(90);

    protected static final Integer PROPERTY_91 = Integer.valueOf(91);

    protected static final Integer PROPERTY_92 = Integer.valueOf(92);

    protected static final Integer PROPERTY_93 = Integer.valueOf(93);

    protected static final Integer PROPERTY_94 = Integer.valueOf(94);

    protected static final Integer PROPERTY_95 = Integer.valueOf(95);

    protected static final Integer PROPERTY_96 = Integer.valueOf(96);

    protected static final Integer PROPERTY_97 = Integer.valueOf(97);

    protected static final Integer PROPERTY_98 = Integer.valueOf(98);

    protected static final Integer PROPERTY_99 = Integer.valueOf(99);

    protected static final Integer PROPERTY_100 = Integer.valueOf(100);

    protected static final Integer PROPERTY_101 = Integer.valueOf(101);

    protected static final Integer PROPERTY_102 = Integer.valueOf(102);

    protected static final Integer PROPERTY_103 = Integer.valueOf(103);

    protected static final Integer PROPERTY_104 = Integer.valueOf(104);

    protected static final Integer PROPERTY_105 = Integer.valueOf(105);

    protected static final Integer PROPERTY_106 = Integer.valueOf(106);

    protected static final Integer PROPERTY_107 = Integer.valueOf(107);

    protected static final Integer PROPERTY_108 = Integer.valueOf(108);

    protected static final Integer PROPERTY_109 = Integer.valueOf(109);

    protected static final Integer PROPERTY_110 = Integer.valueOf(110);

    protected static final Integer PROPERTY_111 = Integer.valueOf(111);

    protected static final Integer PROPERTY_112 = Integer.valueOf(112);

    protected static final Integer PROPERTY_113 = Integer.valueOf(113);

    protected static final Integer PROPERTY_114 = Integer.valueOf(114);

    protected static final Integer PROPERTY_115 = Integer.valueOf(115);

    protected static final Integer PROPERTY_116 = Integer.valueOf(116);

    protected static final Integer PROPERTY_117 = Integer.valueOf(117);

    protected static final Integer PROPERTY_118 = Integer.valueOf(118);

    protected static final Integer PROPERTY_119 = Integer.valueOf(119);

    protected static final Integer PROPERTY_120 = Integer.valueOf(120);

    protected static final Integer PROPERTY_121 = Integer.valueOf(121);

    protected static final Integer PROPERTY_122 = Integer.valueOf(122);

    protected static final Integer PROPERTY_123 = Integer.valueOf(123);

    protected static final Integer PROPERTY_124 = Integer.valueOf(124);

    protected static final Integer PROPERTY_125 = Integer.valueOf(125);

    protected static final Integer PROPERTY_128 = Integer.valueOf(128);

    protected static final Integer PROPERTY_129 = Integer.valueOf(129);

    protected static final Integer PROPERTY_130 = Integer.valueOf(130);

    protected static final Integer PROPERTY_131 = Integer.valueOf(131);

    protected static final Integer PROPERTY_132 = Integer.valueOf(132);

    protected static final Integer PROPERTY_133 = Integer.valueOf(133);

    protected static final Integer PROPERTY_134 = Integer.valueOf(134);

    protected static final Integer PROPERTY_135 = Integer.valueOf(135);

    protected static final Integer PROPERTY_136 = Integer.valueOf(136);

    protected static final Integer PROPERTY_137 = Integer.valueOf(137);

    protected static final Integer PROPERTY_138 = Integer.valueOf(138);

    protected static final Integer PROPERTY_139 = Integer.valueOf(139);

    protected static final Integer CODE = Integer.valueOf(140);

    protected static final Integer DESCRIPTION = Integer.valueOf(141);

    protected static final Integer PROPERTY_142 = Integer.valueOf(142);

    protected static final Integer PROPERTY_143 = Integer.valueOf(143);

    protected static final Integer PROPERTY_144 = Integer.valueOf(144);

    protected static final Integer PROPERTY_145 = Integer.valueOf(145);

    // Keys of the subclasses (payload slots, contact, calendar and meeting fields), after the ones above.
    protected static final Integer SLOT_01 = Integer.valueOf(146);

    /**
     * This run continues the numbering after 145 and goes up to 253; EmailMessage's own FLAGGED
     * key takes 254, the next value.
     */
    protected static final Integer SLOT_02 = Integer.valueOf(147);

    protected static final Integer SLOT_03 = Integer.valueOf(148);

    protected static final Integer SLOT_04 = Integer.valueOf(149);

    protected static final Integer SLOT_05 = Integer.valueOf(150);

    protected static final Integer SLOT_06 = Integer.valueOf(151);

    protected static final Integer SLOT_07 = Integer.valueOf(152);

    protected static final Integer SLOT_08 = Integer.valueOf(153);

    protected static final Integer SLOT_09 = Integer.valueOf(154);

    protected static final Integer SLOT_10 = Integer.valueOf(155);

    protected static final Integer SLOT_11 = Integer.valueOf(156);

    protected static final Integer SLOT_12 = Integer.valueOf(157);

    protected static final Integer SLOT_13 = Integer.valueOf(158);

    protected static final Integer SLOT_14 = Integer.valueOf(159);

    protected static final Integer SLOT_15 = Integer.valueOf(160);

    protected static final Integer SLOT_16 = Integer.valueOf(161);

    protected static final Integer SLOT_17 = Integer.valueOf(162);

    protected static final Integer SLOT_18 = Integer.valueOf(163);

    protected static final Integer SLOT_19 = Integer.valueOf(164);

    protected static final Integer SLOT_20 = Integer.valueOf(165);

    protected static final Integer SLOT_21 = Integer.valueOf(166);

    protected static final Integer SLOT_22 = Integer.valueOf(167);

    protected static final Integer SLOT_23 = Integer.valueOf(168);

    protected static final Integer SLOT_24 = Integer.valueOf(169);

    protected static final Integer SLOT_25 = Integer.valueOf(170);

    protected static final Integer SLOT_26 = Integer.valueOf(171);

    protected static final Integer SLOT_27 = Integer.valueOf(172);

    protected static final Integer SLOT_28 = Integer.valueOf(173);

    protected static final Integer SLOT_29 = Integer.valueOf(174);

    protected static final Integer SLOT_30 = Integer.valueOf(175);

    protected static final Integer SLOT_31 = Integer.valueOf(176);

    protected static final Integer SLOT_32 = Integer.valueOf(177);

    protected static final Integer SLOT_33 = Integer.valueOf(178);

    protected static final Integer SLOT_34 = Integer.valueOf(179);

    protected static final Integer SLOT_35 = Integer.valueOf(180);

    protected static final Integer SLOT_36 = Integer.valueOf(181);

    protected static final Integer SLOT_37 = Integer.valueOf(182);

    protected static final Integer SLOT_38 = Integer.valueOf(183);

    protected static final Integer SLOT_39 = Integer.valueOf(184);

    protected static final Integer SLOT_40 = Integer.valueOf(185);

    protected static final Integer SLOT_41 = Integer.valueOf(186);

    protected static final Integer SLOT_42 = Integer.valueOf(187);

    protected static final Integer SLOT_43 = Integer.valueOf(188);

    protected static final Integer SLOT_44 = Integer.valueOf(189);

    protected static final Integer SLOT_45 = Integer.valueOf(190);

    protected static final Integer SLOT_46 = Integer.valueOf(191);

    protected static final Integer SLOT_47 = Integer.valueOf(192);

    protected static final Integer SLOT_48 = Integer.valueOf(193);

    protected static final Integer SLOT_49 = Integer.valueOf(194);

    protected static final Integer SLOT_50 = Integer.valueOf(195);

    protected static final Integer SLOT_51 = Integer.valueOf(196);

    protected static final Integer SLOT_52 = Integer.valueOf(197);

    protected static final Integer SLOT_53 = Integer.valueOf(198);

    protected static final Integer SLOT_54 = Integer.valueOf(199);

    protected static final Integer SLOT_55 = Integer.valueOf(200);

    protected static final Integer SLOT_56 = Integer.valueOf(201);

    protected static final Integer SLOT_57 = Integer.valueOf(202);

    protected static final Integer SLOT_58 = Integer.valueOf(203);

    protected static final Integer SLOT_59 = Integer.valueOf(204);

    protected static final Integer ALL_DAY_EVENT = Integer.valueOf(205);

    protected static final Integer APPOINTMENT_TYPE = Integer.valueOf(206);

    protected static final Integer ATTENDEE_EMAIL = Integer.valueOf(207);

    protected static final Integer ATTENDEE_NAME = Integer.valueOf(208);

    protected static final Integer ATTENDEE_STATUS = Integer.valueOf(209);

    protected static final Integer ATTENDEE_TYPE = Integer.valueOf(210);

    protected static final Integer BUSY_STATUS = Integer.valueOf(211);

    protected static final Integer DISPLAY_NAME = Integer.valueOf(212);

    protected static final Integer DURATION = Integer.valueOf(213);

    protected static final Integer ENABLED_X = Integer.valueOf(214);

    protected static final Integer ENABLED_Y = Integer.valueOf(215);

    protected static final Integer END_TIME = Integer.valueOf(216);

    protected static final Integer EXCEPTION_TYPE = Integer.valueOf(217);

    protected static final Integer FIRST_NAME = Integer.valueOf(218);

    protected static final Integer GROUP_ID = Integer.valueOf(219);

    protected static final Integer INSTANCE_ID = Integer.valueOf(220);

    protected static final Integer INTERVAL = Integer.valueOf(221);

    protected static final Integer INT_VALUE = Integer.valueOf(222);

    protected static final Integer LAST_MODIFIED = Integer.valueOf(223);

    protected static final Integer LAST_NAME = Integer.valueOf(224);

    protected static final Integer LIST_ONE = Integer.valueOf(225);

    protected static final Integer LIST_TWO = Integer.valueOf(226);

    protected static final Integer LOCATION = Integer.valueOf(227);

    protected static final Integer MEETING_STATUS = Integer.valueOf(228);

    protected static final Integer MEMBERS = Integer.valueOf(229);

    protected static final Integer MIDDLE_NAME = Integer.valueOf(230);

    protected static final Integer NICKNAME = Integer.valueOf(231);

    protected static final Integer ORGANIZER_DISPLAY_NAME = Integer.valueOf(232);

    protected static final Integer ORGANIZER_EMAIL = Integer.valueOf(233);

    protected static final Integer ORGANIZER_NAME = Integer.valueOf(234);

    protected static final Integer ORIGINAL_DATE = Integer.valueOf(235);

    protected static final Integer PERSON_NAME = Integer.valueOf(236);

    protected static final Integer RECURRENCE_NAME = Integer.valueOf(237);

    protected static final Integer RECURRENCE_RULE = Integer.valueOf(238);

    protected static final Integer RECURRENCE_TIME_ZONE = Integer.valueOf(239);

    protected static final Integer REMINDER = Integer.valueOf(240);

    protected static final Integer REMINDER_MINUTES = Integer.valueOf(241);

    protected static final Integer REQUEST_ID = Integer.valueOf(242);

    protected static final Integer RESPONSE_REQUESTED = Integer.valueOf(243);

    protected static final Integer RESPONSE_STATUS = Integer.valueOf(244);

    protected static final Integer SENSITIVITY = Integer.valueOf(245);

    protected static final Integer SERVER_ID = Integer.valueOf(246);

    protected static final Integer START_TIME = Integer.valueOf(247);

    protected static final Integer SUFFIX = Integer.valueOf(248);

    protected static final Integer TIME_ZONE = Integer.valueOf(249);

    protected static final Integer UID = Integer.valueOf(250);

    protected static final Integer UNTIL = Integer.valueOf(251);

    protected static final Integer USER_RESPONSE = Integer.valueOf(252);

    /**
     * WBXML_ENABLED, at 253, is the highest key declared here.
     */
    protected static final Integer WBXML_ENABLED = Integer.valueOf(253);

    /**
     * One map per instance. HashMap allows null values, keeps no order and is not synchronized.
     */
    private Map properties = new HashMap();

    public PropertyItem() {
        super();
    }

    public PropertyItem(String serverId) {
        super(serverId);
    }

    /**
     * Replaces any earlier value for the key. Storing null keeps the key present: hasProperty then
     * returns true, the object getters return null and the int and boolean helpers fall back to
     * their defaults.
     */
    public void setProperty(Integer key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns null both for an absent key and for a stored null; hasProperty tells the two apart.
     */
    public Object getProperty(Integer key) {
        return properties.get(key);
    }

    public boolean hasProperty(Integer key) {
        return properties.containsKey(key);
    }

    /**
     * Stops at the first present key and returns false for an empty array; a key holding null
     * still counts as present.
     */
    protected boolean hasAnyProperty(Integer[] keys) {
        for (Integer key : keys) {
            if (hasProperty(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cast is unchecked up front: a non-String under the key throws ClassCastException, and
     * getInteger, getLong and getBoolean behave the same way for their types.
     */
    public String getString(Integer key) {
        return (String) properties.get(key);
    }

    public Integer getInteger(Integer key) {
        return (Integer) getProperty(key);
    }

    /**
     * Example: getIntProperty(FLAGS, 0) returns 0 before any flag is added and the stored value
     * afterwards.
     */
    protected int getIntProperty(Integer key, int defValue) {
        Integer value = getInteger(key);
        return (value == null) ? defValue : value.intValue();
    }

    public Long getLong(Integer key) {
        return (Long) getProperty(key);
    }

    public Boolean getBoolean(Integer key) {
        return (Boolean) getProperty(key);
    }

    protected boolean getBooleanProperty(Integer key, boolean defValue) {
        Boolean value = getBoolean(key);
        return (value == null) ? defValue : value.booleanValue();
    }

    /**
     * Returns null for an absent key; a value of another type, such as the Long EmailMessage keeps
     * under DATE, throws ClassCastException.
     */
    protected Date getDateProperty(Integer key) {
        return (hasProperty(key)) ? ((Date) getProperty(key)) : null;
    }

    protected TimeZone getTimeZone(Integer key) {
        return (hasProperty(key)) ? ((TimeZone) getProperty(key)) : null;
    }

    /**
     * Prints only SyncItem's ids followed by a newline; the property map is not included.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder(200);
        buffer.append(super.toString()).append('\n');
        return buffer.toString();
    }	
}
