package com.zenrovio.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps for the home, packages and money tests: shell start, waiting with time, sheets. */
final class MoneyKit {
    private MoneyKit() {}

    /** The shell opened on a tab; other tabs wait for Home's load, whose cache gives them the wallet. */
    static MainShellActivity shell(int tab) {
        MainShellActivity a = Robolectric.buildActivity(MainShellActivity.class).setup().get();
        if (tab > 0) {
            until(() -> new Session(a).getHome() != null);
            a.select(tab);
        }
        return a;
    }

    /** The view of the shell's tab fragment. */
    static View tab(MainShellActivity a, int tab) {
        return ShellTest.tab(a, tab).requireView();
    }

    /** Like Stub.until, but lets the virtual clock run so animations, layout and delayed posts happen. */
    static void until(BooleanSupplier condition) {
        Stub.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the latest sheet. */
    static String sheetText(int id) {
        return ((TextView) sheet().findViewById(id)).getText().toString();
    }

    /** The title of the sheet showing, else "". */
    static String sheetTitle() {
        return sheet() != null && sheet().isShowing() ? sheetText(R.id.sheet_title) : "";
    }

    static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
    }
}
