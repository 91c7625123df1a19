/*
 * Exposes fifty-nine numbered string slots and two list slots as typed accessors over the
 * inherited PropertyItem calls: each setter hands its value to setProperty under a SLOT_nn or
 * LIST_ constant, and each getter reads that same constant back through getString or getProperty.
 * Two static tag arrays group some of the slots, and hasAllRequiredTags and hasAllOptionalTags
 * test the bag against them, so which slots count as required or optional is decided by those
 * arrays alone, not by the accessors.
 */
package com.pelvitec.eas.model;

import java.util.List;

/**
 * Serves as a value-slot.
 */
public class PropertyBag extends PropertyItem {

    /**
     * The three slots that hasAllRequiredTags tests one at a time; a constant added here is
     * demanded by that check as well.
     */
    private static final Integer requiredTags[] = {
        SLOT_08, SLOT_09, SLOT_10
    };

    /**
     * The ten slots that hasAllOptionalTags passes to hasAnyProperty in a single call, in this
     * order; slots 13, 14, 16 and 24 through 59 and both lists sit in neither array.
     */
    private static final Integer optionalTags[] = {
        SLOT_18, SLOT_17, SLOT_11, SLOT_12, SLOT_20, SLOT_19,
        SLOT_21, SLOT_15, SLOT_23, SLOT_22
    };

    /**
     * Uses PropertyItem's no-argument constructor; the keyed form below forwards its key instead.
     */
    public PropertyBag() {
        super();
    }

    /**
     * Passes key unchanged to PropertyItem(String).
     */
    public PropertyBag(String key) {
        super(key);
    }

    /**
     * Sets slot #1
     */
    public void setSlot01(String value) {
        // Slots 01 through 07 belong to neither tag array, so setting them changes no result of
        // the two has-methods.
        setProperty(SLOT_01, value);
    }

    /**
     * Obtains slot #1
     */
    public String getSlot01() {
        // A setter and its getter must name the same constant; otherwise one would store and the
        // other read different properties.
        return getString(SLOT_01);
    }

    /**
     * Sets slot #2
     */
    public void setSlot02(String value) {
        setProperty(SLOT_02, value);
    }

    /**
     * Obtains slot #2
     */
    public String getSlot02() {
        return getString(SLOT_02);
    }

    /**
     * Sets slot #3
     */
    public void setSlot03(String value) {
        setProperty(SLOT_03, value);
    }

    /**
     * Obtains slot #3
     */
    public String getSlot03() {
        return getString(SLOT_03);
    }

    /**
     * Sets slot #4
     */
    public void setSlot04(String value) {
        setProperty(SLOT_04, value);
    }

    /**
     * Obtains slot #4
     */
    public String getSlot04() {
        return getString(SLOT_04);
    }

    public void setSlot05(String value) {
        setProperty(SLOT_05, value);
    }

    public String getSlot05() {
        return getString(SLOT_05);
    }

    public void setSlot06(String value) {
        setProperty(SLOT_06, value);
    }

    public String getSlot06() {
        return getString(SLOT_06);
    }

    /**
     * Sets slot #7
     * 
     */
    public void setSlot07(String value) {
        setProperty(SLOT_07, value);
    }

    /**
     * Obtains slot #7
     * 
     */
    public String getSlot07() {
        return getString(SLOT_07);
    }

    public void setSlot08(String value) {
        // Required slot: hasAllRequiredTags tests it first, before SLOT_09 and SLOT_10.
        setProperty(SLOT_08, value);
    }

    public String getSlot08() {
        return getString(SLOT_08);
    }

    public void setSlot09(String value) {
        // Second required slot, following SLOT_08 in the array order.
        setProperty(SLOT_09, value);
    }

    public String getSlot09() {
        return getString(SLOT_09);
    }

    public void setSlot10(String value) {
        // Third and last required slot the loop tests.
        setProperty(SLOT_10, value);
    }

    public String getSlot10() {
        return getString(SLOT_10);
    }

    public void setSlot11(String value) {
        // Optional slot, third entry of optionalTags.
        setProperty(SLOT_11, value);
    }

    public String getSlot11() {
        return getString(SLOT_11);
    }

    public void setSlot12(String value) {
        // Optional slot, fourth in optionalTags.
        setProperty(SLOT_12, value);
    }

    public String getSlot12() {
        return getString(SLOT_12);
    }

    public void setSlot13(String value) {
        // Slots 13 and 14 are in neither tag array.
        setProperty(SLOT_13, value);
    }

    public String getSlot13() {
        return getString(SLOT_13);
    }

