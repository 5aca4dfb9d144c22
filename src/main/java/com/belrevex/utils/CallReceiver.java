/*
 * Reacts only to the start of an incoming call; every other call callback inherited from
 * PhoneCallReceiver is left empty. When the inherited canSpeakContacts flag is true, it starts
 * BackgroundReaderService with the caller's number under the "number" extra. The service handles
 * that extra as a call announcement.
 */
package com.belrevex.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver 
{
    AudioManager audioManager;

    @Override
    protected void onIncomingCallPicked(String number, Date start, Context ctx)
    {
        
    }

    @Override
    protected void onIncomingCallEnded(String number, Date start, Date end, Context ctx)
    {
    	
    	
    }

    @Override

    protected void onOutgoingCallStarted(String number, Date start, Context ctx)
    {
    	
    }

    @Override
    protected void onOutgoingCallEnded(String number, Date start, Date end, Context ctx)
    {
        
    }

    @Override
    protected void onMissedCall(String number, Date start, Context ctx)
    {
      
    }

    @Override
    protected void onIncomingCallStarted(final String incomingNumber, Date start, final Context context) 
    {
    	 
    	 if(canSpeakContacts){
    		
    	 final Intent serviceIntent = new Intent(context, BackgroundReaderService.class);
         serviceIntent.putExtra("number", incomingNumber);
         // startService delivers the intent to onStartCommand; the service is created on the first
         // start and reused for later ones.
         context.startService(serviceIntent);
    	}
   }}
