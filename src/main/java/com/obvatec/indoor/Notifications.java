/*
 * Maintains one ongoing custom notification, id 1, with a play/pause panel, and keeps it in step
 * with audio playback through static state. The constructor must run first: it stores the static
 * context that every static method dereferences, and it registers the broadcast receiver for panel
 * taps. onAudioPlayed builds the notification on first use and otherwise edits the cached
 * RemoteViews and re-posts it. onAudioPaused only edits the views, and onAudioStopped removes
 * everything. A panel tap arrives as a broadcast, flips isPlaying, tells DPMediaPlayer to pause or
 * resume, and redraws the icon and label.
 */
package com.obvatec.indoor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvatec.mediaplayer.DPMediaPlayer;

public class Notifications {
	public Notifications(Context context) {
		mContext = context;
		initNotificationReceiver();
	}
	
	public static final int NOTIFICATION_PLAY_ID = 1;

	/**
	 * This value is both the int extra that identifies a panel tap and the request code of that
	 * broadcast PendingIntent.
	 */
	public static final int NOTIFICATION_PAUSE_ID = 2;

	public static final int REMOVENOTIFICATION = 0x03;
	
	public static final String ACTION_NOTIFICATION = "com.obvatec.indoor.action.notification";
	public static final String INTENT_NOTIFICATION_TAG = "indooraction";

	/**
	 * A non-null manager doubles as the flag that the notification is currently shown.
	 * clearAllNotify resets it to null.
	 */
	private static NotificationManager notificationManager = null;
	private static Notification notify=null;
	private static Context mContext=null;
	/**
	 * Starts true and tracks what the panel currently shows. Panel taps and the onAudio callbacks
	 * keep it in step.
	 */
	private static boolean isPlaying = true;
	public static void onAudioPlayed()
	{
		isPlaying = true;
		if ( null==notificationManager ){
			// The first play builds and posts the notification. Later calls mutate the cached
			// contentView and notify again with id 1, which updates the notification in place.
			showNotificationView();
		}
		else{
			int idp = mContext.getResources().getIdentifier(
					"paly_pause_icon", "id", mContext.getPackageName());
			int irp = mContext.getResources().getIdentifier(
					"music_notification_pause", "drawable", mContext.getPackageName());	    
			int idt = mContext.getResources().getIdentifier(
					"paly_pause_txt", "id", mContext.getPackageName());	
			// While audio plays, the panel shows the pause icon and the pause label.
			notify.contentView.setTextViewText(idt, "暂停播放");
		    notify.contentView.setImageViewResource(idp, irp);
		    notificationManager.notify(1, notify);
		}
	}
	
	public static void onAudioPaused()
	{	
		// A pause before any notification exists changes nothing, not even isPlaying.
		if ( null!=notificationManager ){
			isPlaying = false;
			int irp = mContext.getResources().getIdentifier(
					"music_notification_play", "drawable", mContext.getPackageName());	    
			int idp = mContext.getResources().getIdentifier(
					"paly_pause_icon", "id", mContext.getPackageName());	
			int idt = mContext.getResources().getIdentifier(
					"paly_pause_txt", "id", mContext.getPackageName());	
			notify.contentView.setTextViewText(idt, "恢复播放");
		    notify.contentView.setImageViewResource(idp, irp);
		    notificationManager.notify(1, notify);
		}
	}
	
	public static void onAudioStopped()
	{
		if ( null!=notificationManager ){
			 // cancelAll removes every notification this app posted, including the alarm
			 // notification with id 0, not just id 1.
			 clearAllNotify();
		}
	}

