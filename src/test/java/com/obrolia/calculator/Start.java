package com.obrolia.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric hosts MainActivity as a phone starts it, taps each word of
 * -Dtaps (a key's tag, "=" for buttonzEnter, else a view's id name such as list or set),
 * prints moni1 and moni2 and saves what the screen shows to target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dtaps="1 2 + 3 ="
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, System.getProperty("taps", "").trim());
        TextView moni1 = activity.findViewById(R.id.moni1);
        TextView moni2 = activity.findViewById(R.id.moni2);
        // moni1 is absent when another screen has replaced the calculator.
        if (moni1 != null) {
            System.out.println(moni1.getText());
            System.out.println(moni2.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Captures the dialog if one is showing, otherwise the activity.
        View screen = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        // Drawing into the bitmap relies on the class's NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void tap(Activity activity, String words) {
        for (String word : words.split("\\s+")) {
            // An empty -Dtaps splits into one empty word, which is skipped.
            if (word.isEmpty()) continue;
            View view = word.equals("=") ? activity.findViewById(R.id.buttonzEnter)
                    : activity.getWindow().getDecorView().findViewWithTag(word);
            if (view == null) {
                // An unknown name gives id 0, leaving view null, so performClick throws.
                view = activity.findViewById(activity.getResources().getIdentifier(word, "id", activity.getPackageName()));
            }
            view.performClick();
            // Runs posted work so each tap sees the previous one's result.
            ShadowLooper.idleMainLooper();
        }
    }
}
