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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // taps each word: a key's tag, "=" for buttonzEnter, else the view whose id the word names
    private void tap(String words) {
        for (String word : words.split(" ")) {
            View root = activity.getWindow().getDecorView();
            View view = word.equals("=") ? activity.findViewById(R.id.buttonzEnter) : root.findViewWithTag(word);
            if (view == null) {
                view = activity.findViewById(activity.getResources().getIdentifier(word, "id", activity.getPackageName()));
            }
            view.performClick();
            ShadowLooper.idleMainLooper();
        }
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
        tap("1 + 2");
        assertEquals("1+2", text(R.id.moni1));
        assertEquals("3", text(R.id.moni2));
    }

    @Test
    public void keysBuildTheFormulaAndDelRemovesOrClears() {
        tap("( 1 + 2 ) × 3 - 4 ÷ 2 2");
        assertEquals("(1+2)×3-4÷22", text(R.id.moni1));
        tap("DEL");
        assertEquals("(1+2)×3-4÷2", text(R.id.moni1));
        assertEquals("7", text(R.id.moni2));
        tap("= +");
        activity.findViewById(R.id.buttonDel).performLongClick();
        assertEquals("", text(R.id.moni1));
        assertEquals("", text(R.id.moni2));
        tap("5 + 1 =");
        assertEquals("6", text(R.id.moni1));
    }

    @Test
    public void inputRules() {
        tap("+ × ÷ . ) = - 1 + × 2");
        assertEquals("-1×2", text(R.id.moni1));
        activity.findViewById(R.id.buttonDel).performLongClick();
        tap("1 . 2 . 3 ) + ( 1 . 5 ) ( 2 . 5 ) )");
        assertEquals("1.23+(1.5)(2.5)", text(R.id.moni1));
        assertEquals("4.98", text(R.id.moni2));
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
        tap("= 1");
        assertEquals("30", text(R.id.moni1));
        tap("DEL 1 ÷ 3 = + 1 =");
        assertEquals("1.3333333333333…", text(R.id.moni1));
        tap("DEL 7 =");
        tap("list");
        assertEquals("－", rowText(0, R.id.textView2));
        assertEquals("7", rowText(0, R.id.textView3));
        assertEquals("0.3333333333333…+1", rowText(1, R.id.textView2));
        assertEquals("1.3333333333333…", rowText(1, R.id.textView3));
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
        assertEquals(50, saved.split(",").length);
        assertFalse(saved.contains("7"));
    }

    @Test
    public void errorsShowBlankOrErrorAndRecordNothing() {
        String[] formulas = {"1 0 - ( 5 ÷ 0", "1 + ( 2 ÷ 0", "2 - ( - )", "7 ÷ 0", "DEL 1 2 + 3 = ÷ 0"};
        for (String formula : formulas) {
            tap(formula + " =");
            assertEquals(formula, "", text(R.id.moni2));
            activity.findViewById(R.id.buttonDel).performLongClick();
        }
        tap("1 2 + 3 = × 9 9 9 9 9 9 9 9 9 9 9 9 9 9 = =");
        assertEquals("15×99999999999999", text(R.id.moni1));
        assertEquals("ERROR", text(R.id.moni2));
        assertEquals("[\"15\",\"15\"]", prefs().getString("list", ""));
        activity.findViewById(R.id.buttonDel).performLongClick();
        tap("1 - ( 0 - 0 . 0 0 0 1");
        assertEquals("1.0001", text(R.id.moni2));
    }
}
