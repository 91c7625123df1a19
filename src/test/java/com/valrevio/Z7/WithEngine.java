package com.valrevio.Z7;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The base of the tests that start the engine as the program does: binds create the services
 * that the manifest declares for the whole class, and each test starts as a new run of the app's
 * processes (EngineProcess.newProcess before and after it: Robolectric makes a test's Application
 * before its @Before runs).
 */
public abstract class WithEngine {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @Before
    @After
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
    }
}
