package app.zenverio.com.ttcf.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.text.DecimalFormat;

/**
 * Text helpers. Amounts are in cents.
 */
public class TTStringTools {

    /**
     * Two decimals without unit, e.g. 12345 gives "123.45".
     */
    public static String cent2Yuan2(long cent) {
        String sign = cent < 0 ? "-" : "";
        long abs = Math.abs(cent);
        return String.format("%s%d.%02d", sign, abs / 100, abs % 100);
    }

    /**
     * Two decimals with the unit last, e.g. 12345 gives "123.45元".
     */
    public static String cent2Yuan(long cent) {
        return cent2Yuan2(cent) + "元";
    }

    /**
     * Thousands separators, two decimals and the unit, e.g. 123456789 gives "1,234,567.89元".
     */
    public static String cent2Separa(long cent) {
        return new DecimalFormat("#,##0.00").format(cent / 100.0) + "元";
    }

    /**
     * A limit as people say it: whole 10,000s of yuan as "万元", else yuan, e.g. 5000000 gives "5万元".
     */
    public static String easyReadValue(long cent) {
        long yuan = cent / 100;
        if (yuan >= 10000 && yuan % 10000 == 0) {
            return yuan / 10000 + "万元";
        }
        return cent2Yuan(cent).replace(".00", "");
    }

    public static SpannableString setStringColor(SpannableString s, int color, int start, int end) {
        s.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static SpannableString setStringSize(SpannableString s, int sizePx, int start, int end) {
        s.setSpan(new AbsoluteSizeSpan(sizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * The text in bigSize dp, its last tailLen characters in smallSize dp.
     */
    public static CharSequence smallTailString(String s, int bigSize, int smallSize, int tailLen) {
        SpannableString sp = new SpannableString(s);
        int split = Math.max(0, s.length() - tailLen);
        sp.setSpan(new AbsoluteSizeSpan(bigSize, true), 0, split, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(smallSize, true), split, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * The one-character unit at the end is the small tail.
     */
    public static CharSequence smallTailString(String s, int bigSize, int smallSize) {
        return smallTailString(s, bigSize, smallSize, 1);
    }

    /**
     * ID number in groups of 6-4-4-4, e.g. "110101199001011234" gives "110101 1990 0101 1234".
     */
    public static String formateIdno(String s) {
        return group(s, 6, 4);
    }

    /**
     * Card number in groups of 4.
     */
    public static String formateBankno(String s) {
        return group(s, 4, 4);
    }

    /**
     * Mobile number as 3-4-4.
     */
    public static String formatePhoneno(String s) {
        return group(s, 3, 4);
    }

    // Drops the spaces, then puts one after the first group and after every later group.
    private static String group(String s, int first, int size) {
        String plain = s.replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            if (i == first || (i > first && (i - first) % size == 0)) {
                sb.append(' ');
            }
            sb.append(plain.charAt(i));
        }
        return sb.toString();
    }

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isValidMobile(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * 15 to 19 digits whose last one is the Luhn check digit of the others.
     */
    public static boolean checkBankCard(String s) {
        if (s == null || !s.matches("\\d{15,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = s.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = s.charAt(i) - '0';
            if (n % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
