/*
 * Checks that GuidHelper.Create yields fixed version-3 and version-5 name-based UUIDs.
 */
package genexus.codegen;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.junit.Test;

public class GuidHelperTest
{
    private static final UUID DNS = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8");

    @Test
    public void createsNameBasedUuidsOfVersion3And5() throws Exception {
        // The third group starts with the version digit (3 or 5), and the fourth with 8–b.
        assertEquals("3d813cbb-47fb-32ba-91df-831e1593ac29", GuidHelper.Create(DNS, "www.widgets.com", false).toString());
        assertEquals("21f7f8de-8051-5b89-8680-0195ef798b6a", GuidHelper.Create(DNS, "www.widgets.com", true).toString());
    }
}
