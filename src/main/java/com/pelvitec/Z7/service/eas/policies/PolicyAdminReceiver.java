package com.pelvitec.Z7.service.eas.policies;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator component through which FroyoSecurityPolicy applies the password
 * policy that the Exchange server asks for (declared in the manifest with xml/device_admin_d).
 */
public class PolicyAdminReceiver extends DeviceAdminReceiver {
}
