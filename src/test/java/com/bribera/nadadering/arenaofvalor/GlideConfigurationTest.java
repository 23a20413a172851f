/*
 * Checks that Glide's ManifestParser, reading the app's manifest metadata, finds exactly one
 * GlideModule and that it is GlideConfiguration, so the module can be found the way Glide looks
 * for it.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestDeclaresTheModule() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
