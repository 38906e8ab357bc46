package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.xinda.youdu.lib.notification.NotificationCenter;

/**
 * Incoming SMS receiver (declared in the manifest for SMS_RECEIVED). Posts RECEIVER_NEW_SMS with
 * the sender, the time and the six-digit verification code of the message, which the login and
 * code screens put into their code field.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // A long message arrives in parts: the code is looked for in the whole text.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        Matcher code = CODE.matcher(body);
        if (code.find()) {
            NotificationCenter.post("RECEIVER_NEW_SMS", messages[0].getOriginatingAddress(), messages[0].getTimestampMillis(), code.group());
        }
    }
}
