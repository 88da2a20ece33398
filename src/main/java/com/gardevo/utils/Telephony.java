/*
 * Static helpers around Android system services: checking connectivity, reading device identifiers
 * and the line number, launching view intents and settings screens, and giving sound or vibration
 * feedback. Every method except vibrate uses a do { } while (false) block, so each failed check
 * breaks out to a single exit and leaves the default result of false or an empty string. Nothing
 * is cached; each call asks the Context for its service again.
 */
package com.gardevo.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Telephony {
	public static boolean isNetworkAvailable(Context aContext) {

		boolean bAvailable = false;
		do {
			if (aContext == null)
				break;
			ConnectivityManager pManager = (ConnectivityManager) aContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (pManager == null)
				break;
			NetworkInfo pInfo = pManager.getActiveNetworkInfo();
			// With no active network, any network that is both available and connected or
			// connecting counts; the scan stops at the first match.
			if (pInfo == null) {
				NetworkInfo[] aAllInfo = pManager.getAllNetworkInfo();
				int nSize = 0;
				if (aAllInfo != null)
					nSize = aAllInfo.length;
				for (int nIdx = 0; nIdx < nSize; nIdx++) {
					NetworkInfo pEntity = aAllInfo[nIdx];
					if (pEntity != null && pEntity.isAvailable()
							&& pEntity.isConnectedOrConnecting()) {
						bAvailable = true;
						break;
					}
				}
				aAllInfo = null;
				break;
			}
			// With an active network, only its availability is checked, not whether it is
			// connected.
			bAvailable = pInfo.isAvailable();
		} while (false);
		return bAvailable;
	}

	/**
	 * True only when the Wi-Fi state is exactly CONNECTED; CONNECTING and every other state count
	 * as false.
	 */
	public static boolean isWifiConnected(Context aContext) {
		boolean bConnected = false;
		do {
			if (aContext == null)
				break;
			ConnectivityManager pManager = (ConnectivityManager) aContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (pManager == null) {
				break;
			}
			bConnected = false;
			NetworkInfo pInfo = pManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (pInfo == null)
				break;
			NetworkInfo.State pState = pInfo.getState();
			if (NetworkInfo.State.CONNECTED == pState) {
				bConnected = true;
			} else {
				bConnected = false;
			}
		} while (false);

		return bConnected;
	}

	public static String getDeviceId(Context aContext) {

		String strDevId = "";
		do {
			if (aContext == null)
				break;

			// The ANDROID_ID secure setting is preferred; only a null or empty value falls through
			// to the telephony device id.
			strDevId = Settings.Secure.getString(aContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (strDevId != null && strDevId.length() > 0)
				break;

			TelephonyManager pManager = (TelephonyManager) aContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (pManager == null) {
				break;
			}
			// The result can be null if the telephony service reports no id.
			strDevId = pManager.getDeviceId();

		} while (false);

		return strDevId;
	}

	public static String getPhoneNumber(Context aContext) {

		String strPhone = "";
		do {
			if (aContext == null) {
				break;
			}
			TelephonyManager pManager = (TelephonyManager) aContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (pManager == null) {
				strPhone = "";
				break;
			}
			// getLine1Number can return null or an empty string when no number is stored, so the
			// empty-string default does not hold on this path.
			strPhone = pManager.getLine1Number();
		} while (false);
		return strPhone;
	}

	/**
	 * The URI is trimmed before parsing. Unlike startPlayer, exceptions from startActivity are not
	 * caught here and reach the caller, so true only means startActivity returned.
	 */
	public static boolean startAction(Context aContext, String strUri) {
		boolean bRet = false;
		do {
			if (aContext == null) {
				break;
			}
			if (strUri == null || strUri.length() <= 0) {
				break;
			}
			Intent pIntent = new Intent(Intent.ACTION_VIEW);
			pIntent.setData(Uri.parse(strUri.trim()));
			aContext.startActivity(pIntent);
			bRet = true;
		} while (false);

		return bRet;
	}

	public static boolean startPlayer(Context aContext, String strUrl,
			String strType) {
		boolean bRet = false;
		do {
			if (aContext == null) {
				break;
			}
			if (strUrl == null || strUrl.length() <= 0) {
				break;
			}

			if (strType == null || strType.length() <= 0) {
				break;
			}

			Intent pIntent = new Intent(Intent.ACTION_VIEW);
			Uri pUrl = Uri.parse(strUrl);
			// setDataAndType is used because setData and setType each clear the other; exceptions
			// such as having no matching app are printed and give false.
			pIntent.setDataAndType(pUrl, strType);

			try {
				aContext.startActivity(pIntent);
				bRet = true;
			} catch (Exception exp) {
				exp.printStackTrace();
			}

		} while (false);

		return bRet;
	}

	public static void startWirelessSetting(Context aContext) {

		do {
			if (aContext == null)
				break;
			// No FLAG_ACTIVITY_NEW_TASK is added, so the Context must be one that can start
			// activities directly, such as an Activity.
			Intent pIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			aContext.startActivity(pIntent);
		} while (false);
	}

	public static void startAPNSetting(Context aContext) {

		do {
			if (aContext == null)
				break;
			Intent pIntent = new Intent(Settings.ACTION_APN_SETTINGS);
			aContext.startActivity(pIntent);
		} while (false);
	}

	/**
	 * Plays the default notification sound once on the notification stream unless that stream's
	 * volume is zero. The player is released on every path: on completion, at once when muted, or
	 * after any exception during setup.
	 */
	public static void playSystemNotificationRing(Context aContext) {

		do {
			Uri aNotiURI = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			MediaPlayer pMediaPlayer = new MediaPlayer();
			try {
				pMediaPlayer.setDataSource(aContext, aNotiURI);
				AudioManager manager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
				if(manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0){
					pMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					pMediaPlayer.setLooping(false);
					pMediaPlayer.prepare();
					// No reference to the player outlives this method, so the completion listener
					// is what releases it after playback.
					pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer aPlayer) {
							aPlayer.release();
						}
					});
					pMediaPlayer.start();
				} else {
					pMediaPlayer.release();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				pMediaPlayer.release();
				break;
			}

		} while (false);
	}
	
	public static void vibrate(Context aContext){
		Vibrator vibrator = (Vibrator)aContext.getSystemService(Context.VIBRATOR_SERVICE); 
		long[] pattern = {10, // OFF time
		100, // ON time
		20, 
		200 }; 
		// Index -1 plays the pattern once: wait 10 ms, vibrate 100 ms, pause 20 ms, vibrate 200
		// ms.
		vibrator.vibrate( pattern, -1);
	}

	private Telephony() {
	}

}
