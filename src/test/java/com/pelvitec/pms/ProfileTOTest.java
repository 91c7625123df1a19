package com.pelvitec.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Serializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Policy profiles as the relay sends them: equal by name and apps, whatever map they come in.
 */
public class ProfileTOTest {

    @Test
    public void profileSurvivesTheRelayEncoding() throws Exception {
        List children = new ArrayList();
        children.add(new PolicyTO("interval", "30"));
        List apps = new ArrayList();
        apps.add(new PolicyTO(PolicyTO.APPLICATION_ASIMOV, "on", children));
        ProfileTO profile = new ProfileTO();
        profile.setName("default");
        profile.setApps(apps);

        ProfileTO received = new ProfileTO((IntArrayMap) Serializer.decode(Serializer.encode(profile)));
        assertEquals(profile, received);

        ((PolicyTO) apps.get(0)).setValue("off");
        assertFalse(profile.equals(received));
    }
}
