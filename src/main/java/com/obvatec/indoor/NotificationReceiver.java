/*
 * Handles an alarm broadcast. It posts a notification built from the intent's title and content
 * extras, then cancels the alarm that fired. Cancelling works by rebuilding a PendingIntent that
 * matches the scheduled one and asking for it with FLAG_NO_CREATE. Tapping the notification brings
 * IndoorAct forward in a new or existing task. isTopActivity separately reports whether this app's
 * package owns the top activity of the most recent task.
 */
package com.obvatec.indoor;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {
	 final static String TAG = "Indoor";
	 @Override  
	 public void onReceive(Context context, Intent itent) {  
		 
		 //获得闹钟ID，用于区分不同的闹钟  
		 int alarmNumber = itent.getIntExtra("alarmNumber", 0);  
		 String title = itent.getStringExtra("title");
		 String content = itent.getStringExtra("content");
		 // The "time" extra is only logged.
		 int timerid = itent.getIntExtra("time", 0);
		 Log.i(TAG, "alarm time = "+timerid);  
		 shownotification(context,title,content);
		 
		 
		 //关闭闹钟通知  
		 AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Intent intent=new Intent(context,NotificationReceiver.class);
		 // PendingIntent lookup matches on the request code and on the intent's action, data,
		 // type, class and categories, but not on extras. The component, the data URI parsed from
		 // TAG and alarmNumber must therefore equal the ones used when scheduling. FLAG_NO_CREATE
		 // returns null rather than creating a new one when nothing matches.
		 intent.setData(Uri.parse(TAG));
		 PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmNumber, intent, PendingIntent.FLAG_NO_CREATE);  
		 if(pendingIntent != null){
			 Log.d(TAG, "cancel alarm " + alarmNumber);
			 // Cancelling through AlarmManager removes the alarm, so a repeating alarm with this
			 // request code stops firing.
			 alarmManager.cancel(pendingIntent);  
		 }else{
			 Log.d(TAG, "pendingIntent == null");
		 }
	 }
	 public void shownotification(Context context,String title,String msg){
			// The ticker string and the small icon are looked up by name. A missing resource
			// yields id 0.
			int new_notificationRid = context.getResources().getIdentifier("new_notification",
					"string", context.getPackageName());	
			int iconRid= context.getResources().getIdentifier(
					"icon", "drawable", context.getPackageName());	
	        NotificationManager barmanager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
	        // 使用NotificationCompat.Builder兼容低版本  
	        android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);  
	        mBuilder
	        .setAutoCancel(true)	//make sure the notification should be cleared once user click it
	        .setContentTitle(title) // 设置标题  
	        .setContentText(msg) // 设置具体的通告内容  
	        .setTicker(context.getString(new_notificationRid)) // status bar上显示   
	        .setWhen(System.currentTimeMillis()) 
	        .setOngoing(false) 	// 设置为false可以滑动删除不会自己删除
	        .setDefaults(Notification.DEFAULT_VIBRATE)
	        .setSmallIcon(iconRid);// 设置小的图标，左上角图标
	        Intent appIntent = new Intent(Intent.ACTION_MAIN);
	        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        Log.d(TAG, "show notify " + context.getPackageName());
	        appIntent.setComponent(new ComponentName(context, IndoorAct.class));
	        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share a single
	        // tap PendingIntent.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(contentIntent);  
	        // Notification id 0 is reused, so each alarm replaces the previous alarm notification
	        // instead of stacking. The media notification in Notifications uses id 1, so the two
	        // coexist.
	        barmanager.notify(0, mBuilder.build());   
	    }  
	 
	public PendingIntent getDefalutIntent(Context context,int flags){  
		 
	       // Wraps an empty Intent with request code 1 and the caller's flags.
	       PendingIntent pendingIntent= PendingIntent.getActivity(context, 1, new Intent(), flags);  
	       return pendingIntent;  
	   } 
	protected static boolean isTopActivity( Context activity ){
		String packageName = activity.getPackageName();
		ActivityManager activityManager = ( ActivityManager ) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested. The result is true when its top activity belongs
		// to this package, and false when the list is empty.
		List< ActivityManager.RunningTaskInfo > tasksInfo = activityManager.getRunningTasks(1);
		if( tasksInfo.size() > 0 ){
			Log.d(TAG, "---------------包名-----------" + tasksInfo.get(0).topActivity.getPackageName());
			if( packageName.equals(tasksInfo.get(0).topActivity.getPackageName()))
				return true;
		}
		return false;
	}
 
}
