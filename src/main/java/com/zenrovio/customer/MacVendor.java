package com.zenrovio.customer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Best-effort device maker from a MAC address, using a short table of common phone and computer
 * makers' prefixes (taken from the IEEE OUI registry).
 */
public final class MacVendor {

    /** First three bytes (six hex digits, upper case) to maker. */
    private static final Map<String, String> OUI = new HashMap<>();

    static {
        OUI.put("608B0E", "Apple");
        OUI.put("C42AD0", "Apple");
        OUI.put("7C8956", "Samsung");
        OUI.put("88299C", "Samsung");
        OUI.put("30FBB8", "Huawei");
        OUI.put("44D791", "Huawei");
        OUI.put("A44519", "Xiaomi");
        OUI.put("D09C7A", "Xiaomi");
        OUI.put("4CE19E", "Tecno");
        OUI.put("709FA9", "Tecno");
        OUI.put("0C01DB", "Infinix");
        OUI.put("2479F3", "Oppo");
        OUI.put("1802AE", "Vivo");
        OUI.put("5885E9", "Realme");
        OUI.put("5C17CF", "OnePlus");
        OUI.put("58CB52", "Google");
        OUI.put("2446C8", "Motorola");
        OUI.put("405582", "Nokia");
        OUI.put("ACF6F7", "LG");
        OUI.put("5453ED", "Sony");
        OUI.put("10C595", "Lenovo");
        OUI.put("ACED5C", "Intel");
        OUI.put("98E743", "Dell");
        OUI.put("040E3C", "HP");
        OUI.put("70BC10", "Microsoft");
        OUI.put("049226", "ASUS");
        OUI.put("68DBF5", "Amazon");
        OUI.put("D03745", "TP-Link");
    }

    private MacVendor() {}

    public static String guess(String mac) {
        // Separators and case don't matter: "60:8b:0e:…" and "608B.0E…" read the same.
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (hex.length() < 6) return "Unknown maker";
        // Phones randomise their MAC per network; such addresses set the locally-administered bit
        // of the first byte and belong to no maker.
        if ((Integer.parseInt(hex.substring(0, 2), 16) & 0x02) != 0) return "Private address";
        String maker = OUI.get(hex.substring(0, 6));
        return maker != null ? maker : "Unknown maker";
    }
}
