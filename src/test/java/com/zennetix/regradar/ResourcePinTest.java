/*
 * Checks under Robolectric that the generated R numbers and the packaged resources agree. Every
 * nested R class is read by reflection. For each field number that resolves to a resource, the
 * test asserts that the resource has the field's own type and name and belongs to the app's
 * package.
 */
package com.zennetix.regradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Each R.java number that has a resource must name that same type and name (public.xml pins). */
@RunWith(RobolectricTestRunner.class)
public class ResourcePinTest {

    @Test
    public void everyDefinedResourceHasItsRJavaNumber() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // styleable is skipped because its fields include int arrays, and getInt throws on a
            // field that is not an int.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                String name;
                try {
                    name = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    // A number with no resource behind it is passed over rather than failed.
                    continue;
                }
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                assertTrue(name, name.startsWith("com.zennetix.regradar:"));
                checked++;
            }
        }
        // Requiring more than 100 matches keeps a scan that found nothing, or skipped everything,
        // from passing.
        assertTrue(checked > 100);
    }
}