    public void setSlot14(String value) {
        setProperty(SLOT_14, value);
    }

    public String getSlot14() {
        return getString(SLOT_14);
    }

    public void setSlot15(String value) {
        // Optional slot, eighth in optionalTags.
        setProperty(SLOT_15, value);
    }

    public String getSlot15() {
        return getString(SLOT_15);
    }

    public void setSlot16(String value) {
        // Slot 16 sits between optional slots 15 and 17 but belongs to neither array.
        setProperty(SLOT_16, value);
    }

    public String getSlot16() {
        return getString(SLOT_16);
    }

    public void setSlot17(String value) {
        // Optional slot, second in optionalTags.
        setProperty(SLOT_17, value);
    }

    public String getSlot17() {
        return getString(SLOT_17);
    }

    public void setSlot18(String value) {
        // Optional slot, first in optionalTags.
        setProperty(SLOT_18, value);
    }

    public String getSlot18() {
        return getString(SLOT_18);
    }

    public void setSlot19(String value) {
        // Optional slot, sixth in optionalTags.
        setProperty(SLOT_19, value);
    }

    public String getSlot19() {
        return getString(SLOT_19);
    }

    public void setSlot20(String value) {
        // Optional slot, fifth in optionalTags.
        setProperty(SLOT_20, value);
    }

    public String getSlot20() {
        return getString(SLOT_20);
    }

    public void setSlot21(String value) {
        // Optional slot, seventh in optionalTags.
        setProperty(SLOT_21, value);
    }

    public String getSlot21() {
        return getString(SLOT_21);
    }

    public void setSlot22(String value) {
        // Optional slot, tenth and last in optionalTags.
        setProperty(SLOT_22, value);
    }

    public String getSlot22() {
        return getString(SLOT_22);
    }

    public void setSlot23(String value) {
        // Optional slot, ninth in optionalTags.
        setProperty(SLOT_23, value);
    }

    public String getSlot23() {
        return getString(SLOT_23);
    }

    public void setSlot24(String value) {
        // Slots 24 through 59 take part in neither tag check; they are plain string storage under
        // their own constants.
        setProperty(SLOT_24, value);
    }

    public String getSlot24() {
        return getString(SLOT_24);
    }

    public void setSlot25(String value) {
        setProperty(SLOT_25, value);
    }

    public String getSlot25() {
        return getString(SLOT_25);
    }

    public void setSlot26(String value) {
        setProperty(SLOT_26, value);
    }

    public String getSlot26() {
        return getString(SLOT_26);
    }

    public void setSlot27(String value) {
        setProperty(SLOT_27, value);
    }

    public String getSlot27() {
        return getString(SLOT_27);
    }

    public void setSlot28(String value) {
        setProperty(SLOT_28, value);
    }

    public String getSlot28() {
        // Slot 28, like the rest up to 59, keeps the same set/get pairing, each pair on its own
        // constant.
        return getString(SLOT_28);
    }

    public void setSlot29(String value) {
        setProperty(SLOT_29, value);
    }

    public String getSlot29() {
        return getString(SLOT_29);
    }

    public void setSlot30(String value) {
        setProperty(SLOT_30, value);
    }

    public String getSlot30() {
        return getString(SLOT_30);
    }

    public void setSlot31(String value) {
        setProperty(SLOT_31, value);
    }

    public String getSlot31() {
        return getString(SLOT_31);
    }

    public void setSlot32(String value) {
        setProperty(SLOT_32, value);
    }

    public String getSlot32() {
        return getString(SLOT_32);
    }

    public void setSlot33(String value) {
        setProperty(SLOT_33, value);
    }

    public String getSlot33() {
        return getString(SLOT_33);
    }

    public void setSlot34(String value) {
        setProperty(SLOT_34, value);
    }

    public String getSlot34() {
        return getString(SLOT_34);
    }

    public void setSlot35(String value) {
        setProperty(SLOT_35, value);
    }

    public String getSlot35() {
        return getString(SLOT_35);
    }

    public void setSlot36(String value) {
        setProperty(SLOT_36, value);
    }

    public String getSlot36() {
        return getString(SLOT_36);
    }

    public void setSlot37(String value) {
        setProperty(SLOT_37, value);
    }

    public String getSlot37() {
        return getString(SLOT_37);
    }

    public void setSlot38(String value) {
        setProperty(SLOT_38, value);
    }

    public String getSlot38() {
        return getString(SLOT_38);
    }

    public void setSlot39(String value) {
        setProperty(SLOT_39, value);
    }

    public String getSlot39() {
        return getString(SLOT_39);
    }

