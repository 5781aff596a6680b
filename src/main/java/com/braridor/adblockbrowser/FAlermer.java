package com.braridor.adblockbrowser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Subclasses return their own class from getSubClass. Broadcasts whose action is any other class
 * name are ignored.
 */
abstract public class FAlermer extends BroadcastReceiver {


	@Override
	public void onReceive(Context _cntxt, Intent _intent) {
		if (_intent.getAction().equals(getSubClass().getName())) {
			onReceive(_cntxt, _intent.getExtras());
		}
	}

	public static void setNextLaunch(Context _cntxt, Class<?> _kickClass, long _nextLaunchTime, Bundle _firstLaunchBundle) {
		Intent intnt = new Intent(_cntxt, _kickClass);
		intnt.setAction(_kickClass.getName());				
		if (_firstLaunchBundle != null) {
			intnt.putExtras(_firstLaunchBundle);
		}

		// The same request code and intent give one PendingIntent per kick class, since extras
		// take no part in matching. This lets cancel-then-set replace a pending alarm, and lets
		// cancelNextLaunch find it; FLAG_UPDATE_CURRENT gives it this call's extras.
		PendingIntent sender = PendingIntent.getBroadcast(_cntxt, 0, intnt, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)_cntxt.getSystemService(Context.ALARM_SERVICE);

		am.cancel(sender);
		// The time is wall-clock milliseconds, and the alarm wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, _nextLaunchTime, sender);
	}

	public static void cancelNextLaunch(Context _cntxt, Class<?> _kickClass) {
		Intent intnt = new Intent(_cntxt, _kickClass);
		intnt.setAction(_kickClass.getName());				
		
		PendingIntent sender = PendingIntent.getBroadcast(_cntxt, 0, intnt, 0);
		AlarmManager am = (AlarmManager)_cntxt.getSystemService(Context.ALARM_SERVICE);

		am.cancel(sender);	
	}

	
	abstract protected void onReceive(Context _cntxt, Bundle _prmBundle); 
	
	abstract protected Class<?> getSubClass();
}
