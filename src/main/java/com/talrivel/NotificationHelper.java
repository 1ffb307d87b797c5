/*
 * Schedules local notifications through AlarmManager and shows them later with a
 * launcher-icon-matched large icon and tap target, and switches the app's launcher icon by
 * enabling one activity component and disabling the rest. A scheduled notification lives in two
 * places: an alarm keyed by basebroadcastRequestCode plus nid, and a JSON record in the
 * "YuNotification" preferences keyed by the nid as text. showNotification shows a record only if
 * it still exists and its trigger time has passed, and it deletes the record first, so each record
 * is shown at most once. The static icon maps are filled by initComponentNames, which init runs
 * and which should run before icons are resolved.
 */
package com.talrivel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NotificationHelper {
    public static String TAG = "NotificationHelper";

    public static final String CHANNEL_ID = "channel_0";
    /** The broadcast action of a scheduled notification; the manifest's NotificationReceiver takes it. */
    private static final String ACTION_NOTIFICATION = "com.talrivel.ACTION_Notification";
	/**
	 * Notification kinds stored in each record; a TYPE_BACKGROUND notification is dropped instead
	 * of shown while the app is in the foreground.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_BACKGROUND = 1;
	/**
	 * Offset added to nid to form the broadcast request code, for example nid 5 gives request code
	 * 30005.
	 */
	public static int basebroadcastRequestCode = 30000;

    /**
     * Maps a large-icon drawable resource ID to the launcher component that shares that icon; the
     * keys are resource IDs, not notification IDs.
     */
    static Map<Integer, ComponentName> allComponentNames = new HashMap<Integer, ComponentName>();
	/**
	 * The non-null components of allComponentNames, kept in insertion order; duplicates collapse
	 * because it is a set.
	 */
	static final Set<ComponentName> allIconComponents = new LinkedHashSet<>();
    // 初始化 NotificationHelper
    public static void init(Context context) {
		// The icon maps are filled before the channel is made, so later icon lookups have entries.
		initComponentNames(context);
        createNotificationChannel(context);
    }

	public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,
				"SSRPG",
				NotificationManager.IMPORTANCE_HIGH
			);
			channel.setDescription("SSRPG notifications");
			channel.setShowBadge(false);
			// Creating a channel whose ID already exists does not change its importance, so later
			// calls here are harmless.
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
        }
    }
	
	public static void clearAllNotifications(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Removes only notifications already shown; pending alarms and stored records are not
        // touched.
        notificationManager.cancelAll(); // 取消所有通知
    }

	public static void cancelScheduledNotification(Context context, int nid) {
        Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction(ACTION_NOTIFICATION);
        // The action and the request code, basebroadcastRequestCode plus nid, are the same as in
        // scheduleNotification, so each nid has its own alarm slot. FLAG_IMMUTABLE is required on
        // Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, basebroadcastRequestCode+nid, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            if (alarmManager != null) {
				alarmManager.cancel(pendingIntent);
                // Deleting the record as well means that if the alarm still fires, or
                // getAndShowNotifications runs, showNotification finds no record and shows
                // nothing.
                clearNoShowNid(context, nid);
            }
        }
    }

	public static String getNoShowNid(Context pContext, int nid){
		SharedPreferences p = pContext.getSharedPreferences("YuNotification", Context.MODE_PRIVATE);
		// Returns the stored JSON record or null; a non-null result is the marker that this nid is
		// still pending.
		return p.getString("" + nid, null);
	}

	public static void clearNoShowNid(Context pContext, int nid){
		pContext.getSharedPreferences("YuNotification", Context.MODE_PRIVATE).edit().remove("" + nid).apply();
	}

	/**
	 * Stores the record under the nid as text, so scheduling the same nid again overwrites the
	 * earlier record; the message goes under the key "msg".
	 */
	public static void setNoShowNid(Context pContext, int type, String title, String msg, int nid, long triggerTime){
		SharedPreferences.Editor editor = pContext.getSharedPreferences("YuNotification", Context.MODE_PRIVATE).edit();
		JSONObject obj = new JSONObject();
		try {
			obj.put("title", title);
			obj.put("msg", msg);
			obj.put("type", type);
			obj.put("nid", nid);
			obj.put("triggerTime", triggerTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.putString("" + nid, obj.toString());
		editor.apply();
	}

    // 调度定时通知
    public static void scheduleNotification(Context context, int type, String title, String message, int nid, int delay) {
		// delay is in seconds and the 1000L makes the product a long, for example delay 60 gives
		// now plus 60000 ms without int overflow.
		long triggerTime = System.currentTimeMillis() + delay * 1000L;
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("type", type);
        intent.putExtra("nid", nid);
        intent.putExtra("triggerTime", triggerTime);
		intent.setAction(ACTION_NOTIFICATION);

        // With FLAG_UPDATE_CURRENT the extras of an existing intent for this nid are replaced, and
        // AlarmManager.set with a matching PendingIntent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, basebroadcastRequestCode+nid, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		// The record is written before the alarm is set and whatever AlarmManager returns, so
		// getAndShowNotifications can still show it once it is due.
		setNoShowNid(context, type, title, message, nid, triggerTime);
        if (alarmManager != null) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

	/**
	 * Walks every stored record; those not yet due are skipped by showNotification and stay stored
	 * for a later pass.
	 */
	public static void getAndShowNotifications(Context pContext){
		SharedPreferences pref = pContext.getSharedPreferences("YuNotification", Context.MODE_PRIVATE);
		Map<String,?> records = pref.getAll();
		//遍历Map
		for(Map.Entry<String,?> entry : records.entrySet()){
			String record = entry.getValue().toString();
			showNotification(pContext, record);
		}
	}

	public static void showNotification(Context pContext, String record){
		if(record != null){
			try{
				JSONObject obj = new JSONObject(record);
				String title = obj.getString("title");
				String message = obj.getString("msg");
				int nid =  obj.getInt("nid");
				int type =  obj.getInt("type");
				long triggerTime = obj.getLong("triggerTime");
				// Rebuilds a notification from its stored record. A record that cannot be parsed is
				// logged and skipped.
				showNotification(pContext, type, title, message, nid, triggerTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Counts the app as foreground only when a process named exactly as the package has
     * IMPORTANCE_FOREGROUND; any failure to get the list yields false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			  if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    // 显示系统通知
	public static void showNotification(Context context, int type, String title, String message, int nid, long triggerTime) {
		// Shows nothing when the record is gone, because it was cancelled or already shown, or
		// when the trigger time is still in the future.
		if(getNoShowNid(context, nid) == null || triggerTime > System.currentTimeMillis()){
			return;
		}
        // The record is removed before the foreground check, so a background-type notification
        // suppressed here is not retried later.
        clearNoShowNid(context, nid);
        // 检查应用是否在前台
		if(type == TYPE_BACKGROUND && isAppInForeground(context)){
			Log.w(TAG, "showNotification isAppInForeground return");
			return;
		}
		// The large icon follows whichever launcher component is enabled, and the tap opens that
		// same component through the map.
		int largeIconResId = getActiveComponentName(context);
		ComponentName aComponentName = allComponentNames.get(largeIconResId);
        // 创建通知意图
        Intent intent = new Intent();
        intent.setComponent(aComponentName);
        // Request code 0 is shared by every notification, so with FLAG_UPDATE_CURRENT they all
        // reuse one activity PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon_small)
			.setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
		builder.setLargeIcon(largeIcon);
        // 标题为空时不设置标题
        if (!title.isEmpty()) {
			builder.setContentTitle(title);
        }
        // 显示通知
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // nid is also the notification ID, so a new notification with the same nid replaces the
        // one already shown.
        notificationManager.notify(nid, builder.build());
    }

	/**
	 * Rebuilds both static maps from scratch, seven icon resources each paired with an activity in
	 * this package, and then refreshes the icon set from them.
	 */
	public static void initComponentNames(Context context){
		allComponentNames.clear();
		allComponentNames.put(R.drawable.notification_icon_large128_gameactivity, new ComponentName(context.getPackageName(), "com.talrivel.GameActivity"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon1, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon1"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon2, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon2"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon3, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon3"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon4, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon4"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon5, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon5"));
        allComponentNames.put(R.drawable.notification_icon_large128_alternateicon6, new ComponentName(context.getPackageName(), "com.talrivel.AlternateIcon6"));
		rebuildIconComponents(context);
	}
	
	private static void rebuildIconComponents(Context context){
		allIconComponents.clear();
		for(ComponentName aComp : allComponentNames.values()){
			if(aComp != null && aComp.getClassName() != null){
				allIconComponents.add(aComp);
			}
		}
	}
	
	/**
	 * Returns the resource key of the first component whose setting is explicitly enabled, in
	 * HashMap iteration order; a component left in its default state does not match, and with no
	 * match the GameActivity icon is returned.
	 */
	public static int getActiveComponentName(Context context){
		PackageManager pm = context.getPackageManager();
		for(Map.Entry<Integer, ComponentName> aEntry : allComponentNames.entrySet()) {
			Integer largeIconResId = aEntry.getKey();
			ComponentName aComponentName = aEntry.getValue();
			int state = pm.getComponentEnabledSetting(aComponentName);
			if(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
				Log.w(TAG, "getActiveComponentName getPackageName:" + aComponentName.getPackageName() +
					" getClassName:" + aComponentName.getClassName() +
					" getShortClassName:" + aComponentName.getShortClassName());
				return largeIconResId;
			}
		}
		return R.drawable.notification_icon_large128_gameactivity;
	}
	
	/**
	 * Makes one launcher component active: every known icon component except the target is
	 * disabled and the target is enabled, for example "AlternateIcon3" becomes
	 * "com.talrivel.AlternateIcon3". DONT_KILL_APP keeps the running process alive while the
	 * settings change.
	 */
	public static void changeAppIconMainThread(String activeIconClassName, Context context){
		Log.w(TAG, "changeAppIconMainThread:"+activeIconClassName + " getPackageName:" + context.getPackageName());
		final PackageManager pm = context.getPackageManager();
		// A null, empty or "nil" name selects GameActivity. A name without a dot is taken as a
		// class in com.talrivel.
		if (activeIconClassName == null || activeIconClassName.isEmpty() || activeIconClassName.equals("nil")) {
			activeIconClassName = "GameActivity";
		}
		try {
			final String aClassPath;
			if(activeIconClassName.contains(".")){
				aClassPath = activeIconClassName;
			}else{
				aClassPath = "com.talrivel." + activeIconClassName;
			}
			ComponentName aFindComponent = null;
			// Fills the sets if init has not run, so the loop below has components to disable.
			if(allIconComponents.isEmpty()){
				initComponentNames(context);
			}
			// 禁用其他图标组件，只启用目标组件
			for (ComponentName aIconComp : allIconComponents) {
				if(aIconComp == null || aIconComp.getClassName() == null || aIconComp.getClassName().isEmpty()){
					continue;
				}
	            if(aIconComp.getClassName().equals(aClassPath)){
					aFindComponent = aIconComp;
				}else{
					pm.setComponentEnabledSetting(aIconComp,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
			// A target not among the known components is still enabled under this package, while
			// every known one has already been disabled.
			if(aFindComponent == null){
				aFindComponent = new ComponentName(context.getPackageName(), aClassPath);
			}
			pm.setComponentEnabledSetting(aFindComponent,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Log.e(TAG, "changeAppIconMainThread error");
            e.printStackTrace();
			// After any failure GameActivity is enabled again, so a launcher entry is left
			// enabled.
			pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.talrivel.GameActivity"),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
        }
	}
}
