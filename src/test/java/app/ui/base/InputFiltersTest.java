/*
 * Checks that ConfigurableDigitsFilter on an EditText keeps digits, hyphens and spaces, and drops
 * appended letters, so "12-34 5" plus "ab" stays "12-34 5".
 */
package app.ui.base;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    @Test
    public void digitsFilterKeepsDigitsAndSeparatorsAndDropsLetters() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new ConfigurableDigitsFilter()});
        field.append("12-34 5");
        field.append("ab");
        assertEquals("12-34 5", field.getText().toString());
    }
}
