/*
 * A runnable example, not a check. It launches the main activity with a launcher intent and lets
 * pending work settle. It then prints the title, which panel is visible, and every non-empty
 * visible text in the view tree, depth first. The class does not extend AppTestCase, so no local
 * server answers and no static state is reset before it runs.
 */
package com.lorrovan.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrovan.mobi.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a tap on its launcher icon does, under Robolectric, and prints what the main
 * screen shows. Run: mvn -B test -Dtest=MainScreenExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    @Test
    public void start() throws Exception {
        // The same action and category a launcher uses, aimed directly at MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup runs the activity through create, start and resume until it is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Gives background work started during setup time to finish; the idle call then delivers
        // whatever it posted to the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The visibility of linear_on decides which panel label is printed.
        boolean on = root.findViewById(R.id.linear_on).getVisibility() == View.VISIBLE;
        System.out.println("== " + activity.getTitle() + ": " + (on ? "records panel" : "off panel (no records)") + " ==");
        print(root);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed, in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
