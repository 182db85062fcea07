/*
 * A calculator screen that builds an expression string from keypad taps, evaluates it with
 * BigDecimal arithmetic, keeps a history of up to 50 results and shows statistics over the history
 * entries the user checks. Each tap goes to setInput, which edits the shared input string under
 * syntax rules; on "=" the leading "m" is swapped for the memorized formula, removeBracket
 * flattens parentheses, inputConvert splits the text into tokens, and calcBuffer folds
 * multiplications, then divisions, then additions and subtractions. compFormula range-checks and
 * trims the result for display, while the flags hasError and repeating carry state between these
 * steps. Pages are swapped with setContentView, and a static dialog fragment reads the activity's
 * fields for its statistics and delete dialogs. History, settings and orientation are stored as
 * Gson JSON in SharedPreferences by onSaveData and restored by onLoadData.
 */
package com.obrolia.calculator;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Expression being typed; a leading "m" stands for the previous result, and after "=" the
     * field holds just "m". It is still null while topPage first runs from onCreate.
     */
    private String input;
    /**
     * True only while the keypad page is shown; onResume rebuilds the keypad page only in that
     * case.
     */
    private boolean onTopPage;
    /**
     * resultList, inputList and memoryList are parallel: index i holds one history entry's result,
     * its typed input (or "－" when nothing was computed) and the memory formula its leading "m"
     * referred to. Index 0 is the oldest, and the lists are capped at 50.
     */
    private List<String> resultList = new ArrayList<>();
    private List<String> inputList = new ArrayList<>();
    private List<String> memoryList = new ArrayList<>();
    /**
     * One flag per settings switch, in switchIds order: indices 0–8 show or hide the statistic
     * rows in the statistics dialog, 9 enables vibration and 11 enables thousands separators; slot
     * 10 is not read, since orientation lives in landscape.
     */
    private List<Boolean> settingList = new ArrayList<>();
    private boolean landscape;
    /**
     * History list adapter, also refreshed by the delete dialog after it rebuilds the lists.
     */
    private BaseAdapter adapter;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Rows of the settings page; the statistics dialog reuses the first nine ids for its own rows.
     */
    private int[] layoutIds = {
            R.id.lay1,
            R.id.lay2,
            R.id.lay3,
            R.id.lay4,
            R.id.lay5,
            R.id.lay6,
            R.id.lay7,
            R.id.lay8,
            R.id.lay9,
            R.id.lay10,
            R.id.lay11,
            R.id.lay12};
    /**
     * Value text views of the statistics dialog: 0 count, 1 maximum, 2 minimum, 3 mean, 4 median,
     * 5 range, 6 mean squared deviation, 7 its square root, 8 sum.
     */
    private int[] valueIds = {
            R.id.value1,
            R.id.value2,
            R.id.value3,
            R.id.value4,
            R.id.value5,
            R.id.value6,
            R.id.value7,
            R.id.value8,
            R.id.value9};
    /**
     * Twelve switches whose order matches settingList indices.
     */
    private int[] switchIds = {
            R.id.switch1,
            R.id.switch2,
            R.id.switch3,
            R.id.switch4,
            R.id.switch5,
            R.id.switch6,
            R.id.switch7,
            R.id.switch8,
            R.id.switch9,
            R.id.switch10,
            R.id.switch11,
            R.id.switch12};
    /**
     * The first ten are digits and get their index as tag; the remaining eight take the tag array
     * in topPage in order, so index 15 is DEL.
     */
    private int[] buttonIds = {
            R.id.button0,
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
            R.id.button8,
            R.id.button9,
            R.id.buttonPid,
            R.id.buttonTasu,
            R.id.buttonHiku,
            R.id.buttonKakeru,
            R.id.buttonWaru,
            R.id.buttonDel,
            R.id.button_left,
            R.id.button_right};
    /**
     * Tokens of the last expression calcBuffer split; setInput reads element 0 when "=" found
     * nothing to compute.
     */
    private List<String> tokenBuffer = new ArrayList<>();
    /**
     * One checked flag per history entry, indexed like resultList (oldest first); the history page
     * rebuilds it and both dialogs read it.
     */
    private List<Boolean> checkedList = new ArrayList<>();
    private AlertDialog dialog;
    private AlertDialog.Builder alert;
    private View alertView;
    /**
     * Set by setDialog before the fragment is shown: 1 selects the statistics dialog, 2 the delete
     * dialog.
     */
    private int dialogMode;
    /**
     * Set when evaluation fails, leaves range or hits an inexact division; while true, "=" does
     * nothing.
     */
    private boolean hasError = false;
    /**
     * Set when a division did not terminate; compFormula then rounds to 16 places and marks cut
     * text with "…".
     */
    private boolean repeating = false;
    /**
     * Raw formula of the previous result wrapped in parentheses, substituted wherever input starts
     * with "m".
     */
    private String memory = "";
    private final int RELEASE = 1;
    private final int TEST = 0;
    /**
     * Chooses which ad unit id string loadBanner uses.
     */
    private int buildMode = RELEASE;

    /**
     * Starts the ads SDK and hands banner creation to post, which runs loadBanner on the UI thread
     * once the freshly inflated container is attached.
     */
    private void initAd() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainer = findViewById(R.id.adView);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });
    }

    /**
     * topPage reinflates the layout and calls initAd each time, so any earlier banner is destroyed
     * first. Landscape uses a fixed banner; portrait uses an adaptive size for the screen width.
     */
    private void loadBanner() {
        if (adView != null)
            adView.destroy();
        adView = new AdView(this);
        if (buildMode == TEST) {
            adView.setAdUnitId(getString(R.string.testid));
        } else if (buildMode == RELEASE) {
            adView.setAdUnitId(getString(R.string.releaseid));
        }
        AdSize adSize;
        if (landscape)
            adSize = AdSize.BANNER;
        else
            adSize = getAdSize();
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        // The size has to be set before loadAd is called.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
     * density 2.625 gives 411 dp after the int cast.
     */
    private AdSize getAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Stored data is loaded first because topPage reads landscape and settingList. input is still
     * null during topPage, which monitorInput and topPage's null check tolerate, and only
     * afterwards does it become empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadData();
        topPage();
        input = "";
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Rebuilds the keypad page if it was showing, which also reloads the banner.
     */
    @Override
    protected void onResume() {
        if (onTopPage)
            topPage();
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    // mode 1 counts '(', mode 2 counts ')', mode 3 counts '-'
    private int stringCount(String str, int mode) {
        // Any mode other than 1–3 keeps the '_' placeholder, so only underscores are counted.
        int searchChar = '_';
        if (mode == 1) {
            searchChar = '(';
        }
        if (mode == 2) {
            searchChar = ')';
        }
        if (mode == 3) {
            searchChar = '-';
        }
        char chars[] = str.toCharArray();
        int counter = 0;
        for (char c : chars) {
            if (c == searchChar) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Applies one key to input under syntax rules, then refreshes both monitors. There are three
     * cases: an empty or lone-minus input, the bare "m" left after "=", and an ordinary
     * expression, where the decision depends mostly on the last character.
     */
    private void setInput(String val) {
        // At the start, operators, '.', ')' and '=' are ignored so an expression cannot open with
        // them. DEL only removes a lone minus, and digits, '(' and '-' are appended; for example,
        // "-" then "5" gives "-5".
        if (input.equals("") || input.equals("-")) {
            switch (val) {
                case "=":
                case "+":
                case "×":
                case "÷":
                case ".":
                case ")":
                    break;
                case "DEL":
                    if (input.equals("-")) {
                        input = input.substring(0, input.length() - 1);
                    }
                    break;
                default:
                    input += val;
                    break;
            }
        } else if (input.equals("m")) {
            // "m" stands for the previous result kept in memory
            switch (val) {
                // After "=", only an operator or '(' continues from the previous result; digits
                // and '.' are ignored, and DEL drops both input and memory.
                case "+":
                case "-":
                case "×":
                case "÷":
                case "(":
                    input += val;
                    break;
                case "DEL":
                    input = "";
                    memory = "";
                    break;
                default:
                    break;
            }
        } else {
            char lastChar = input.charAt(input.length() - 1);
            switch (val) {
                // The expression is evaluated, and the value is then fed through compFormula,
                // which evaluates it again as a single number for the range check and length
                // trimming.
                case "=":
                    if (!hasError) {
                        String result = compFormula(inputConvert(conversion(input), true), false);
                        String monitorInputData = monitorInput(input);
                        // An empty result means calcBuffer found a lone token equal to the typed
                        // text; for example, "12" is logged with result "12" and input marker "－",
                        // and input is cleared instead of becoming "m".
                        if (input.length() > 0 && result.equals("")) {
                            resultList.add(tokenBuffer.get(0));
                            inputList.add("－");
                            memoryList.add("");
                            input = "";
                        } else {
                            inputList.add(input);
                            // With memory set, input starts with "m", so the raw memory formula
                            // replaces that letter instead of the formatted display text.
                            if (!memory.equals("")) {
                                monitorInputData = memory + input.substring(1);
                            }
                            // Unclosed brackets are closed before memorizing; for example, memory
                            // "(2+3)" and input "m×(4" give "(2+3)×(4)", stored as "((2+3)×(4))".
                            int left = stringCount(monitorInputData, 1);
                            int right = stringCount(monitorInputData, 2);
                            if (left > 0) {
                                monitorInputData = matchBracket(monitorInputData, left, right);
                            }
                            // The old memory is logged with this entry because this entry's "m"
                            // referred to it, before memory is replaced.
                            memoryList.add(memory);
                            // Wrapping in parentheses makes the next "m" act as one operand, e.g.
                            // "m×2" evaluates (2+3)×2, not 2+3×2.
                            memory = "(" + monitorInputData + ")";
                            resultList.add(result);
                            input = "m";
                        }
                        // The next "=" on a lone token reads tokenBuffer, so it is reset to the
                        // new result.
                        tokenBuffer = new ArrayList<String>();
                        tokenBuffer.add(result);
                        // Keeps at most 50 entries, dropping the oldest from all three lists
                        // together so their indices stay aligned.
                        if (resultList.size() > 50) {
                            resultList.remove(0);
                            inputList.remove(0);
                            memoryList.remove(0);
                        }
                    }
                    break;
                // '+' is ignored directly after '('. A trailing operator is replaced, and a
                // trailing minus that follows × or ÷ is a sign, so both go: "3×-" then "+" gives
                // "3+". After "(-", the minus stays.
                case "+":
                    if (!((input.length() > 1) && (input.charAt(input.length() - 1) == '('))) {
                        if (lastChar == '÷' || lastChar == '×' || lastChar == '+') {
                            input = input.substring(0, input.length() - 1) + val;
                        } else if (lastChar == '-') {
                            char beforeChar = input.charAt(input.length() - 2);
                            if (beforeChar == '÷' || beforeChar == '×') {
                                input = input.substring(0, input.length() - 2) + val;
                            } else {
                                if (beforeChar != '(')
                                    input = input.substring(0, input.length() - 1) + val;
                            }
                        } else if (lastChar == '.') {
                            if (input.charAt(input.length() - 2) != '(')
                                input = input.substring(0, input.length() - 1) + val;
                        } else {
                            if (lastChar != '(')
                                input += val;
                        }
                    }
                    break;
                // After × or ÷ the minus is appended as a sign ("3×-"); after +, - or '.' it
                // replaces that character; otherwise it is appended, including after '(' to start
                // a negative group.
                case "-":
                    if (lastChar == '×' || lastChar == '÷') {
                        input += val;
                    } else if (lastChar == '+' || lastChar == '-' || lastChar == '.') {
                        input = input.substring(0, input.length() - 1) + val;
                    } else
                        input += val;
                    break;
                // × and ÷ follow the same replacement rules as '+'.
                case "×":
                case "÷":
                    if (!((input.length() > 1) && (input.charAt(input.length() - 1) == '('))) {
                        if (lastChar == '÷' || lastChar == '×' || lastChar == '+') {
                            input = input.substring(0, input.length() - 1) + val;
                        } else if (lastChar == '-') {
                            char beforeChar = input.charAt(input.length() - 2);
                            if (beforeChar == '÷' || beforeChar == '×') {
                                input = input.substring(0, input.length() - 2) + val;
                            } else {
                                if (beforeChar != '(')
                                    input = input.substring(0, input.length() - 1) + val;
                            }

                        } else if (lastChar == '.') {
                            if (input.charAt(input.length() - 2) != '(')
                                input = input.substring(0, input.length() - 1) + val;
                        } else {
                            if (lastChar != '(')
                                input += val;
                        }
                    }
                    break;
                // ')' is accepted only while '(' outnumber ')' and not right after '('. A trailing
                // operator or point is replaced, so "(2+" becomes "(2)".
                case ")":
                    int left, right;
                    left = stringCount(input, 1);

                    right = stringCount(input, 2);

                    if (left > right) {
                        if (lastChar != '(') {
                            if (lastChar == '+' || lastChar == '×' || lastChar == '÷' || lastChar == '-' || lastChar == '.') {
                                input = input.substring(0, input.length() - 1) + val;
                            } else {
                                input += val;
                            }
                        }
                    }
                    break;
                // '(' is appended even after a digit; removeBracket later reads "2(3)" as 2×3.
                case "(":
                    if (lastChar == '.') {
                        input = input.substring(0, input.length() - 1) + val;
                    } else {
                        input += val;
                    }
                    break;
                // If DEL empties the input, memory is dropped too so a new expression does not
                // start from the old result.
                case "DEL":
                    input = input.substring(0, input.length() - 1);
                    if (input.equals("")) {
                        memory = "";
                    }
                    break;
                // A point is refused after an operator or another point. The current number is
                // then scanned backwards for an existing point.
                case ".":
                    if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷' || lastChar == '.') break;
                    // The scan stops at an operator or bracket, where the point is appended, or at
                    // a point, where nothing is added. For "3+4" it meets '+' and gives "3+4.",
                    // and for "1.5" it meets '.' and leaves the text unchanged.
                    int right2 = input.length() - 1;
                    while (right2 > 0) {
                        char tmpChar = input.charAt(right2);
                        if (tmpChar == '+' || tmpChar == '-' || tmpChar == '×' || tmpChar == '÷' || tmpChar == '(' || tmpChar == ')') {
                            input += val;
                            break;
                        } else if (tmpChar != '.') {
                            right2--;
                        } else {
                            break;
                        }
                    }
                    // Reaching index 0 means the whole input is one number without a point; "12"
                    // scans index 1 down to 0 and becomes "12.".
                    if (right2 == 0) input += val;
                    break;
                default:
                    input += val;
            }
        }
        Log.e("input", "input=" + input);
        // For a bare "m" the preview line is blanked because the main line already shows the
        // result; any other input gets a live preview.
        if (input.equals("m")) {
            TextView monitor2 = findViewById(R.id.moni2);
            monitor2.setText("");
        } else {
            printMonitor(input);
        }
        // The main line shows at most the last 35 characters, led by an ellipsis.
        String dispString = monitorInput(input);
        if (dispString.length() > 35) {
            dispString = "…" + dispString.substring(dispString.length() - 35);
        }
        TextView monitor = findViewById(R.id.moni1);
        monitor.setText(dispString);
    }

    /**
     * Turns a formula into display text. It returns an empty string when there is nothing to
     * compute, "ERROR" when the value leaves the allowed range, and otherwise the value trimmed to
     * 16 characters, grouped with separators only when monitorDisplay and setting 11 are both on.
     */
    private String compFormula(String formula, boolean monitorDisplay) {
        String s, result;
        // hasError is cleared here, so every call re-decides whether an error is shown.
        hasError = false;
        s = "";
        if (!formula.equals("")) {
            result = inputConvert(conversion(formula), true);
            if (!result.equals("") && !result.equals("ERROR")) {
                Log.e("log", "s=" + result);
                // Accepted values lie between -99999999999999 and 999999999999999 inclusive;
                // anything outside becomes "ERROR" and sets hasError.
                BigDecimal test = new BigDecimal(result);
                BigDecimal maxValue = new BigDecimal("999999999999999");
                BigDecimal minValue = new BigDecimal("-99999999999999");
                Log.e("loop", "loop" + repeating);
                if (test.compareTo(maxValue) <= 0 && test.compareTo(minValue) >= 0) {
                    s = result;
                    // After an inexact division, the value is rounded to 16 places; if still
                    // longer than 16 characters, 15 are kept plus "…". For 1÷3 this gives
                    // "0.3333333333333…".
                    if (repeating) {
                        s = test.setScale(16, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
                        if (s.length() > 16) {
                            s = s.substring(0, 15) + "…";
                        }
                    }
                    // Any other value is cut, not rounded, to 16 characters.
                    if (s.length() > 16) {
                        s = s.substring(0, 16);
                    }
                } else {
                    hasError = true;
                    s = "ERROR";
                }
                // A negative zero is shown as 0.
                if (result.equals("-0")) {
                    s = "0";
                }
            } else {
                s = "";
            }
            if (!s.equals("") && !s.equals("ERROR") && settingList.get(11) && monitorDisplay) {

                // Grouping parses through double and allows up to 19 fraction digits; a trailing
                // "…" is removed before parsing and appended again after formatting.
                DecimalFormat df = new DecimalFormat("###,###.###################");
                if(s.charAt(s.length() - 1)=='…') {
                    s = df.format(Double.parseDouble(s.substring(0, s.length() - 1))) + "…";
                }else {
                    s = df.format(Double.parseDouble(s));
                }
            }
        }
        return s;
    }

    /**
     * Live preview of the current input; repeating is reset so an earlier inexact division does
     * not force the ellipsis form.
     */
    private void printMonitor(String formula) {
        repeating = false;
        TextView monitor2 = findViewById(R.id.moni2);
        monitor2.setText(compFormula(formula, true));
    }

    /**
     * Shows history newest first. List position p maps to list index size-1-p, and every entry
     * starts checked.
     */
    private void historyPage() {
        onTopPage = false;
        setContentView(R.layout.list);
        ListView listView = findViewById(R.id.listView);
        checkedList = new ArrayList<>();
        for (int i = 0; i < inputList.size(); i++) {
            checkedList.add(true);
        }
        adapter = new HistoryAdapter(getApplicationContext(), R.layout.list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getId() == R.id.imageView) {
                    vibOn();
                    // The position is turned into a list index the same way as in the adapter.
                    resultList.remove(resultList.size() - position - 1);
                    inputList.remove(inputList.size() - position - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        ImageView calcImage = findViewById(R.id.calc);
        calcImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                // Opens the statistics dialog over the checked entries.
                setDialog(1);
            }
        });
        calcImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
        ImageView resetImage = findViewById(R.id.reset);
        resetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                // The delete dialog opens only when there is history.
                if (resultList.size() > 0) {
                    setDialog(2);
                }
            }
        });
        resetImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
        ImageView checkImage = findViewById(R.id.check);
        checkImage.setOnClickListener(new View.OnClickListener() {
            // Starts true to match the initially all-checked list, so the first tap unchecks every
            // entry.
            boolean state = true;

            @Override
            public void onClick(View v) {
                vibOn();
                state = !state;
                checkedList = new ArrayList<>();
                for (int i = 0; i < inputList.size(); i++) {
                    checkedList.add(state);
                }
                adapter.notifyDataSetChanged();
            }
        });
        checkImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
        ImageView backImage = findViewById(R.id.back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                // Going back rebuilds the keypad page with the current input.
                topPage();
            }
        });
        backImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Locks orientation to the stored choice; a new setting takes effect the next time topPage
     * calls this.
     */
    private void setOrient() {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Rebuilds the keypad from scratch each time: orientation, layout, banner, both monitors from
     * the current input, and every listener.
     */
    private void topPage() {
        setOrient();
        setContentView(R.layout.activity_main3);
        initAd();
        final TextView monitor = findViewById(R.id.moni1);
        monitor.setText(monitorInput(input));
        // For "m" the preview is skipped because the main line already shows the memorized result.
        if (input != null) {
            if (!input.equals("m")) {
                printMonitor(input);
            }
        }
        Button button[] = new Button[buttonIds.length];
        // Tags for buttons 10–17, in buttonIds order.
        final String tag[] = {".", "+", "-", "×", "÷", "DEL", "(", ")"};
        for (int i = 0; i < button.length; i++) {
            button[i] = findViewById(buttonIds[i]);
            if (i < 10) {
                button[i].setTag(String.valueOf(i));
            } else {
                button[i].setTag(tag[i - 10]);
            }
            button[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tmpTag = (String) v.getTag();
                    setInput(tmpTag);
                    vibOn();
                }
            });
        }
        // A long DEL press clears input and memory. Returning false leaves the touch unconsumed,
        // so the normal DEL click can still run; on the now empty input that DEL changes nothing.
        button[15].setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                vibOn();
                input = "";
                memory = "";
                monitor.setText(input);
                TextView monitor2 = findViewById(R.id.moni2);
                monitor2.setText(input);
                return false;
            }
        });
        Button enterButton = findViewById(R.id.buttonzEnter);
        // Each "=" saves the history right away.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                setInput("=");
                String dispString = monitorInput(input);
                if (input.length() > 35) {
                    dispString = "…" + dispString.substring(dispString.length() - 35);
                }
                monitor.setText(dispString);
                onSaveData();
            }
        });
        onTopPage = true;
        ImageView settingImage = findViewById(R.id.set);
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                settingPage();
            }
        });
        settingImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
        ImageView listImage = findViewById(R.id.list);
        listImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                historyPage();
            }
        });
        listImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Display text for a history row: a leading "m" is replaced by the formatted value of that
     * row's memory formula, so "m×2" with memory "((2+3))" shows "5×2".
     */
    private String historyInput(String s, String mem) {
        String s2 = s;
        if (s.length() > 0 && s.charAt(0) == 'm') {
            String formula = compFormula(inputConvert(mem, true), true);
            s2 = formula + s.substring(1);
        }
        return s2;
    }

    /**
     * Like historyInput but uses the current memory. hasError is saved and restored because
     * compFormula clears it, and a display refresh must not unblock "=".
     */
    private String monitorInput(String s) {
        String s2 = s;
        boolean error = hasError;
        if (s2 != null) {
            if (s2.equals("m")) {
                s2 = compFormula(inputConvert(memory, true), true);
            } else if (s.length() > 0 && s.charAt(0) == 'm') {
                String formula = compFormula(inputConvert(memory, true), true);
                s2 = formula + s.substring(1);
            }
        }
        hasError = error;
        return s2;
    }

    // replaces the leading "m" with the memorized formula
    private String conversion(String formula) {
        // This is a text substitution, not an evaluation; memory "(2+3)" and input "m×4" give
        // "(2+3)×4".
        String f = formula;
        if (f != null) {
            if (f.equals("m")) {
                f = memory;
            } else if (f.length() > 0 && f.charAt(0) == 'm') {
                f = memory + f.substring(1);
            }
        }
        return f;
    }

    /**
     * For each surplus '(' it appends ')', unless the formula ends in '(', which is removed
     * instead. For example, "2×(3+(4" becomes "2×(3+(4))", and "2×(" becomes "2×".
     */
    private String matchBracket(String formula, int count1, int count2) {
        if (count1 > count2) {
            for (int i = 0; i < (count1 - count2); i++) {
                char lastChar = formula.charAt(formula.length() - 1);
                if (lastChar == '(') {
                    formula = formula.substring(0, formula.length() - 1);
                } else {
                    formula += ")";
                }
            }
        }
        return formula;
    }

    /**
     * Evaluates bracket groups innermost first and splices each value back, giving a formula
     * without brackets. It returns "ERROR" if a group is empty or fails.
     */
    private String removeBracket(String formula) {
        // A trailing operator or point is dropped first so the last group is not left dangling.
        char c = formula.charAt(formula.length() - 1);
        if (c == '+' || c == '×' || c == '÷' || c == '-' || c == '.') {
            formula = formula.substring(0, formula.length() - 1);
        }
        int left = stringCount(formula, 1);
        int right = stringCount(formula, 2);

        // Brackets are balanced first, so every '(' has a partner for the loop below.
        if (left > 0) {
            formula = matchBracket(formula, left, right);
            int countRight = 0, leftIndex = 0, rightIndex = 0;
            // Each outer pass resolves one group; the loop ends when no '(' is left.
            while (stringCount(formula, 1) > 0) {
                // Scanning left to right, leftIndex holds the last '(' seen before the first ')',
                // so the pair found is always innermost.
                for (int j = 0; j < formula.length(); j++) {
                    char c2 = formula.charAt(j);
                    if (c2 == '(') {
                        leftIndex = j;
                    } else if (c2 == ')') {
                        countRight++;
                        rightIndex = j;
                    }
                    if (countRight > 0) {
                        Log.e("log", "formula=" + formula);
                        // The group's inside is evaluated without further bracket handling, since
                        // it contains none.
                        String sub = formula.substring(leftIndex, rightIndex + 1);
                        Log.e("log", "sub=" + sub);
                        sub = sub.substring(1, sub.length() - 1);
                        Log.e("log2", "sub=" + sub);
                        sub = inputConvert(sub, false);
                        if (sub.equals("") || sub.equals("ERROR")) return "ERROR";
                        String multiStringRight = "";
                        // A group at the start gets "×" after it when a number follows, so
                        // "(2+3)4" becomes "5×4".
                        if (leftIndex == 0) {
                            if (rightIndex != formula.length() - 1) {
                                char check = formula.charAt(rightIndex + 1);
                                if (check != '+' && check != '-' && check != '×' && check != '÷') {
                                    multiStringRight = "×";
                                }
                            }
                            formula = sub + multiStringRight + formula.substring(rightIndex + 1);
                        } else {
                            // A digit or ')' before the group means implied multiplication, so
                            // "2(3)" becomes "2×3"; after × or ÷, a negative value is left as a
                            // sign, so "2×(0-3)" becomes "2×-3".
                            char check = formula.charAt(leftIndex - 1);
                            if (check != '(') {
                                if (check != '+') {
                                    // Minus before a negative group: the sign is flipped and
                                    // leftIndex moves left so the '-' is replaced, making
                                    // "5-(2-7)" into "5+5".
                                    if (check == '-') {
                                        if (Double.parseDouble(sub) < 0) {
                                            sub = "+" + new BigDecimal(sub).negate().toPlainString();
                                            leftIndex--;
                                        }
                                    } else {
                                        if (check != '×' && check != '÷') {
                                            sub = "×" + sub;
                                        }
                                    }
                                } else {
                                    // Plus before a negative group: leftIndex moves left so the
                                    // '+' is dropped, and "5+(0-3)" becomes "5-3".
                                    if (Double.parseDouble(sub) < 0) leftIndex--;
                                }
                            }
                            // A digit or '(' right after the group gets a "×" inserted.
                            if (rightIndex != formula.length() - 1) {
                                char check2 = formula.charAt(rightIndex + 1);
                                if (check2 != ')' && check2 != '+' && check2 != '-' && check2 != '×' && check2 != '÷') {
                                    multiStringRight = "×";
                                }
                            }
                            formula = formula.substring(0, leftIndex) + sub + multiStringRight + formula.substring(rightIndex + 1);
                        }
                        Log.e("log3", "formula=" + formula);
                        leftIndex = 0;
                        rightIndex = 0;
                        countRight = 0;
                        break;
                    }

                }
            }
        }
        Log.e("log", "リターン" + formula);
        return formula;
    }

    /**
     * Splits a formula into alternating number and operator tokens and returns calcBuffer's
     * result. When compare is true, brackets are first resolved through removeBracket, which calls
     * back here with compare false for each group.
     */
    private String inputConvert(String formula, boolean compare) {
        //ブラケットを展開する

        int left = stringCount(formula, 1);
        // A formula made only of brackets and minus signs, such as "(-)", has no number, so it
        // sets hasError and yields an empty result.
        int right = stringCount(formula, 2);
        int subtract = stringCount(formula, 3);

        if (formula.length() == (left + right + subtract)) {
            hasError = true;
            return "";
        }

        if (compare) formula = removeBracket(formula);
        Log.e("test1", formula);
        String s = "";
        List<String> list = new ArrayList<>();
        int leftInt = 0;
        // A '-' at index 0 or right after × or ÷ is a sign and stays part of the next number, so
        // "3×-2+1" gives [3, ×, -2, +, 1].
        for (int i = 0; i < formula.length(); i++) {

            char c = formula.charAt(i);
            switch (c) {
                case '+':
                    s = formula.substring(leftInt, i);
                    list.add(s);
                    s = "+";
                    leftInt = i + 1;
                    list.add(s);
                    break;
                case '-':
                    if (i != 0) {
                        char checkPre = formula.charAt(i - 1);
                        if (checkPre != '×' && checkPre != '÷') {
                            s = formula.substring(leftInt, i);
                            list.add(s);
                            s = "-";
                            leftInt = i + 1;
                            list.add(s);
                        }
                    }
                    break;
                case '×':
                    s = formula.substring(leftInt, i);
                    list.add(s);
                    s = "×";
                    leftInt = i + 1;
                    list.add(s);
                    break;
                case '÷':
                    s = formula.substring(leftInt, i);
                    list.add(s);
                    s = "÷";
                    leftInt = i + 1;
                    list.add(s);
                    break;
            }
        }
        // A trailing operator token is dropped, so "3+" gives [3] and "3×-" gives [3]; otherwise
        // the final number is added. A formula with no operator becomes a single token.
        if (list.size() > 1) {
            char lastCheck = formula.charAt(formula.length() - 1);
            if (lastCheck == '-') {
                if (formula.length() > 1) {
                    list.remove(list.size() - 1);
                }
            } else if (lastCheck != '+' && lastCheck != '×' && lastCheck != '÷') {
                list.add(formula.substring(leftInt));
            } else {
                list.remove(list.size() - 1);
            }
        } else {
            list.add(formula);
        }
        return calcBuffer(list);
    }

    /**
     * Evaluates tokens of the form number, operator, number, ... in three passes: all
     * multiplications, then all divisions, then additions and subtractions from left to right. Any
     * parse or arithmetic failure yields "ERROR" and sets hasError.
     */
    private String calcBuffer(List<String> tmpList) {

        String result;
        // Works on a copy so tmpList can be stored unchanged in tokenBuffer.
        List<String> buf = new ArrayList<>(tmpList);

        try {
            if (buf.size() > 2) {
                Log.e("sub", "buffer=" + buf);
                int bufSize = buf.size();
                for (int i = 0; i < bufSize; i++) {
                    Log.e("buf", "buf=" + buf.get(i));
                }
                int i = 1;
                BigDecimal num1;
                BigDecimal num2;
                String n1;
                String n2;
                String operator;
                // After each fold i stays the same, because the next operator has moved into
                // position i; only non-× operators advance i by two.
                do {
                    n1 = buf.get(i - 1);
                    n2 = buf.get(i + 1);
                    num1 = new BigDecimal(n1);
                    num2 = new BigDecimal(n2);
                    operator = buf.get(i);
                    if (operator.equals("×")) {
                        // With × at index 1 the left operand is index 0, so the pair folds
                        // directly.
                        if (i == 1) {
                            String res = String.valueOf(num1.multiply(num2));
                            buf.set(i - 1, res);
                            buf.remove(i + 1);
                            buf.remove(i);
                        } else {
                            // Otherwise it walks back across a chain of divisions to the dividend,
                            // so a÷b×c becomes (a×c)÷b. For example, [2, +, 8, ÷, 4, ×, 3] finds
                            // '+' two steps back and multiplies 8 by 3, giving [2, +, 24, ÷, 4].
                            for (int i2 = i; i2 > 1; i2 = i2 - 2) {
                                String prevStr = buf.get(i2 - 2);
                                // Reaching a ÷ at index 1 means the chain starts at index 0, so
                                // that operand takes the product.
                                if (prevStr.equals("÷")) {
                                    if (i2 == 3) {
                                        String n3 = buf.get(i2 - 3);
                                        BigDecimal num3 = new BigDecimal(n3);
                                        String res = String.valueOf(num3.multiply(num2));
                                        buf.set(i2 - 3, res);
                                        buf.remove(i + 1);
                                        buf.remove(i);
                                        break;
                                    }
                                } else {
                                    // The operand just after a non-÷ operator is the start of the
                                    // product chain; the × and its right operand are then removed.
                                    String n3 = buf.get(i2 - 1);
                                    BigDecimal num3 = new BigDecimal(n3);
                                    String res = String.valueOf(num3.multiply(num2));
                                    buf.set(i2 - 1, res);
                                    buf.remove(i + 1);
                                    buf.remove(i);
                                    break;
                                }
                            }
                        }
                    } else {
                        i += 2;
                    }
                    bufSize = buf.size();
                } while (i < bufSize);
                // Division pass: only ÷ remains among the multiplicative operators, and each
                // quotient replaces its left operand in place.
                i = 1;
                while (bufSize > i) {
                    n1 = buf.get(i - 1);
                    n2 = buf.get(i + 1);
                    num1 = new BigDecimal(n1);
                    num2 = new BigDecimal(n2);
                    operator = buf.get(i);
                    if (operator.equals("÷")) {
                        BigDecimal quotient;
                        // An exact quotient is tried first and clears hasError.
                        try {
                            quotient = num1.divide(num2);
                            hasError = false;
                        } catch (ArithmeticException e) {
                            // A non-terminating quotient is retried at 25 places, rounded up, and
                            // flags both hasError and repeating; division by zero makes the retry
                            // throw as well, and the outer catch turns that into "ERROR".
                            BigDecimal num3 = new BigDecimal(buf.get(i - 1));
                            hasError = true;
                            repeating = true;
                            quotient = num3.divide(num2, 25, BigDecimal.ROUND_UP);

                        }
                        quotient = quotient.stripTrailingZeros();
                        String result2 = String.valueOf(quotient);
                        buf.set(i - 1, result2);
                        buf.remove(i + 1);
                        buf.remove(i);
                    } else {
                        i += 2;
                    }
                    bufSize = buf.size();
                    if (i >= bufSize) break;
                }
                // The unmodified tokens are kept for setInput's "=" handling.
                tokenBuffer = new ArrayList<>(tmpList);
                i = 1;
                // With only + and - left, the first three tokens fold each time, so evaluation
                // runs left to right: [5, -, 2, +, 1] gives 3, then 4.
                while (bufSize > i) {
                    n1 = buf.get(0);
                    n2 = buf.get(2);
                    num1 = new BigDecimal(n1);
                    num2 = new BigDecimal(n2);
                    operator = buf.get(1);
                    if (operator.equals("+")) {
                        String res = String.valueOf(num1.add(num2));
                        buf.set(0, res);
                        buf.remove(2);
                        buf.remove(1);
                    } else if (buf.get(1).equals("-")) {
                        String res = String.valueOf(num1.subtract(num2));
                        buf.set(0, res);
                        buf.remove(2);
                        buf.remove(1);
                    }
                    bufSize = buf.size();
                    if (i >= bufSize) break;
                }
                // Zero is written as plain "0" whatever its scale.
                BigDecimal num3 = new BigDecimal(buf.get(0));
                String result2;
                if (num3.compareTo(new BigDecimal("0")) == 0) {
                    result2 = "0";
                } else {
                    if (!memory.equals(""))
                        Log.e("memory", "num1=" + num3);
                    // hasError here reflects the last division; an inexact one is rounded by
                    // scaleString, which also clears the flag so "=" stays usable.
                    if (hasError) {
                        result2 = scaleString(num3);
                    } else {
                        num3 = num3.stripTrailingZeros();
                        result2 = num3.toPlainString();
                    }

                }
                result = result2;
            } else {
                // With fewer than three tokens there is nothing to compute. A token identical to
                // the typed input returns an empty string, which setInput's "=" treats as a no-op;
                // otherwise the token itself is the value, e.g. "(5)" from memory gives "5".
                tokenBuffer = new ArrayList<>(tmpList);
                if (input.equals(tmpList.get(0))) {
                    result = "";
                } else {
                    result = tmpList.get(0);
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure, including a token BigDecimal cannot parse, ends as "ERROR".
            hasError = true;
            return "ERROR";
        }
    }

    /**
     * Rounds a value from an inexact division to 20 places, half up, so 2÷3 shows
     * 0.66666666666666666667 instead of 25 digits.
     */
    private String scaleString(BigDecimal result) {

        Log.e("scale", "b=" + result);
        hasError = false;
        result = result.setScale(20, BigDecimal.ROUND_HALF_UP);
        return result.stripTrailingZeros().toPlainString();
    }

    /**
     * Each row toggles its switch when tapped. Switch 10 drives landscape, while every other
     * switch writes its own settingList slot, and each change is saved at once.
     */
    private void settingPage() {
        onTopPage = false;
        setContentView(R.layout.setting);
        LinearLayout[] layouts = new LinearLayout[layoutIds.length];
        final Switch[] sw = new Switch[switchIds.length];
        for (int i = 0; i < layoutIds.length; i++) {
            layouts[i] = findViewById(layoutIds[i]);
            sw[i] = findViewById(switchIds[i]);
            sw[i].setTag(i);
            layouts[i].setTag(i);
            layouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int it = (int) v.getTag();
                    sw[it].setChecked(!sw[it].isChecked());
                }
            });
            if (i == 10) {
                // The checked state is set before the listener is attached, so showing the page
                // does not trigger a save.
                sw[i].setChecked(landscape);
                sw[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        vibOn();
                        int it = (int) buttonView.getTag();
                        landscape = sw[it].isChecked();
                        onSaveData();
                    }
                });
            } else {
                sw[i].setChecked(settingList.get(i));
                sw[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        vibOn();
                        int it = (int) buttonView.getTag();
                        settingList.set(it, sw[it].isChecked());
                        onSaveData();
                    }
                });
            }
        }

        ImageView imageView = findViewById(R.id.lock);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                policyPage();
            }
        });
        imageView.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
        ImageView backImage = findViewById(R.id.back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                topPage();
            }
        });
        backImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);

    }

    /**
     * Static page whose back icon returns to the settings page.
     */
    private void policyPage() {
        setContentView(R.layout.policy);
        ImageView backImage = findViewById(R.id.back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibOn();
                settingPage();
            }
        });
        backImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stores orientation, the three history lists and the settings as JSON strings under fixed
     * keys; apply writes in the background.
     */
    private void onSaveData() {
        Gson gson = new Gson();
        SharedPreferences prefs = getSharedPreferences("set", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ori", landscape);
        String json = gson.toJson(resultList);
        editor.putString("list", json);
        json = gson.toJson(inputList);
        editor.putString("listInput", json);
        json = gson.toJson(memoryList);
        editor.putString("memory", json);
        json = gson.toJson(settingList);
        editor.putString("setting", json);
        editor.apply();
    }

    /**
     * Restores what onSaveData wrote. Missing keys keep the empty lists or default settings, and
     * mismatched sizes are repaired before any page reads them.
     */
    private void onLoadData() {
        Gson gson = new Gson();
        SharedPreferences prefs = getSharedPreferences("set", MODE_PRIVATE);
        landscape = prefs.getBoolean("ori", false);
        String old = prefs.getString("list", null);
        if (old != null) {
            resultList = gson.fromJson(old, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        old = prefs.getString("listInput", null);
        if (old != null) {
            inputList = gson.fromJson(old, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        old = prefs.getString("memory", null);
        if (old != null) {
            memoryList = gson.fromJson(old, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        old = prefs.getString("setting", null);
        if (old != null) {
            settingList = gson.fromJson(old, new TypeToken<ArrayList<Boolean>>() {
            }.getType());
        } else {
            // With no stored settings, the nine statistic rows start on and the other switches
            // off.
            for (int i = 0; i < switchIds.length; i++) {
                if (i < 9) {
                    settingList.add(true);
                } else {
                    settingList.add(false);
                }
            }
        }
        // A stored list whose length differs from the switch count is replaced by defaults, with
        // the nine rows and separators (index 11) on.
        if (settingList.size() != switchIds.length) {
            settingList.clear();
            for (int i = 0; i < switchIds.length; i++) {
                if (i < 9 || i == 11) {
                    settingList.add(true);
                } else settingList.add(false);
            }
        }
        // Results and inputs of different lengths cannot be paired, so all history is cleared; a
        // shorter memory list is padded with "" at the end.
        if (resultList.size() != inputList.size()) {
            resultList.clear();
            inputList.clear();
            memoryList.clear();
        } else {
            if (resultList.size() != memoryList.size()) {
                if (resultList.size() > memoryList.size()) {
                    int size = memoryList.size();
                    for (int i = 0; i < resultList.size() - size; i++) {
                        memoryList.add("");
                    }
                }
            }
        }
        // Trims to the 50 newest entries, removing from all three lists together.
        if (resultList.size() > 50) {
            int size = resultList.size();
            for (int i = 0; i < size - 50; i++) {
                resultList.remove(0);
                memoryList.remove(0);
                inputList.remove(0);
            }
        }
    }

    /**
     * Feeds the history list newest first; row i reads index size-1-i of every parallel list and
     * of checkedList.
     */
    class HistoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int layoutID;

        HistoryAdapter(Context context, int layoutID) {
            this.layoutID = layoutID;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are not looked up; the position itself serves as item and id.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(layoutID, null);
                holder = new ViewHolder();

                holder.text2 = convertView.findViewById(R.id.textView2);
                holder.text3 = convertView.findViewById(R.id.textView3);
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                holder.linearLayout = convertView.findViewById(R.id.textLay);
                holder.linearLayoutRoot = convertView.findViewById(R.id.root);

                // Recycled rows are reset from checkedList too, so a reused view never shows
                // another row's state.
                holder.checkBox.setChecked(checkedList.get(checkedList.size() - i - 1));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.checkBox.setChecked(checkedList.get(checkedList.size() - i - 1));
            // The background follows the checkbox: the list colour when checked, black otherwise.
            if (holder.checkBox.isChecked()) {
                holder.linearLayoutRoot.setBackgroundColor(getResources().getColor(R.color.colorList));
            } else {
                holder.linearLayoutRoot.setBackgroundColor(Color.BLACK);
            }
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap writes the new state back and redraws so the background colour
                    // updates.
                    checkedList.set(checkedList.size() - i - 1, holder.checkBox.isChecked());
                    notifyDataSetChanged();
                }
            });
            // Input text with "m" expanded to the memorized value, cut to its last 35 characters.
            String histInput = historyInput(inputList.get(inputList.size() - i - 1), memoryList.get(memoryList.size() - i - 1));
            if (histInput.length() > 35) {
                histInput = "…" + histInput.substring(histInput.length() - 35);
            }
            holder.text2.setText(histInput);
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text loads that entry's input and memory back into the keypad,
                    // except for "－" rows, which have no expression.
                    String s = inputList.get(inputList.size() - i - 1);
                    if (!s.equals("－")) {
                        input = s;
                        memory = memoryList.get(memoryList.size() - i - 1);
                        topPage();
                    }
                    vibOn();
                }
            });
            String dispResult = resultList.get(resultList.size() - i - 1);
            // Grouping is skipped for one-character results, which need no separator.
            if (settingList.get(11) && dispResult.length() > 1) {
                DecimalFormat df = new DecimalFormat("###,###.###################");
                if(dispResult.charAt(dispResult.length() - 1)=='…') {
                    dispResult = df.format(Double.parseDouble(dispResult.substring(0, dispResult.length() - 1))) + "…";
                }else {
                    dispResult = df.format(Double.parseDouble(dispResult));
                }
            }

            holder.text3.setText(dispResult);
            return convertView;
        }

        class ViewHolder {
            TextView text2;
            TextView text3;
            CheckBox checkBox;
            LinearLayout linearLayout;
            LinearLayout linearLayoutRoot;
        }
    }

    /**
     * A 25 ms vibration on each key or icon tap, only when setting 9 is on.
     */
    private void vibOn() {
        if (settingList.get(9)) {
            Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vib.vibrate(25);
        }
    }

    /**
     * The mode is stored on the activity because the fragment reads it in onCreateDialog; tagging
     * by mode keeps a second copy of the same dialog from opening.
     */
    private void setDialog(int mode) {
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment dialog = new AlertDialogFragment();
        dialogMode = mode;
        if (manager.findFragmentByTag(String.valueOf(dialogMode)) == null) {
            dialog.show(manager, String.valueOf(dialogMode));
        }
    }

    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Builds the content through the activity's shared builder, keeps the created dialog on
         * the activity and, for statistics, sets its height to 92% of the screen in landscape or
         * 75% in portrait.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainActivity main = ((MainActivity) getActivity());
            main.alert = new AlertDialog.Builder(getActivity());
            if (main.dialogMode == 1) {
                dialogCalc();
            } else if (main.dialogMode == 2) {
                dialogDel();
            }
            main.dialog = main.alert.create();
            main.dialog.show();
            if (main.dialogMode == 1) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                WindowManager.LayoutParams params = main.dialog.getWindow().getAttributes();
                if (main.landscape)
                    params.height = (int) (metrics.heightPixels * 0.92);
                else params.height = (int) (metrics.heightPixels * 0.75);
                main.dialog.getWindow().setAttributes(params);
            }
            return main.dialog;
        }

        /**
         * Computes statistics over checked history results and fills the nine value rows; rows
         * whose setting is off are hidden. For results 2, 4 and 9: count 3, max 9, min 2, sum 15,
         * mean 5, median 4, range 7, mean squared deviation 26/3 (cut to "8.6666666666666666") and
         * square root about 2.944.
         */
        private void dialogCalc() {
            final MainActivity main = ((MainActivity) getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            main.alertView = inflater.inflate(R.layout.calc, null);

            ImageView backImage = main.alertView.findViewById(R.id.back);
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.vibOn();
                    getDialog().dismiss();
                }
            });
            backImage.setColorFilter(getResources().getColor(R.color.colorButton), PorterDuff.Mode.SRC_IN);


            main.onTopPage = false;
            LinearLayout[] layouts = new LinearLayout[main.layoutIds.length - 3];
            TextView[] textViews = new TextView[main.valueIds.length];
            for (int i = 0; i < layouts.length; i++) {
                layouts[i] = main.alertView.findViewById(main.layoutIds[i]);
                if (!main.settingList.get(i)) {
                    layouts[i].setVisibility(View.GONE);
                }
                textViews[i] = main.alertView.findViewById(main.valueIds[i]);
            }
            List<String> sortedList = new ArrayList<>();
            List<BigDecimal> bigSortedList = new ArrayList<>();
            for (int i = 0; i < main.resultList.size(); i++) {
                // checkedList and resultList share the oldest-first order, so the same index picks
                // the same entry.
                if (main.checkedList.get(i)) {
                    String s = main.resultList.get(i);
                    // A trailing "…" from a shortened repeating result is removed so BigDecimal
                    // can parse it.
                    if(s.charAt(s.length()-1)=='…') {
                        s = s.substring(0, s.length() - 1);
                    }
                    bigSortedList.add(new BigDecimal(s));
                }
            }
            // Ascending order puts the minimum first and the maximum last, and the median in the
            // middle.
            Collections.sort(bigSortedList);
            for (int i = 0; i < bigSortedList.size(); i++) {
                sortedList.add(String.valueOf(bigSortedList.get(i)));
            }
            if (bigSortedList.size() > 0) {
                textViews[0].setText(formatNumber(String.valueOf(sortedList.size())));
                textViews[1].setText(formatNumber(sortedList.get(sortedList.size() - 1)));
                textViews[2].setText(formatNumber(sortedList.get(0)));
                String average = "0";
                BigDecimal total = new BigDecimal("0");
                for (int i = 0; i < sortedList.size(); i++) {
                    total = total.add(new BigDecimal(sortedList.get(i)));
                }
                // The sum is shown at 15 places, rounded half down, with trailing zeros stripped.
                BigDecimal sumAverage = total.setScale(15, RoundingMode.HALF_DOWN);
                if (sumAverage.compareTo(new BigDecimal("0")) == 0) {
                    average = "0";
                } else {
                    average = sumAverage.stripTrailingZeros().toPlainString();
                }
                textViews[8].setText(formatNumber(average));
                // The mean is kept at 30 places rounded down for the deviations below, and only
                // its display text is cut to 18 characters.
                BigDecimal b = total.divide(BigDecimal.valueOf(sortedList.size()), 30, BigDecimal.ROUND_DOWN);
                average = b.stripTrailingZeros().toPlainString();
                if (b.compareTo(new BigDecimal("0")) == 0) {
                    average = "0";
                }
                if (average.length() > 18) {
                    average = average.substring(0, 18);
                }
                textViews[3].setText(formatNumber(average));
                BigDecimal sum = new BigDecimal(0);
                for (int i = 0; i < sortedList.size(); i++) {
                    String b2 = sortedList.get(i);
                    if(b2.charAt(b2.length()-1)=='…') {
                        b2 = b2.substring(0, b2.length() - 1);
                    }
                    BigDecimal bNum = new BigDecimal(b2);
                    BigDecimal numKeisan = bNum.subtract(b);
                    sum = sum.add(numKeisan.multiply(numKeisan));
                }
                // Squared deviations are divided by the count n, not n-1.
                BigDecimal bigBunsan = sum.divide(BigDecimal.valueOf(sortedList.size()), 30, RoundingMode.DOWN);
                String bunsan = bigBunsan.stripTrailingZeros().toPlainString();
                if (bigBunsan.compareTo(new BigDecimal("0")) == 0) {
                    bunsan = "0";
                }
                if (bunsan.length() > 18) {
                    bunsan = bunsan.substring(0, 18);
                }
                textViews[6].setText(formatNumber(bunsan));
                // The square root goes through double, so only about 16 significant digits
                // survive.
                String hyojun = new BigDecimal(Math.sqrt(bigBunsan.doubleValue()), MathContext.DECIMAL64).stripTrailingZeros().toPlainString();

                if (hyojun.length() > 16) {
                    hyojun = hyojun.substring(0, 16);
                }
                textViews[7].setText(formatNumber(hyojun));
                // For an even count the two middle values are averaged, so 2, 4, 9, 11 give
                // (4+9)/2 = 6.5.
                if (sortedList.size() % 2 == 1) {
                    textViews[4].setText(formatNumber(sortedList.get(sortedList.size() / 2)));
                } else {
                    String chusuu = new BigDecimal(sortedList.get(sortedList.size() / 2)).add(new BigDecimal(sortedList.get((sortedList.size() / 2) - 1))).divide(new BigDecimal(2), 30, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                    if (chusuu.length() > 18) {
                        chusuu = chusuu.substring(0, 18);
                    }
                    textViews[4].setText(formatNumber(chusuu));
                }
                // Range is the maximum minus the minimum, with a zero difference shown as "0".
                String range = new BigDecimal(sortedList.get(sortedList.size() - 1)).subtract(new BigDecimal(sortedList.get(0))).stripTrailingZeros().toPlainString();
                if (new BigDecimal(sortedList.get(sortedList.size() - 1)).subtract(new BigDecimal(sortedList.get(0))).compareTo(new BigDecimal("0")) == 0) {
                    range = "0";
                }
                if (range.length() > 18) {
                    range = range.substring(0, 18);
                }
                textViews[5].setText(formatNumber(range));
            }
            main.alert.setView(main.alertView);
        }

        /**
         * The yes button keeps only unchecked entries across all four lists, so checked entries
         * are deleted; it then refreshes the list and saves.
         */
        private void dialogDel() {
            final MainActivity main = ((MainActivity) getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            main.alertView = inflater.inflate(R.layout.dialog_del, null);
            Button yesButton = main.alertView.findViewById(R.id.yes);
            Button noButton = main.alertView.findViewById(R.id.no);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.vibOn();
                    List<String> keptResults = new ArrayList<>();
                    List<String> keptInputs = new ArrayList<>();
                    List<Boolean> keptChecks = new ArrayList<>();
                    List<String> keptMemory = new ArrayList<>();
                    for (int i = 0; i < main.checkedList.size(); i++) {
                        if (!main.checkedList.get(i)) {
                            keptResults.add(main.resultList.get(i));
                            keptInputs.add(main.inputList.get(i));
                            keptChecks.add(false);
                            keptMemory.add(main.memoryList.get(i));
                        }
                    }
                    main.resultList = new ArrayList<>(keptResults);
                    main.inputList = new ArrayList<>(keptInputs);
                    main.checkedList = new ArrayList<>(keptChecks);
                    main.memoryList = new ArrayList<>(keptMemory);
                    main.adapter.notifyDataSetChanged();
                    main.onSaveData();
                    getDialog().dismiss();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.vibOn();
                    // No only closes the dialog and leaves the history as it is.
                    getDialog().dismiss();
                }
            });
            main.alert.setView(main.alertView);
        }

        /**
         * Applies thousands separators when setting 11 is on, parsing through double; "1234567.5"
         * becomes "1,234,567.5".
         */
        private String formatNumber(String str) {
            String out = str;
            if (((MainActivity) getActivity()).settingList.get(11)) {
                DecimalFormat df = new DecimalFormat("###,###.###################");
                out = df.format(Double.parseDouble(str));
            }
            return out;
        }
    }
}
