/*
 * Logs in, opens General settings from the settings hub and changes each setting through the
 * screen it opens, then reopens General settings to check the changes were kept. The theme picker,
 * once confirmed, finishes and starts the launcher. Launching that, and then the activity it
 * starts, leads to Home, where the new primary and FAB colours are checked. The country picker's
 * result is handed back to General settings through receiveResult before the frequent-contacts row
 * is toggled.
 */
package com.gartabex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.AppRun;
import com.gartabex.android.R;
import com.gartabex.android.activity.CountryPickerActivity;
import com.gartabex.android.activity.ThemePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Theme and FAB colour picked (Home shows them after the restart), address-book country picked, frequent contacts toggled; all kept on reopening. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
    @Test
    public void settingsAreSavedAndApplied() {
        AppRun.registerAndLogIn("general@settings.test", "secret123");
        Activity general = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.general_settings));
        // The default primary colour is kept to check below that the reopened screen differs from
        // it.
        int defaultPrimary = primaryColor(general);
        // The switch's starting state, so the toggle below can be checked as its opposite.
        boolean frequent = ((SwitchCompat) general.findViewById(R.id.settings_allow_frequent_contact)).isChecked();

        general.findViewById(R.id.settings_enable_dark_theme_linearlayout).performClick();
        Intent themes = AppRun.nextStarted(general, 2000);
        assertEquals(ThemePickerActivity.class.getName(), themes.getComponent().getClassName());
        Activity picker = AppRun.launch(themes);
        tapItem(picker, R.id.themes_recyclerview, R.id.theme_name, "ECLIPSE", R.id.theme_view_linear_layout);
        tapItem(picker, R.id.fab_recyclerview, R.id.fab_color_text, "BLUE", R.id.fab_color_cardview);
        picker.findViewById(R.id.okay_button).performClick();
        assertTrue(picker.isFinishing());
        Intent restart = AppRun.nextStarted(picker, 2000);
        assertEquals(AppRun.launcherIntent().getComponent(), restart.getComponent());
        // The restart intent goes to the launcher. The activity the launcher then starts, waited
        // for up to 8000 ms, is Home.
        Activity home = AppRun.launch(AppRun.nextStarted(AppRun.launch(restart), 8000));
        assertEquals(0xFF263238, primaryColor(home));
        assertEquals(0xFF1E88E5, ((FloatingActionButton) home.findViewById(R.id.home_floating_action_button)).getBackgroundTintList().getDefaultColor());

        general.findViewById(R.id.address_book_country).performClick();
        Intent pick = AppRun.nextStarted(general, 2000);
        assertEquals(CountryPickerActivity.class.getName(), pick.getComponent().getClassName());
        Activity countries = AppRun.launch(pick);
        ListView list = (ListView) countries.findViewById(R.id.list);
        int canada = -1;
        // The last row whose item reads Canada sets the index clicked below.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Canada".equals(String.valueOf(list.getItemAtPosition(i)))) {
                canada = i;
            }
        }
        list.performItemClick(null, canada, list.getItemIdAtPosition(canada));
        assertTrue(countries.isFinishing());
        // Hands the picker's result code and intent to General settings' onActivityResult, as on
        // returning from the picker.
        shadowOf(general).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        general.findViewById(R.id.settings_allow_frequent_contacts_linearLayout).performClick();

        Activity reopened = AppRun.launch(SettingsRun.row(SettingsRun.hub(), R.id.general_settings));
        assertNotEquals(defaultPrimary, primaryColor(reopened));
        assertEquals(0xFF263238, primaryColor(reopened));
        String texts = AppRun.visibleTexts(reopened);
        assertTrue(texts, texts.contains("Canada") && texts.contains(reopened.getString(R.string.theme_name_eclipse)));
        assertEquals(!frequent, ((SwitchCompat) reopened.findViewById(R.id.settings_allow_frequent_contact)).isChecked());
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the resolved colour rather than a reference to
        // it.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** Taps the row of a list whose label reads the given text. */
    private static void tapItem(Activity activity, int listId, int labelId, String label, int clickId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Only the rows currently attached to the RecyclerView are searched, so the label must be
        // among those laid out. Otherwise the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Some lists make the row itself clickable and others a child view, so the click goes
            // to whichever has the given id.
            if (label.equals(((TextView) row.findViewById(labelId)).getText().toString())) {
                (row.getId() == clickId ? row : row.findViewById(clickId)).performClick();
                return;
            }
        }
        throw new AssertionError(label + " not shown");
    }
}
