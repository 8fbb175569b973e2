package com.jjoe64.graphview;

import java.util.Locale;

public class Utility {

    /**
     * A number given as text, written with 4 decimals: "0.5" gives "0.5000", "2.34567" gives
     * "2.3457".
     */
    public static String formatString4(String number) {
        return String.format(Locale.US, "%.4f", Double.parseDouble(number));
    }
}