    public void setSlot40(String value) {
        setProperty(SLOT_40, value);
    }

    public String getSlot40() {
        return getString(SLOT_40);
    }

    public void setSlot41(String value) {
        // As with every slot, the String is passed on as given, null included, to setProperty.
        setProperty(SLOT_41, value);
    }

    public String getSlot41() {
        return getString(SLOT_41);
    }

    public void setSlot42(String value) {
        setProperty(SLOT_42, value);
    }

    public String getSlot42() {
        return getString(SLOT_42);
    }

    public void setSlot43(String value) {
        setProperty(SLOT_43, value);
    }

    public String getSlot43() {
        return getString(SLOT_43);
    }

    public void setSlot44(String value) {
        setProperty(SLOT_44, value);
    }

    public String getSlot44() {
        return getString(SLOT_44);
    }

    public void setSlot45(String value) {
        setProperty(SLOT_45, value);
    }

    public String getSlot45() {
        return getString(SLOT_45);
    }

    public void setSlot46(String value) {
        setProperty(SLOT_46, value);
    }

    public String getSlot46() {
        return getString(SLOT_46);
    }

    public void setSlot47(String value) {
        setProperty(SLOT_47, value);
    }

    public String getSlot47() {
        return getString(SLOT_47);
    }

    public void setSlot48(String value) {
        setProperty(SLOT_48, value);
    }

    public String getSlot48() {
        return getString(SLOT_48);
    }

    public void setSlot49(String value) {
        setProperty(SLOT_49, value);
    }

    public String getSlot49() {
        return getString(SLOT_49);
    }

    public void setSlot50(String value) {
        // Slot 50's pair, like every slot from 24 on, affects neither has-method result.
        setProperty(SLOT_50, value);
    }

    public String getSlot50() {
        return getString(SLOT_50);
    }

    public void setSlot51(String value) {
        setProperty(SLOT_51, value);
    }

    public String getSlot51() {
        return getString(SLOT_51);
    }

    public void setSlot52(String value) {
        setProperty(SLOT_52, value);
    }

    public String getSlot52() {
        return getString(SLOT_52);
    }

    public void setSlot53(String value) {
        setProperty(SLOT_53, value);
    }

    public String getSlot53() {
        return getString(SLOT_53);
    }

    public void setSlot54(String value) {
        // Getters return getString's answer as is; this class supplies no default.
        setProperty(SLOT_54, value);
    }

    public String getSlot54() {
        return getString(SLOT_54);
    }

    public void setSlot55(String value) {
        setProperty(SLOT_55, value);
    }

    public String getSlot55() {
        return getString(SLOT_55);
    }

    public void setSlot56(String value) {
        setProperty(SLOT_56, value);
    }

    public String getSlot56() {
        return getString(SLOT_56);
    }

    public void setSlot57(String value) {
        setProperty(SLOT_57, value);
    }

    public String getSlot57() {
        return getString(SLOT_57);
    }

    public void setSlot58(String value) {
        setProperty(SLOT_58, value);
    }

    public String getSlot58() {
        return getString(SLOT_58);
    }

    public void setSlot59(String value) {
        // Slot 59 is the last numbered slot; only the two list slots follow.
        setProperty(SLOT_59, value);
    }

    public String getSlot59() {
        return getString(SLOT_59);
    }

    public void setListOne(List list) {
        // Keeps the raw List as given; no element type is checked here.
        setProperty(LIST_ONE, list);
    }

    public List getListOne() {
        // Casts the getProperty result to List: null passes, while any other type stored under
        // LIST_ONE throws ClassCastException.
        return (List) getProperty(LIST_ONE);
    }

    public void setListTwo(List list) {
        setProperty(LIST_TWO, list);
    }

    public List getListTwo() {
        // Same cast as getListOne, under LIST_TWO.
        return (List) getProperty(LIST_TWO);
    }

    /**
     * Checks this bag for the optional tags
     */
    public boolean hasAllOptionalTags() {
        // All ten optional tags go to hasAnyProperty in one call, while the required check below
        // asks about each tag alone, so the two methods apply different tests.
        return hasAnyProperty(optionalTags);
    }

    /**
     * Checks this bag for the required tags
     */
    public boolean hasAllRequiredTags() {
        for (Integer tag : requiredTags) {
            // Each tag goes in its own one-element array, so every one of the three must pass by
            // itself; the loop returns false at the first that does not.
            if (!hasAnyProperty(new Integer[] { tag })) {
                return false;
            }
        }
        // Reached only after all three required tags passed.
        return true;
    }

}
