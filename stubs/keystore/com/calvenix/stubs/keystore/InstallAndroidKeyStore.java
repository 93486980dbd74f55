package com.calvenix.stubs.keystore;

import java.security.Security;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** The test run's host part: registers the keystore stand-in before the first test (Surefire listener). */
public final class InstallAndroidKeyStore extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }
}
