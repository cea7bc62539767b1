/*
 * Checks the binding for the main layout: inflating it links sampleText to the view with id
 * sample_text, and binding a view without that id throws a NullPointerException naming the id by
 * its full resource name.
 */
package uk.co.welbenor.respectradio.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.welbenor.respectradio.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainBindingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inflate_binds_sample_text_and_a_view_without_it_fails() {
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(app));
        assertSame(binding.getRoot().findViewById(R.id.sample_text), binding.sampleText);

        // An empty FrameLayout has no children, so the id lookup finds nothing.
        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(new FrameLayout(app)));
        assertEquals("Missing required view with ID: uk.co.welbenor.respectradio:id/sample_text", missing.getMessage());
    }
}
