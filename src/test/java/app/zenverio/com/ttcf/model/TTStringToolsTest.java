/*
 * Checks TTStringTools and IdcardValidator by passing fixed inputs and asserting the exact strings
 * or booleans that come back.
 */
package app.zenverio.com.ttcf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TTStringToolsTest {

    @Test
    public void centsBecomeYuan() {
        // Amounts are in cents: 12345 becomes 123.45 with the unit suffix, while cent2Yuan2 keeps
        // two decimals and the sign and adds no suffix.
        assertEquals("123.45元", TTStringTools.cent2Yuan(12345));
        assertEquals("0.05", TTStringTools.cent2Yuan2(5));
        assertEquals("-1.50", TTStringTools.cent2Yuan2(-150));
        assertEquals("1,234,567.89元", TTStringTools.cent2Separa(123456789));
        // 5000000 cents is 50000 yuan, shown in units of ten thousand; 200000 cents, 2000 yuan,
        // stays in plain yuan.
        assertEquals("5万元", TTStringTools.easyReadValue(5000000));
        assertEquals("2000元", TTStringTools.easyReadValue(200000));
    }

    @Test
    public void numbersAreGroupedOnceWhateverTheirSpaces() {
        assertEquals("110101 1990 0307 231X", TTStringTools.formateIdno("11010119900307231X"));
        assertEquals("6222 0212 3", TTStringTools.formateBankno("622202123"));
        assertEquals("138 0013 8000", TTStringTools.formatePhoneno("13800138000"));
        // Input that is already grouped comes back unchanged, so no spaces are added twice.
        assertEquals("138 0013 8000", TTStringTools.formatePhoneno("138 0013 8000"));
    }

    @Test
    public void mobileAndCardChecks() {
        assertTrue(TTStringTools.isValidMobile("13800138000"));
        assertFalse(TTStringTools.isValidMobile("1380013800"));
        assertFalse(TTStringTools.isValidMobile("23800138000"));
        // The two long numbers differ only in their last digit, so that digit is checked against
        // the rest; eight digits are refused outright.
        assertTrue(TTStringTools.checkBankCard("6222020200112345679"));
        assertFalse(TTStringTools.checkBankCard("6222020200112345670"));
        assertFalse(TTStringTools.checkBankCard("62220202"));
    }

    @Test
    public void idNumbersNeedARealDateAndCheckCharacter() {
        IdcardValidator v = new IdcardValidator();
        assertTrue(v.isValidatedAllIdcard("11010519491231002X"));
        assertFalse(v.isValidatedAllIdcard("110105194912310021"));
        // The date part reads 1949-02-30, which does not exist.
        assertFalse(v.isValidatedAllIdcard("110105194902300026"));
        // The 15-digit form with a two-digit year passes; 14 digits do not.
        assertTrue(v.isValidatedAllIdcard("110105491231002"));
        assertFalse(v.isValidatedAllIdcard("11010549123100"));
    }
}
