package filter;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.StringRes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelCheckerTest {

    @Test
    public void answersForKnownAndUnknownModels() {
        Context context = RuntimeEnvironment.getApplication();
        ModelChecker checker = new ModelChecker(context);
        assertFalse(checker.isSupported("personal"));
        assertArrayEquals(new String[]{context.getString(StringRes.select)}, checker.getModelItems("personal"));
        assertTrue(checker.isSupported("vehicle"));
        String[] vehicle = checker.getModelItems("vehicle");
        assertEquals(10, vehicle.length);
        assertEquals(context.getString(StringRes.emergency_numbers), vehicle[1]);
        assertTrue(checker.isSupported("unknown-model"));
        String[] unknown = checker.getModelItems(null);
        assertEquals(13, unknown.length);
        assertEquals(context.getString(StringRes.door_open_alert), unknown[12]);
    }
}
