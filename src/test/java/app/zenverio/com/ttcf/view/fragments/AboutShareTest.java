/*
 * Runs the share and about screens under Robolectric against the stub server reached through
 * Backend. The share test logs in and waits until UMShare holds the invite URL, which is the
 * server's base URL plus the user's uid. It then decodes the QR image with ZXing and compares the
 * result with that URL. The about test does a guest login twice: first with nothing newer on the
 * server, then after an update path is set in the server state. Each time it checks the version
 * row, the dialog text and, at the end, the download service intent.
 */
package app.zenverio.com.ttcf.view.fragments;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.share.UMShare;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.update.DownloadService;
import app.zenverio.com.ttcf.view.NextActivity;

/**
 * The share screen and the about screen against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {
    @Before
    public void reset() {
        Backend.reset();
    }

    /**
     * Reads the bitmap's ARGB pixels row by row (stride equal to the width) into one array and
     * turns them into luminance. HybridBinarizer makes black and white bits from that, and
     * QRCodeReader reads the single code. PURE_BARCODE tells the reader the image holds only an
     * unrotated code, so it skips searching for one. An unreadable image throws, which fails the
     * test.
     */
    static String decode(Bitmap b) throws Exception {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
        return new QRCodeReader().decode(bits, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void shareScreenDrawsTheQrCodeOfTheShareUrlAndListsTheTargets() throws Exception {
        Backend.login(PHONE);
        NextActivity host = Backend.push(new ShareFragment()).get();
        String url = Backend.server().baseUrl() + "/eb/start/jf?inviter=" + TTRequest.uid;
        // await polls until the fragment has set UMShare.shareUrl to exactly this URL, and only
        // then is the QR drawable read and decoded.
        Backend.await(() -> url.equals(UMShare.shareUrl));
        ImageView qr = (ImageView) host.findViewById(R.id.imageView);
        assertEquals(url, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        GridView grid = (GridView) host.findViewById(R.id.gridview);
        assertEquals("微信", grid.getAdapter().getItem(0));
        // The first target is clicked with a null view and id 0. Nothing is asserted afterwards,
        // so this only shows the click goes through without throwing.
        grid.performItemClick(null, 0, 0);
    }

    @Test
    public void aboutShowsTheVersionAndStartsTheDownloadOfAnOfferedUpdate() {
        // The splash's guest login: the server has nothing newer.
        guest();
        AboutFragment about = new AboutFragment();
        Backend.push(about);
        // The expected version text includes its trailing spaces. The empty tip beside it marks
        // that the guest login offered no update.
        assertEquals("1.2.0(build:20160226)    ", text(row(about, 5), R.id.text_value));
        assertEquals("", text(row(about, 5), R.id.text_title_tip));
        tapRow(about, 5);
        assertNotNull(find(dialog(), TextView.class, "已经是最新版本！"));

        // A newer version on the server is offered with the next login.
        state().verUrl = "/update/ttcf-1.3.0.apk";
        guest();
        about = new AboutFragment();
        Backend.push(about);
        // The second login sees the server's verUrl, so the same row now carries the "new" tip.
        assertEquals("new", text(row(about, 5), R.id.text_title_tip));
        tapRow(about, 5);
        find(dialog(), TextView.class, "立即下载").performClick();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The service receives the server's base URL joined with the relative verUrl, not the bare
        // path.
        assertEquals(Backend.server().baseUrl() + "/update/ttcf-1.3.0.apk", service.getStringExtra("url"));
    }
}
