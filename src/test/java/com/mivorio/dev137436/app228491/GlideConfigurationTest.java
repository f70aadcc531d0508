/*
 * Checks that the app's Glide module is the only one declared in the manifest meta-data. It also
 * checks that applying its options to a fresh GlideBuilder sets the decode format to
 * PREFER_ARGB_8888.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsArgb8888OnTheBuilder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Glide 3 finds its modules the way it does at start-up: from the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(app).parse();
        // Exactly one module must be found, and it must be GlideConfiguration, so no other
        // manifest module can override its options.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // The builder keeps its decode format in a private field, so it is read by reflection; if
        // that field name changes, getDeclaredField throws and the test fails.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
