/*
 * Receives incoming SMS broadcasts and, while the prefSmsEnabled preference is on, passes each
 * message part to BackgroundReaderService with its sender, time and text. Before forwarding,
 * checkContactsState reads contacts_sms. If any "save" rows exist, only senders found among them
 * are forwarded; otherwise, if any "ignore" rows exist, senders found among them are dropped; with
 * neither, every message is forwarded. Errors from the database or from parsing the PDUs are
 * caught and ignored throughout.
 */
package com.belrevex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomingSms extends BroadcastReceiver {
    /**
     * These are fields, and a host may hand every broadcast to the same receiver instance, so
     * checkContactsState sets them afresh for each message.
     */
    boolean contactToSave = false;
    boolean contactToIgnore = false;



    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so nothing is forwarded until the preference has been turned on.
        boolean prefSmsEnabled = prefs.getBoolean("prefSmsEnabled", false);

        if (prefSmsEnabled) {
            checkContactsState(context);


            DatabaseConnector db =  new DatabaseConnector(context);
            try {
                db.open();
            } catch (Exception ee) {
            }

            String phoneNumber = "";



            // take the sender of the last message part
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");

                    for (int i = 0; i < pdusObj.length; i++) {
                        SmsMessage currentMessage = SmsMessage
                                .createFromPdu((byte[]) pdusObj[i]);

                        // Each pass overwrites the value, so the sender of the last part is the
                        // one looked up.
                        phoneNumber = currentMessage.getOriginatingAddress();
                    }

                } catch (Exception ee) {
                }

            }
            if (contactToSave) {
                int checkContact = 0;
                try {
                    Cursor c;
                    c = db.getContactToSaveRecByNumberSms(phoneNumber);
                    // If the lookup throws, checkContact stays 0, so in save mode the message is
                    // dropped.
                    checkContact = c.getCount();
                    c.close();
                } catch (Exception ee) {
                }
                if (checkContact > 0)
                    startSms(context, intent);

            } else if (contactToIgnore) {
                int checkContact = 0;
                try {
                    Cursor c;
                    c = db.getContactToIgnoreRecByNumberSms(phoneNumber);
                    checkContact = c.getCount();
                    c.close();
                } catch (Exception ee) {
                }
                // Here a failed lookup also leaves 0, so in ignore mode the message is forwarded.
                if (checkContact<= 0)
                    startSms(context, intent);
            } else
                startSms(context, intent);

            try {
                db.close();
            } catch (Exception ee) {
            }
        }
    }

    private void startSms(Context context, Intent intent) {


        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        if (bundle != null) {
            //---retrieve the SMS message received---
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                // The service starts once per PDU, so a message split into three parts starts it
                // three times, each time with only that part's text.
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String info = msgs[i].getDisplayMessageBody();
                    String phoneNumber;
                    phoneNumber = msgs[i].getOriginatingAddress();

                    Date date = new Date(msgs[i].getTimestampMillis());
                    // With no pattern given, the time uses the default short date-and-time format
                    // of the device locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat();

                    String datesms = dateFormat.format(date);



                    Intent serviceSms = new Intent(context, BackgroundReaderService.class);
                    serviceSms.putExtra("phone",phoneNumber);
                    serviceSms.putExtra("time",datesms );
                    serviceSms.putExtra("text", info);
                    context.startService(serviceSms);
                }
            } catch (Exception e) {
            }
        }
    }

    private void checkContactsState(Context context) {
        // Both flags are reset before reading. If the database calls below throw, both stay false
        // and every message is forwarded.
        contactToSave = false;
        contactToIgnore = false;
        try {
            DatabaseConnector db = new DatabaseConnector(context);
            db.open();
            Cursor saved = db.getContactsToSaveSms();
            if (saved.getCount() > 0)
                contactToSave = true;
            saved.close();

            Cursor ignored = db.getContactsToIgnoreSms();
            if (ignored.getCount() > 0)
                contactToIgnore = true;
            ignored.close();

            db.close();
        } catch (Exception eee) {
        }


    }


}
