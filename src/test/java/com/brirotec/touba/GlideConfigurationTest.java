/*
 * Checks that the Glide instance built for the application decodes with PREFER_ARGB_8888, reading
 * that setting by reflection.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void firstGlideInstanceUsesTheModulesDecodeFormat() throws Exception {
        // Glide.get creates the shared instance on its first call, and builds it with the format
        // this test checks.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3 keeps the format in force behind a package-private getter.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter isn't public, so invoke would throw IllegalAccessException unless access is
        // opened first.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
