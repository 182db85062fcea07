/*
 * Drives MainActivity under Robolectric through Start.tap, then checks the two display lines moni1
 * and moni2, the history rows, the statistics and confirmation dialogs, and the JSON strings saved
 * in the "set" preferences. start() gives each test a fresh activity. Tests that build a second
 * activity partway through read back the same preferences, which is how they check that history,
 * settings and orientation persist. History rows show the newest entry first at row 0, while the
 * saved "list" array keeps the oldest first.
 */
package com.obrolia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup() carries the activity through create, start and resume, so its views and banner
        // exist before the first tap.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap(String words) {
        // Start.tap looks up each space-separated word by view tag, maps "=" to buttonzEnter, and
        // otherwise looks it up by id name. It idles the main looper after every click so posted
        // work finishes before the next word.
        Start.tap(activity, words);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((ListView) activity.findViewById(R.id.listView)).getChildAt(position);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("set", Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnTheCalculatorWithTheBanner() {
        FrameLayout adContainer = activity.findViewById(R.id.adView);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        AdView first = (AdView) adContainer.getChildAt(0);
        // Going to the list and back must destroy the first banner, so a new AdView replaces it
        // rather than reusing it.
        tap("list back");
        assertTrue(first.isDestroyed());
        tap("1 + 2");
        assertEquals("1+2", text(R.id.moni1));
        assertEquals("3", text(R.id.moni2));
    }

    @Test
    public void keysBuildTheFormulaAndDelRemovesOrClears() {
        tap("( 1 + 2 ) × 3 - 4 ÷ 2 2");
        assertEquals("(1+2)×3-4÷22", text(R.id.moni1));
        // DEL mid-formula drops only the last character, so "…4÷22" becomes "…4÷2" and moni2
        // re-evaluates (1+2)×3-4÷2 = 7.
        tap("DEL");
        assertEquals("(1+2)×3-4÷2", text(R.id.moni1));
        assertEquals("7", text(R.id.moni2));
        tap("= +");
        // A long click on DEL clears both lines, even right after a result followed by an
        // operator.
        activity.findViewById(R.id.buttonDel).performLongClick();
        assertEquals("", text(R.id.moni1));
        assertEquals("", text(R.id.moni2));
        tap("5 + 1 =");
        assertEquals("6", text(R.id.moni1));
    }

    @Test
    public void inputRules() {
        // On an empty formula, leading +, ×, ÷, "." and ")" are ignored and "=" does nothing. A ×
        // pressed after + replaces it, leaving "-1×2".
        tap("+ × ÷ . ) = - 1 + × 2");
        assertEquals("-1×2", text(R.id.moni1));
        activity.findViewById(R.id.buttonDel).performLongClick();
        // A second "." in one number and any ")" without an open "(" are dropped. Adjacent
        // brackets multiply, so 1.23+1.5×2.5 = 4.98.
        tap("1 . 2 . 3 ) + ( 1 . 5 ) ( 2 . 5 ) )");
        assertEquals("1.23+(1.5)(2.5)", text(R.id.moni1));
        assertEquals("4.98", text(R.id.moni2));
        // An unclosed bracket still evaluates, and "2(3" multiplies: 1.23 + 3.75×(-2)×3 = -21.27.
        tap("× - 2 ( 3");
        assertEquals("1.23+(1.5)(2.5)×-2(3", text(R.id.moni1));
        assertEquals("-21.27", text(R.id.moni2));
    }

    @Test
    public void enterRecordsTheResultAndGoesOnFromIt() {
        tap("1 2 + 3 =");
        assertEquals("15", text(R.id.moni1));
        tap("× 2");
        assertEquals("15×2", text(R.id.moni1));
        assertEquals("30", text(R.id.moni2));
        // A digit pressed straight after "=" leaves the result "30" unchanged.
        tap("= 1");
        assertEquals("30", text(R.id.moni1));
        // DEL right after a result clears it, so this computes 1÷3 and then 0.333…+1.
        tap("DEL 1 ÷ 3 = + 1 =");
        assertEquals("1.3333333333333…", text(R.id.moni1));
        tap("DEL 7 =");
        tap("list");
        // An entry typed as a bare number, here 7, records its formula as "－".
        assertEquals("－", rowText(0, R.id.textView2));
        assertEquals("7", rowText(0, R.id.textView3));
        assertEquals("0.3333333333333…+1", rowText(1, R.id.textView2));
        assertEquals("1.3333333333333…", rowText(1, R.id.textView3));
        // Row 2 holds the 1÷3 entry.
        assertEquals("15×2", rowText(3, R.id.textView2));
        assertEquals("12+3", rowText(4, R.id.textView2));
    }

    @Test
    public void historyKeepsTheNewestFifty() {
        tap("7 =");
        for (int i = 0; i < 50; i++) {
            tap("1 =");
        }
        String saved = prefs().getString("list", "");
        // Fifty-one results are entered, and the oldest, 7, is dropped so exactly 50 remain.
        // Splitting on commas counts them correctly only because no saved result here contains a
        // comma.
        assertEquals(50, saved.split(",").length);
        assertFalse(saved.contains("7"));
    }

    @Test
    public void errorsShowBlankOrErrorAndRecordNothing() {
        String[] formulas = {"1 0 - ( 5 ÷ 0", "1 + ( 2 ÷ 0", "2 - ( - )", "7 ÷ 0", "DEL 1 2 + 3 = ÷ 0"};
        for (String formula : formulas) {
            // Division by zero, inside or outside brackets, and a bracket holding only an operator
            // all leave moni2 blank. The formula serves as the assertion message so a failure
            // names it.
            tap(formula + " =");
            assertEquals(formula, "", text(R.id.moni2));
            activity.findViewById(R.id.buttonDel).performLongClick();
        }
        // 15×99999999999999 = 1499999999999985, which shows ERROR, and pressing "=" twice still
        // records nothing. The two saved 15s come from the loop's last formula and from this line.
        tap("1 2 + 3 = × 9 9 9 9 9 9 9 9 9 9 9 9 9 9 = =");
        assertEquals("15×99999999999999", text(R.id.moni1));
        assertEquals("ERROR", text(R.id.moni2));
        assertEquals("[\"15\",\"15\"]", prefs().getString("list", ""));
        activity.findViewById(R.id.buttonDel).performLongClick();
        // 1-(0-0.0001), with its bracket left open, gives 1.0001.
        tap("1 - ( 0 - 0 . 0 0 0 1");
        assertEquals("1.0001", text(R.id.moni2));
    }

    @Test
    public void historyChecksRowsAndRestoresAFormula() {
        tap("1 + 2 = × 5 = list");
        assertEquals("3×5", rowText(0, R.id.textView2));
        assertEquals("15", rowText(0, R.id.textView3));
        assertEquals("1+2", rowText(1, R.id.textView2));
        CheckBox box = row(1).findViewById(R.id.checkBox);
        // New entries start checked.
        assertTrue(box.isChecked());
        box.performClick();
        ShadowLooper.idleMainLooper();
        // Unchecking a row paints it opaque black, while a checked row keeps colorList.
        assertEquals(0xFF000000, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.colorList), ((ColorDrawable) row(0).getBackground()).getColor());
        // The first "check" tap unchecks every row and the second checks every row again.
        tap("check");
        assertFalse(((CheckBox) row(0).findViewById(R.id.checkBox)).isChecked());
        tap("check");
        assertTrue(((CheckBox) row(1).findViewById(R.id.checkBox)).isChecked());
        // Clicking a row's text puts its formula and result back on the calculator, and a later
        // trip to the list and back keeps them.
        row(0).findViewById(R.id.textLay).performClick();
        assertEquals("3×5", text(R.id.moni1));
        assertEquals("15", text(R.id.moni2));
        tap("list back");
        assertEquals("3×5", text(R.id.moni1));
    }

    @Test
    public void statisticsOfTheCheckedResults() {
        tap("1 = 2 = 3 = 4 = list calc");
        // For results 1 to 4 the expected figures include 10, their sum, 2.5, their mean, and 1.25
        // with its square root 1.11803398874989.
        String[] expected = {"4", "4", "1", "2.5", "2.5", "3", "1.25", "1.11803398874989", "10"};
        int[] values = {R.id.value1, R.id.value2, R.id.value3, R.id.value4, R.id.value5,
                R.id.value6, R.id.value7, R.id.value8, R.id.value9};
        for (int i = 0; i < values.length; i++) {
            assertEquals(expected[i], dialogText(values[i]));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Unchecking row 0, the newest result 4, leaves 1, 2 and 3, so value1 drops from 4 to 3
        // and value5 from 2.5 to 2.
        row(0).findViewById(R.id.checkBox).performClick();
        tap("calc");
        assertEquals("3", dialogText(R.id.value1));
        assertEquals("2", dialogText(R.id.value5));
    }

    @Test
    public void deleteRemovesTheCheckedEntries() {
        tap("list reset");
        // With an empty history, reset opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        tap("back 1 = 2 = 3 = list");
        // Row 1 is the result 2. Only this unchecked row survives the confirmed delete.
        row(1).findViewById(R.id.checkBox).performClick();
        tap("reset");
        // "no" closes the confirmation without deleting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView)).getCount());
        tap("reset");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals("2", rowText(0, R.id.textView3));
        assertEquals("[\"2\"]", prefs().getString("list", ""));
    }

    @Test
    public void settingsToggleAndTakeEffect() {
        tap("set");
        Switch hideCount = activity.findViewById(R.id.switch1);
        hideCount.performClick();
        tap("lay10 lay11 lay12");
        assertTrue(((Switch) activity.findViewById(R.id.switch12)).isChecked());
        // The saved setting array holds twelve booleans, and the orientation choice is also stored
        // on its own under ori.
        assertEquals("[false,true,true,true,true,true,true,true,true,true,false,true]", prefs().getString("setting", ""));
        assertTrue(prefs().getBoolean("ori", false));
        tap("back");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        FrameLayout adContainer = activity.findViewById(R.id.adView);
        assertSame(AdSize.BANNER, ((AdView) adContainer.getChildAt(0)).getAdSize());
        // The reset discards earlier vibrations, so the reading comes from these key taps, which
        // are expected to vibrate for 25 ms.
        ShadowVibrator.reset();
        tap("1 2 3 4 5 6 7");
        assertEquals(25, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        tap("+ 1");
        // 1234567+1 = 1234568 is shown with thousands separators. The history row and the dialog's
        // value9 keep the same format.
        assertEquals("1,234,568", text(R.id.moni2));
        tap("= list");
        assertEquals("1,234,568", rowText(0, R.id.textView3));
        tap("calc");
        // With these settings the dialog's lay1 section is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lay1).getVisibility());
        assertEquals("1,234,568", dialogText(R.id.value9));
    }

    @Test
    public void privacyPolicyAndBack() {
        tap("set lock");
        // The policy view replaces the settings screen, so switch1 is gone until back is tapped.
        assertNull(activity.findViewById(R.id.switch1));
        ArrayList<View> policy = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(policy, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, policy.size());
        tap("back");
        assertTrue(activity.findViewById(R.id.switch1) != null);
    }

    @Test
    public void restartBringsBackHistorySettingsAndOrientation() {
        tap("1 + 2 = × 5 = set lay11");
        // A second activity reads the preferences the first one wrote, so orientation, settings
        // and history all come back.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tap("set");
        // switch11 is the toggle that lay11 flipped before the rebuild.
        assertTrue(((Switch) activity.findViewById(R.id.switch11)).isChecked());
        tap("back list");
        assertEquals("1+2", rowText(1, R.id.textView2));
        row(0).findViewById(R.id.textLay).performClick();
        assertEquals("3×5", text(R.id.moni1));
        assertEquals("15", text(R.id.moni2));
    }

    @Test
    public void loadRepairsSavedListsOfUnequalSizes() {
        // Two saved results with only one input, plus a one-entry setting array, are loaded. The
        // mismatched history shows no rows.
        prefs().edit().putString("list", "[\"1\",\"2\"]").putString("listInput", "[\"－\"]")
                .putString("setting", "[true]").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("list");
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        tap("back set");
        // switch12 reads as checked once the short setting array is loaded.
        assertTrue(((Switch) activity.findViewById(R.id.switch12)).isChecked());
        prefs().edit().putString("list", "[\"1\",\"2\"]").putString("listInput", "[\"－\",\"－\"]")
                .putString("memory", "[]").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("list");
        // Row 1 is the older saved value, "1", because rows run newest first.
        assertEquals("－", rowText(1, R.id.textView2));
        assertEquals("1", rowText(1, R.id.textView3));
    }
}
