/*
 * Wraps one shared Android TextToSpeech engine in a lazily created singleton that reads out
 * pending alerts once the engine has finished starting. getInstance stores the context, rate and
 * pitch in static fields, and onInit later applies them. onInit then starts a thread that checks
 * static message fields on two service classes, sets the music stream volume, queues each message
 * with pauses and clears the field. The setLocale overloads choose a voice language, fall back to
 * the device default and throw after the fallback. On the first onInit the preferred engine
 * package is used if installed; otherwise a dialog offers to install it or to use a second engine.
 */
package com.belrevex.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class TTS implements TextToSpeech.OnInitListener {

	/**
	 * Both package names are only passed to isPackageInstalled and setEngineByPackageName when an
	 * engine is chosen.
	 */
	String googleTtsPackage ="com.google.android.tts";
	String picoPackage ="com.svox.pico";
	private TextToSpeech myTTS;
	/**
	 * Cleared by shutdown, so the next getInstance builds a new engine instead of reusing a
	 * shut-down one.
	 */
	private static TTS singleton = null;
	/**
	 * Static so that onInit, which runs after the constructor returns, reads the values from the
	 * latest getInstance call.
	 */
	static float SpeechRate;
	static float PitchRate;
    boolean spokenToast;
    /**
     * Each spoken flag is set while its category is being queued, so a second onInit run skips a
     * category that is already in progress.
     */
    boolean spokenMsg;
    boolean spokenNoti;
    boolean spokenIncomingCall;
    boolean engineChosen;

	/**
	 * Shared and overwritten by every getInstance call; used for the audio service, the package
	 * manager and the dialog.
	 */
	static Context context;

	private TTS(final Context ctx) {

		// Passing this registers onInit as the callback for when engine startup completes.
		myTTS = new TextToSpeech(ctx, this);
		spokenMsg = false;
		spokenIncomingCall = false;

	}

	/**
	 * Rate and pitch are stored on every call but only applied inside onInit, so on an existing
	 * instance they wait for the next init.
	 */
	public static TTS getInstance(Context ctx, float speechRate, float pitchRate) {

		context = ctx;
		SpeechRate = speechRate;
		PitchRate = pitchRate;
		if (singleton == null)
			singleton = new TTS(ctx);
		return singleton;
	}

	public void setLocale(String languageCode, String countryCode)
			throws Exception {

		// The fallback to the default locale happens before the throw, so the caller gets an
		// exception even though speech still works in the default language.
		if (languageCode == null) {
			setLocale();
			throw new Exception(
					"Language code was not provided, using default locale");
		} else if (countryCode == null) {
			setLocale(languageCode);
		} else {
			Locale lang = new Locale(languageCode, countryCode);

			// A language-plus-country match, with or without the variant, is accepted; anything
			// less falls back to the default locale and throws.
			if (myTTS.isLanguageAvailable(lang) >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
				myTTS.setLanguage(lang);
			} else {
				setLocale();
				throw new Exception(
						"Language or country code not supported, using default locale");

			}
		}

	}

	public void setLocale(String languageCode) throws Exception {

		if (languageCode == null) {
			setLocale();
			throw new Exception(
					"Language code was not provided, using default locale");
		} else {
			Locale lang = new Locale(languageCode);

			// Any result other than missing data or not supported is accepted; for example
			// LANG_AVAILABLE for "fr" passes.
			if (myTTS.isLanguageAvailable(lang) != TextToSpeech.LANG_MISSING_DATA
					&& myTTS.isLanguageAvailable(lang) != TextToSpeech.LANG_NOT_SUPPORTED) {
				myTTS.setLanguage(lang);

			} else {
				setLocale();
				throw new Exception(
						"Language code not supported, using default locale");
			}
		}

	}

	public void setLocale() {

		myTTS.setLanguage(Locale.getDefault());
	}

	/**
	 * Queues behind current speech, while the other two overloads flush it; an unsupported locale
	 * throws before anything is spoken.
	 */
	public void speak(String text, String languageCode, String countryCode)
			throws Exception {
		setLocale(languageCode, countryCode);
		myTTS.speak(text, TextToSpeech.QUEUE_ADD, null);
	}

	public void speak(String text, String languageCode) throws Exception {
		setLocale(languageCode);
		myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	public void speak(String text) {
		setLocale();
		myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	public void setSpeechRate(float value) {
		myTTS.setSpeechRate(value);
	
	}
	
	public void setPitch(float value) {
		myTTS.setPitch(value);

	}

	
	
	public void stop() {
	
		try {
			if (myTTS!= null) {
				if (myTTS.isSpeaking())  myTTS.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nulling singleton lets a later getInstance create a fresh engine.
	 */
	public void shutdown() {

		if (myTTS != null) {
			myTTS.stop();
			myTTS.shutdown();
			singleton = null;
		}
	}

	@Override
	public void onInit(final int status) {

		try {
			myTTS.setSpeechRate(SpeechRate);
			myTTS.setPitch(PitchRate);
			// Categories are read in a fixed order: SMS, incoming call, app notification, toast.
			// Each runs only when its message is non-null, its flag is clear and no incoming call
			// has been picked up.
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					if(status != TextToSpeech.ERROR) {
						setLocale();
						
						if (BackgroundReaderService.Msg != null && !spokenMsg && !PhoneCallReceiver.IsIncomingPicked) {
							spokenMsg = true;
							AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							// A configured volume of 0 or less means maximum stream volume; e.g.
							// SmsVolume 0 sets STREAM_MUSIC to getStreamMaxVolume.
							if (BackgroundReaderService.SmsVolume > 0)
								am.setStreamVolume(AudioManager.STREAM_MUSIC, BackgroundReaderService.SmsVolume, 0);
							else
								am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							// With SmsRepetitions 2 and a non-empty Text the queue is Msg, 1.2 s,
							// Text, 1.2 s, Msg, 1.2 s, Text, 1.2 s; with an empty Text the
							// trailing pauses are skipped. A value of 0 reads once.
							if (BackgroundReaderService.SmsRepetitions > 0) {
								for (int i = 0; i < BackgroundReaderService.SmsRepetitions; i++) {
									speakAdd(BackgroundReaderService.Msg); // read the message
									playSilence(1200);
									speakAdd(BackgroundReaderService.Text); //read smsPostText
									if (BackgroundReaderService.SmsRepetitions>1 && !BackgroundReaderService.Text.equals(""))
										playSilence(1200);
			
								}
							} else {
								speakAdd(BackgroundReaderService.Msg); // read the message
								playSilence(1200);
								speakAdd(BackgroundReaderService.Text); //read smsPostText
								
							}
							// Clearing Msg after queuing keeps a later onInit from reading it
							// again; the queued speech still plays.
							spokenMsg = false;
							BackgroundReaderService.Msg = null;
						}
						if (BackgroundReaderService.IncomingCallMsg != null && !spokenIncomingCall && !PhoneCallReceiver.IsIncomingPicked) {
							spokenIncomingCall=true;
							AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							if (BackgroundReaderService.PhoneVolume > 0)
								am.setStreamVolume(AudioManager.STREAM_MUSIC, BackgroundReaderService.PhoneVolume, 0);
							else
								am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							// PhoneRepetitions 0 reads the message twice with a 700 ms gap; 1
							// reads it once with no gap; 3 reads it three times, each followed by
							// a gap.
							if (BackgroundReaderService.PhoneRepetitions > 0) {
								for (int i = 0; i < BackgroundReaderService.PhoneRepetitions; i++) {
									speakAdd(BackgroundReaderService.IncomingCallMsg); // read the Caller message
									if (BackgroundReaderService.PhoneRepetitions>1) playSilence(700);
								}
							} else  {
									speakAdd(BackgroundReaderService.IncomingCallMsg); // read the Caller message
									playSilence(700);
									speakAdd(BackgroundReaderService.IncomingCallMsg); // read again the Caller message
								
							}
							spokenIncomingCall = false;
							BackgroundReaderService.IncomingCallMsg = null;
						}
						if (MyAccessibilityService.AppNotiMsg != null && !spokenNoti && !PhoneCallReceiver.IsIncomingPicked) {
							spokenNoti = true;
							AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							if (MyAccessibilityService.AppNotiVolume > 0)
								am.setStreamVolume(AudioManager.STREAM_MUSIC, MyAccessibilityService.AppNotiVolume, 0);
							else
								am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							// Same scheme as calls, with 800 ms gaps between repetitions and a
							// single reading when the count is 0.
							if (MyAccessibilityService.AppNotiRepetitions>0)
								for (int i=0; i< MyAccessibilityService.AppNotiRepetitions ; i++)
								{
									speakAdd(MyAccessibilityService.AppNotiMsg);
									if (MyAccessibilityService.AppNotiRepetitions>1) playSilence(800);
								}
							else speakAdd(MyAccessibilityService.AppNotiMsg);
							spokenNoti = false;
							MyAccessibilityService.AppNotiMsg = null;
						}
						if (MyAccessibilityService.AppToastMsg != null && !spokenToast && !PhoneCallReceiver.IsIncomingPicked) {
							spokenToast = true;
							AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							if (MyAccessibilityService.AppToastVolume>0)
								am.setStreamVolume(AudioManager.STREAM_MUSIC, MyAccessibilityService.AppToastVolume, 0);
							else
								am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
							if (MyAccessibilityService.AppToastRepetitions>0)
								for (int i=0; i< MyAccessibilityService.AppToastRepetitions ; i++)
								{
									speakAdd(MyAccessibilityService.AppToastMsg);
									if (MyAccessibilityService.AppToastRepetitions>1) playSilence(800);
								}
							else speakAdd(MyAccessibilityService.AppToastMsg);
							spokenToast = false;
							MyAccessibilityService.AppToastMsg = null;
						}
						
					}
				}
			});
			
			reader.start();
			//use the recommended text to speech engine if installed, otherwise offer to install it;
			//choosing an engine starts it again and calls onInit once more, which chooses nothing
			if(!engineChosen) {
				// Switching engines restarts the engine and calls onInit again, which reruns the
				// reader thread with the new engine.
				if(isPackageInstalled(context.getPackageManager(), googleTtsPackage)) {
					myTTS.setEngineByPackageName(googleTtsPackage);
				} else {
					confirmDialog();

				}
				engineChosen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Resets to the default locale and appends, so consecutive calls play in the order they were
	 * queued.
	 */
	public void speakAdd(String text) {
		setLocale();
		myTTS.speak(text, TextToSpeech.QUEUE_ADD, null);
		
	}
	
	public void playSilence(long duration) {
		myTTS.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
		
	}
		
	/**
	 * Yes starts the TTS data install activity and shows a toast if none exists; "No, later"
	 * switches to the second package only if it is installed, otherwise the current engine stays.
	 */
	private void confirmDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle("Install recommeded speech engine?");
		d.setMessage("Your device isn't using the recommended speech engine. Do you wish to install it?");
        d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Intent installVoice = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    context.startActivity(installVoice);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context.getApplicationContext(),"Store not found", Toast.LENGTH_LONG).show();
                }
                
                
            }
        });
        d.setNegativeButton("No, later", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int whichButton) {
              if(isPackageInstalled(context.getPackageManager(), picoPackage)) {
					myTTS.setEngineByPackageName(picoPackage);
				} 
            }
        });
		d.show();
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which is the only case
	 * reported as false.
	 */
	public static boolean isPackageInstalled(PackageManager pm, String packageName) {
		boolean isInstalled = false;
		try {
			pm.getPackageInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
}
