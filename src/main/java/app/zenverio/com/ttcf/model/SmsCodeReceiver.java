package app.zenverio.com.ttcf.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the 6-digit code out of an incoming SMS and hands it to the open code field through the
 * SECURITY.CODE.SMS_RECEIVED broadcast that the login and card pages listen for.
 */
public class SmsCodeReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher m = CODE.matcher(sms.getMessageBody());
            if (m.find()) {
                Intent code = new Intent("SECURITY.CODE.SMS_RECEIVED");
                code.putExtra("security_code", m.group());
                context.sendBroadcast(code);
                return;
            }
        }
    }
}
