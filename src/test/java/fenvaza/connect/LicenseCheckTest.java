/*
 * Checks that a license check given a key file it cannot find returns 2 and echoes that path in
 * its error message.
 */
package fenvaza.connect;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class LicenseCheckTest {

    @Test
    public void missingKeyFileFailsWithItsMessage() {
        // Nothing here creates no-such-dir, so the file lookup must fail.
        String keyFile = new File("target/no-such-dir/omkey.txt").getAbsolutePath();
        LicenseCheck check = new LicenseCheck();
        assertEquals(2, check.checkLicense(8, keyFile));
        assertEquals("OpenMIND license check FAILED: omkey.txt file was not found at the specified path: " + keyFile,
                check.getErrorMessage());
    }
}
