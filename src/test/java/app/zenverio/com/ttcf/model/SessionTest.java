package app.zenverio.com.ttcf.model;

import static app.zenverio.com.ttcf.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;

/**
 * Login and the session against the stub server, through TTDataModel as the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void reset() {
        Backend.reset();
    }

    @Test
    public void logsInWithTheCodeTheServerSent() {
        String code = sendCode(PHONE);
        assertEquals(6, code.length());

        assertEquals("recv", heard(l -> TTDataModel.login(PHONE, code, l)));
        assertFalse(TTRequest.uid.isEmpty());
        assertTrue(TTDataModel.logined());
        assertEquals(1, TTDataModel.userType());
        assertEquals(PHONE, TTDataModel.user.phone);
        assertEquals(PHONE, TTDataModel.getValue("phone"));
        // The login fires /user/queryassets with the new session.
        await(() -> !TTDataModel.assets.recProducts.isEmpty());
        assertTrue(TTDataModel.assets.recProducts.get(0).total > 0);
    }

    @Test
    public void aWrongCodeIsRefusedAndAGuestHasNoSession() {
        String code = sendCode(PHONE);
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertTrue(heard(l -> TTDataModel.login(PHONE, wrong, l)).startsWith("error:"));
        assertFalse(TTDataModel.logined());

        assertEquals("recv", heard(l -> TTDataModel.login("", "", l)));
        assertFalse(TTDataModel.logined());
        assertEquals(0, TTDataModel.userType());
        assertEquals("", TTDataModel.getValue("phone"));
    }

    @Test
    public void aNetworkFailureIsToastedAndLogged() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "VolleyError.txt");
        log.delete();
        String[] heard = new String[1];
        Backend.offline(() -> heard[0] = heard(l -> TTDataModel.getAsset(true, l)));
        assertEquals("network", heard[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Error"));
    }
}
