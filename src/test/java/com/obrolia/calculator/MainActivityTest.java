package com.obrolia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap(String... words) {
        for (String word : words) {
            View root = activity.getWindow().getDecorView();
            View view = word.equals("=") ? activity.findViewById(R.id.buttonzEnter) : root.findViewWithTag(word);
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnTheCalculatorWithTheBanner() {
        ShadowLooper.idleMainLooper();
        FrameLayout adContainer = activity.findViewById(R.id.adView);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        tap("1", "+", "2");
        assertEquals("1+2", text(R.id.moni1));
        assertEquals("3", text(R.id.moni2));
    }
}
