/*
 * Builds MicroEmulator's MIDP environment the way its Headless launcher does, without a window, so
 * LCDUI, RMS and file connections work in plain JUnit. It reaches the launcher's private emulator
 * field by reflection and passes in-memory RMS and the file-system connection implementation as
 * start parameters. The synchronized done flag makes the set-up run once however many test classes
 * call init().
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's MIDP context once per test run, as its Headless start does. */
final class Midp
{

    static synchronized void init() throws Exception
    {
        if(done)
            return;
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common)field.get(headless);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--impl");
        params.add("org.microemu.cldc.file.FileSystem");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        done = true;
    }

    /**
     * Set only after initParams returns, so a failed start is tried again on the next call.
     */
    private static boolean done;
}
