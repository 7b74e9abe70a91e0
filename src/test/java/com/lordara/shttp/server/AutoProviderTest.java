package com.lordara.shttp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;

import org.junit.Test;

import com.lordara.core.INISAFECore;

/** Job 5: AutoProvider (002 copy) installs the core's provider at its slot, and returns (no System.exit). */
public class AutoProviderTest {

    @Test
    public void autoSearchInstallsProviderAtSlotAndHonoursIndexProperty() throws Exception {
        Provider[] saved = Security.getProviders();
        Field piField = AutoProvider.class.getDeclaredField("pi");
        piField.setAccessible(true);
        // pi is static state that autoSearch uses; it is cloned here and written back in finally
        // so later tests see the order as found.
        int[] pi = (int[]) piField.get(null);
        int[] savedPi = pi.clone();
        String savedProp = System.getProperty("com.lordara.providerIndex");
        Provider p = INISAFECore.getLordaraProvider();
        try {
            // default order: no installed "Lordara" provider, so the first slot tried is 3
            System.clearProperty("com.lordara.providerIndex");
            Security.removeProvider(p.getName());
            AutoProvider.autoSearch();
            assertTrue(AutoProvider.success);
            assertEquals(3, AutoProvider.providerIndex);
            // providerIndex counts from 1, so slot 3 is array position 2.
            assertSame(p, Security.getProviders()[2]);
            assertEquals(p.getName(), AutoProvider.providerName);

            // "-5": first the installed-provider search (-1), then slot 5
            System.setProperty("com.lordara.providerIndex", "-5");
            Security.removeProvider(p.getName());
            AutoProvider.autoSearch();
            assertTrue(AutoProvider.success);
            assertEquals(5, AutoProvider.providerIndex);
            assertSame(p, Security.getProviders()[4]);
        } finally {
            // Copies into the array the class already holds instead of replacing the field, so
            // existing references see the restored values.
            System.arraycopy(savedPi, 0, pi, 0, pi.length);
            if (savedProp == null) System.clearProperty("com.lordara.providerIndex");
            else System.setProperty("com.lordara.providerIndex", savedProp);
            restoreProviders(saved);
        }
    }

    /**
     * Removes every provider, then re-adds the saved ones in order; addProvider appends, so the
     * original positions come back.
     */
    static void restoreProviders(Provider[] saved) {
        for (Provider q : Security.getProviders()) Security.removeProvider(q.getName());
        for (Provider q : saved) Security.addProvider(q);
    }
}