	// 接收通知栏上暂停/恢复播放按钮的广播
	public class NotificationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); // 获取intent的Action标志
			int idt = mContext.getResources().getIdentifier(
					"paly_pause_txt", "id", mContext.getPackageName());	
			int idp = mContext.getResources().getIdentifier(
					"paly_pause_icon", "id", mContext.getPackageName());	
		    int irp = mContext.getResources().getIdentifier(
					"music_notification_play", "drawable", mContext.getPackageName());	    
		    int irpa = mContext.getResources().getIdentifier(
					"music_notification_pause", "drawable", mContext.getPackageName());	    
			// A broadcast without the tag extra reads as 0 and lands in the default branch, which
			// does nothing.
			if (action.equals(ACTION_NOTIFICATION)) {
				int acttag = 0;
				acttag = intent.getIntExtra(INTENT_NOTIFICATION_TAG, 0);
				switch (acttag) {
				case NOTIFICATION_PAUSE_ID:
					Log.i("Indoor", "NOTIFICATION_PAUSE_ID");
					if ( null != notificationManager ) {
						// Toggle example: with isPlaying true, a tap calls controlAudioPlay(2, 0)
						// and shows the play icon with the resume label. The next tap calls
						// controlAudioPlay(1, 0) and restores the pause icon.
						if (isPlaying) {
							isPlaying = false;
							DPMediaPlayer.instance().controlAudioPlay(2, 0);
							notify.contentView.setTextViewText(idt, "恢复播放"); 
						    notify.contentView.setImageViewResource(idp, irp);
						    notificationManager.notify(1, notify);
						} else {
							isPlaying = true;
							DPMediaPlayer.instance().controlAudioPlay(1, 0);
							notify.contentView.setTextViewText(idt, "暂停播放"); 
						    notify.contentView.setImageViewResource(idp, irpa);
						    notificationManager.notify(1, notify);
						}	
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private NotificationBroadcastReceiver notificationReceiver = null;

	private void initNotificationReceiver() {
		notificationReceiver = new NotificationBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Notifications.ACTION_NOTIFICATION);
		Log.i("Indoor","notificationReceiver "+(notificationReceiver == null?"null":"not null"));
		Log.i("Indoor","intentFilter "+(intentFilter == null?"null":"not null"));
		// Dynamic registration with this action filter. Each constructed instance registers its
		// own receiver on mContext.
		mContext.registerReceiver(notificationReceiver, intentFilter);
	}

	public static void showNotificationView() {
		android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		// The layout's ll_parent region opens IndoorAct, and paly_pause_panel sends the
		// ACTION_NOTIFICATION broadcast tagged NOTIFICATION_PAUSE_ID.
		RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(),
				mContext.getResources().getIdentifier("music_notification", "layout", mContext.getPackageName()));

		Intent selfActivity = new Intent(mContext, IndoorAct.class);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
				selfActivity, 0);
		mRemoteViews.setOnClickPendingIntent(
				mContext.getResources().getIdentifier(
						"ll_parent", "id", mContext.getPackageName()), pIntent);

		// 暂停和恢复播放时的广播控制
		Intent playpauseIntent = new Intent(
				ACTION_NOTIFICATION);
		playpauseIntent.putExtra(INTENT_NOTIFICATION_TAG,
				NOTIFICATION_PAUSE_ID);
		// A fixed request code with FLAG_UPDATE_CURRENT keeps a single broadcast PendingIntent and
		// refreshes its extras on rebuild.
		PendingIntent intent_pause = PendingIntent.getBroadcast(mContext,
				NOTIFICATION_PAUSE_ID, playpauseIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(mContext.getResources()
				.getIdentifier("paly_pause_panel", "id", mContext.getPackageName()),
				intent_pause);
		// The builder-level content intent wraps an empty Intent. The actual tap targets come from
		// the RemoteViews click intents set above.
		mBuilder.setContent(mRemoteViews).setContentIntent(getDefalutIntent(Notification.FLAG_ONGOING_EVENT))
				.setWhen(System.currentTimeMillis()).setTicker("audio playing") 
				.setPriority(Notification.PRIORITY_DEFAULT).setOngoing(true)
				.setSmallIcon(mContext.getResources().getIdentifier(
						"icon", "drawable", mContext.getPackageName()));
		notify = mBuilder.build();
		// This assignment replaces all flags the builder set, leaving FLAG_ONGOING_EVENT as the
		// only flag, so the notification cannot be swiped away.
		notify.flags = Notification.FLAG_ONGOING_EVENT;  //设定为正在进行的通知
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, notify);
	}

	private static PendingIntent getDefalutIntent(int flags) {
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1,
				new Intent(), flags);
		return pendingIntent;
	}

	public static void clearAllNotify() {
		if ( null!=notificationManager ){
			notificationManager.cancelAll();
			// Nulling the manager makes the next onAudioPlayed rebuild and re-post the
			// notification from scratch.
			notificationManager = null;
		}
	}
}
