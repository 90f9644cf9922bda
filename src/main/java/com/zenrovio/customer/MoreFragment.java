package com.zenrovio.customer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

/**
 * The Account tab: who is signed in, then the settings in grouped cards — profile, password,
 * help, theme, app lock and logging out.
 */
public class MoreFragment extends TabFragment {

    // Theme choices in sheet order; the stored mode is one of these (-1 follows the system).
    private static final int[] MODES = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
    private static final String[] MODE_NAMES = {"System", "Light", "Dark"};

    private TextView themeValue, lockValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        header(v, getString(R.string.tab_account), "");

        // Who is signed in, from the cached account; the service name is preferred to the
        // username.
        JSONObject account = session.getAccount();
        JSONObject service = account != null ? account.optJSONObject("service") : null;
        String username = account != null ? account.optString("username", "") : "";
        String name = service != null ? service.optString("name", "") : "";
        if (name.isEmpty()) name = username;
        String plan = service != null && !service.isNull("plan") ? service.optString("plan") : "";
        String sub = username.isEmpty() ? "" : "@" + username;
        if (!plan.isEmpty()) sub += (sub.isEmpty() ? "" : " · ") + plan;

        ((TextView) v.findViewById(R.id.m_avatar)).setText(Ui.initials(name));
        ((TextView) v.findViewById(R.id.m_name)).setText(name);
        ((TextView) v.findViewById(R.id.m_sub)).setText(sub);
        ((TextView) v.findViewById(R.id.m_version)).setText(version());

        LinearLayout groups = v.findViewById(R.id.groups);

        LinearLayout mine = group(groups, "Account");
        row(mine, R.drawable.ic_person, R.color.tile_blue, R.color.tile_blue_bg,
                getString(R.string.profile), "",
                x -> startActivity(new Intent(requireContext(), ProfileActivity.class)));
        row(mine, R.drawable.ic_lock, R.color.tile_violet, R.color.tile_violet_bg,
                getString(R.string.change_password), "",
                x -> startActivity(new Intent(requireContext(), PasswordActivity.class)));

        LinearLayout help = group(groups, "Help");
        row(help, R.drawable.ic_chat, R.color.tile_cyan, R.color.tile_cyan_bg,
                getString(R.string.support), "",
                x -> startActivity(new Intent(requireContext(), SupportActivity.class)));
        row(help, R.drawable.ic_phone, R.color.tile_green, R.color.tile_green_bg,
                "Contact your provider", "",
                x -> Extras.contact(requireContext(), session, getView()));
        row(help, R.drawable.ic_send, R.color.tile_pink, R.color.tile_pink_bg,
                "Share the app", "",
                x -> Extras.shareApp(requireContext()));

        LinearLayout app = group(groups, "App");
        themeValue = row(app, R.drawable.ic_moon, R.color.tile_slate, R.color.tile_slate_bg,
                "Theme", MODE_NAMES[modeIndex(session.getThemeMode())], x -> themeSheet());
        lockValue = row(app, R.drawable.ic_shield, R.color.tile_amber, R.color.tile_amber_bg,
                "App lock", session.isAppLocked() ? "On" : "Off", x -> toggleLock());
        row(app, R.drawable.ic_logout, R.color.tile_red, R.color.tile_red_bg,
                getString(R.string.log_out), "", x -> logOut());
    }

    /** "Version 1.2.3" for this install, or "" if the package can't be read. */
    private String version() {
        try {
            return "Version " + requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A titled card inside groups; returns the vertical list the rows go into. */
    private LinearLayout group(LinearLayout groups, String title) {
        Context c = requireContext();
        TextView t = new TextView(c);
        t.setText(title);
        t.setTextAppearance(R.style.T_Overline);
        t.setPadding(Ui.dp(c, 4), Ui.dp(c, 22), 0, Ui.dp(c, 8));
        groups.addView(t);

        // The same look as the Card style, set by hand since a view style can't be applied in
        // code.
        MaterialCardView card = new MaterialCardView(c);
        card.setCardBackgroundColor(ContextCompat.getColor(c, R.color.card));
        card.setRadius(getResources().getDimension(R.dimen.radius_card));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        LinearLayout rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        card.addView(rows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        groups.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rows;
    }

    /** Adds one settings row and returns its value text, so rows that show one can update it. */
    private TextView row(LinearLayout group, int icon, int tint, int tintBg, String label,
                         String value, View.OnClickListener tap) {
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_setting, group, false);
        ImageView ic = row.findViewById(R.id.s_icon);
        ic.setImageResource(icon);
        Ui.tile(ic, tint, tintBg, 10);
        ((TextView) row.findViewById(R.id.s_label)).setText(label);
        TextView v = row.findViewById(R.id.s_value);
        value(v, value);
        Ui.onTap(row, tap);
        group.addView(row);
        return v;
    }

    /** An empty value hides the value text. */
    private static void value(TextView v, String text) {
        v.setText(text);
        v.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The sheet index of a stored mode; anything unknown counts as System. */
    private static int modeIndex(int mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == mode) return i;
        }
        return 0;
    }

    private void themeSheet() {
        Sheets.Sheet s = Sheets.make(requireContext(), "Theme", "Choose how the app looks.",
                R.drawable.ic_moon, R.color.tile_slate, R.color.tile_slate_bg, getString(R.string.save));
        s.choice(MODE_NAMES[0], "Follow the device setting", R.drawable.ic_moon,
                R.color.tile_slate, R.color.tile_slate_bg);
        s.choice(MODE_NAMES[1], "Always light", R.drawable.ic_moon,
                R.color.tile_amber, R.color.tile_amber_bg);
        s.choice(MODE_NAMES[2], "Always dark", R.drawable.ic_moon,
                R.color.tile_violet, R.color.tile_violet_bg);
        s.select(modeIndex(session.getThemeMode()));
        s.go.setOnClickListener(x -> {
            int mode = MODES[s.chosen()];
            s.dismiss();
            session.setThemeMode(mode);
            value(themeValue, MODE_NAMES[modeIndex(mode)]);
            // Applies at once; AppCompat recreates the open screens when the mode changes.
            AppCompatDelegate.setDefaultNightMode(mode);
        });
        s.show();
    }

    private void toggleLock() {
        if (session.isAppLocked()) {
            session.setAppLocked(false);
            value(lockValue, "Off");
            return;
        }
        // Turning it on first confirms the device credential, so only the owner can switch it on.
        AppLock.ask(requireActivity(), "Turn on app lock", ok -> {
            if (ok) session.setAppLocked(true);
            value(lockValue, session.isAppLocked() ? "On" : "Off");
        });
    }

    private void logOut() {
        session.clear();
        Intent to = new Intent(requireContext(), LoginActivity.class);
        // Clearing the task removes the shell so Back can't return to signed-in screens.
        to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(to);
    }
}
