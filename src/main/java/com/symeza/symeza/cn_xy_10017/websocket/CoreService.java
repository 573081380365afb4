/*
 * Keeps one socket.io connection open for the logged-in user, logs in over it, and turns server
 * pushes into notifications, sounds, vibration, broadcasts and activity launches. onCreate builds
 * the shared Notification and calls startService, which calls connectSocket. connectSocket takes a
 * partial wake lock and connects asynchronously with this service as the IOCallback. onConnect
 * sends the login package. "loginCallBack" replies then set isLogined, retry the login, or clear
 * the user key, and every other event goes through serverPushMessageToMe to showNotification or
 * progressNewDispatchEvent. Connection state lives in static fields that other classes can read. A
 * failure within 7 s of a connect attempt may switch the server URL and reconnect.
 */
package com.symeza.symeza.cn_xy_10017.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_xy_10017.SymeZa;
import com.symeza.symeza.cn_xy_10017.SymeZaUtil;
import com.symeza.symeza.cn_xy_10017.R;
import com.symeza.symeza.cn_xy_10017.StringUtil;
import com.symeza.symeza.cn_xy_10017.base.EmptyService;
import com.symeza.symeza.cn_xy_10017.main.Content;
import com.symeza.symeza.cn_xy_10017.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_xy_10017.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_xy_10017.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_xy_10017.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_xy_10017.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_xy_10017.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_xy_10017.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound, sticky service whose IOCallback methods are driven by the socket.io client. Login flags
 * and the static socket are shared process-wide. Sound, wake-lock and Notification state live in
 * the instance. The MediaPlayer listener methods have empty bodies.
 */
public class CoreService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IOCallback {
	private static final String TAG = CoreService.class.getSimpleName();
	/**
	 * Used only by postLocationNotice. Push events post under their own fixed ids, 100 to 110, so
	 * a location notice never replaces one of them.
	 */
	private static final int ID_NOTIFICATION = 1;
	/**
	 * One Notification object is created in onCreate and then changed and re-posted for every
	 * event. Ticker, time and defaults set for one event stay until the next event overwrites
	 * them, so it must not be touched before onCreate.
	 */
	public Notification notification;
	public NotificationManager notificationManager;
	/**
	 * These are compared in showNotification and progressDeliveryTaskAcceptedEvent against
	 * progressStatus's result, and they choose what tapping a notification opens.
	 */
	public static final int STATUS_ON_PROGRESS = 0;
	public static final int STATUS_BACKGROUND = 1;
	public static final int STATUS_FRONT = 2;
	/**
	 * Static so that sendMessageStatic can emit without a bound instance. onError and onDisconnect
	 * set it to null, and connectSocket replaces it.
	 */
	public static SocketIO socketStatic = null;
	/**
	 * isLogining blocks overlapping connectSocket calls from the connect attempt until a login
	 * reply arrives. isLogined becomes true only on a "global.success" login reply.
	 */
	public static boolean isLogining = false;
	public static boolean isLogined = false;
	/**
	 * Formats the notification subtitle as month-day and 24-hour time. The one static instance is
	 * shared by every notification path.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	/**
	 * Set true in onCreate and onStartCommand, and false in onDestroy.
	 */
	public static boolean CoreServiceIsAlive = false;
	/**
	 * Epoch milliseconds of the last event sound, the last real-time broadcast and the last order
	 * broadcast. They start at 0, so the first event always passes its 30 s gap.
	 */
	private static long last_sound_play_time = 0;
	private static long last_get_arround_person_time = 0;
	private static long last_get_order_taxi_time = 0;
	private MediaPlayer mV2NewDispatchSound;
	/**
	 * Each gap is 30 000 ms. For example, a sound played at 0 s blocks the sound of an event at 20
	 * s, and an event at 30 s plays again because the check is >=.
	 */
	private static final long SOUND_PLAY_GAP = 1000 * 30;
	private static final long GET_ARROUND_PERSON_GAP = 1000 * 30;
	private static final long GET_ORDER_TAXI_TIME = 1000 * 30;
	/**
	 * The reconnect receiver is registered with the socketevent permission, so only senders
	 * holding that permission reach it.
	 */
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_xy_10017.reconnectsocket";
	/**
	 * Milliseconds to sleep before resending the login package after a retryable login reply.
	 */
	private static final int RECONNECT_TIMEOUT = 2000;
	private ReconnectSocketListener mReconnectListener;
	/**
	 * A window of 7000 ms measured from mConnectTime. Only failures inside it may trigger a URL
	 * switch in changeSocketUrl.
	 */
	private static final double CONNECT_DISCONNECT_GAP_TIME = 7 * 1000;
	/**
	 * mSocketIsDisConnected lets changeSocketUrl act once per attempt, even if both onError and
	 * onDisconnect fire. mCanConnect turns true in onConnect and then blocks URL switching for
	 * that connection. mConnectTime is stamped when an attempt starts and again on connect.
	 */
	private boolean mSocketIsDisConnected;
	private long mConnectTime;
	private boolean mCanConnect;

	/**
	 * A plain method, not Context.startService. It reconnects only when there is no socket or the
	 * user is not logged in, and connectSocket itself then drops the call if a login is in
	 * progress.
	 */
	public void startService() {
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService startService");
		}
		if (socketStatic == null || !isLogined) {
			connectSocket();
		}
	}
	
	/**
	 * A partial wake lock held from a connect attempt until onError or onDisconnect releases it.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Needs a user model with a non-empty key and no attempt already in progress. It swaps the
	 * wake lock, tears down any old socket, builds a new one from SymeZaUtil.socketUrl, resets the
	 * switch flags and starts the asynchronous connect. The result arrives through onConnect,
	 * onError or onDisconnect.
	 */
	public void connectSocket() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
		} else {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "connectSocket");
			}
			if (!isLogining) {
				// Any lock left from an earlier attempt is released first, so at most one partial
				// lock is held through mWakeLock.
				if(mWakeLock != null){
					mWakeLock.release();
					mWakeLock = null;
				}
				
				 PowerManager pm =(PowerManager)getSystemService(Context.POWER_SERVICE);
				 mWakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				 mWakeLock.acquire();				
				
				isLogining = true;

				try {
					// The old socket is disconnected before the field is replaced, so only one
					// live connection is tracked.
					if (socketStatic != null) {
						socketStatic.disconnect();
						socketStatic = null;
					}
					socketStatic = new SocketIO(SymeZaUtil.socketUrl);
				} catch (Exception ex) {
					// A construction failure clears the guard so that a later call can retry. If
					// the old socket was already nulled, the connect step below is skipped.
					isLogining = false;
					Log.e(TAG, "create socket error : " + ex.getMessage());
				}

				if (socketStatic != null) {
					try {
						// Stamped before connect so that changeSocketUrl can measure the 7 s
						// window from the start of the attempt.
						mConnectTime = new Date().getTime();
						mSocketIsDisConnected = false;
						// Stays false until onConnect, which keeps URL switching possible for this
						// attempt.
						mCanConnect = false;
						socketStatic.connect(this);
					} catch (Exception ex) {
						isLogining = false;
						Log.e(TAG, "socket connect error : " + ex.getMessage()
								+ ", socket : " + socketStatic);
					}
				}
			}
		}
	}

	/**
	 * Only logs. Server data is handled through named events in on().
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + json.toString());
		}
	}

	/**
	 * Only logs, like the JSON variant.
	 */
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + data);
		}
	}

	/**
	 * Clears every login flag and the static socket so that startService and connectSocket will
	 * build a fresh connection. It releases the wake lock and then lets changeSocketUrl decide on
	 * an immediate retry.
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
		
		changeSocketUrl();
	}

	@Override
	public void onDisconnect() {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "Socket disconnect!!!");
		}
		isLogining = false;
		isLogined = false;
		socketStatic = null;
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
		
		changeSocketUrl();
	}
	
	/**
	 * Acts only on the first failure of an attempt that never reached onConnect. For example, an
	 * attempt at 0 s that fails at 3 s switches URL and reconnects, while one failing at 9 s does
	 * nothing. connectSocket resets the flags, so repeated switching is bounded only by
	 * couldChangeSocketUrl.
	 */
	private void changeSocketUrl(){
		if(!mSocketIsDisConnected && !mCanConnect){
			mSocketIsDisConnected = true;
			if(new Date().getTime() - mConnectTime < CONNECT_DISCONNECT_GAP_TIME){//连接后7秒内失败的
				if(SymeZaUtil.couldChangeSocketUrl()){
					SymeZaUtil.changeSocketUrl();
					
					//再次连接socket
					connectSocket();
				}
			}
		}
	}

	@Override
	public void onConnect() {
		isLogining = true;
		mSocketIsDisConnected = false;
		mCanConnect = true;
		mConnectTime = new Date().getTime();// 记录连接成功时的时间
		sendLoginPackage();
	}

	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		if (SymeZaUtil.isDebug && args != null && args.length > 0) {
			Log.e(TAG, "on:" + args[0].toString());
		}

		if (args != null && args.length > 0) {
			try {
				serverPushMessageToMe(event, args[0]);
			} catch (Exception e) {
				Log.e(TAG, "string to json error : " + e.getMessage());
			}
		}
	}

	/**
	 * Emits are dropped without notice while the socket is null or not connected.
	 */
	public void sendMessage(String method, JSONObject jo) {
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(method, jo);
		}
	}
	
	/**
	 * Static twin of sendMessage for callers without a bound instance, with the same drop rule.
	 */
	public static void sendMessageStatic(String method, JSONObject jo) {
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(method, jo);
		}
	}

	/**
	 * Routes by event name. "loginCallBack" carries the login result, "UUL_CB" carries a
	 * location-update result, and any other name must carry a JSON array of push entries.
	 */
	private void serverPushMessageToMe(String event, Object object) {
		if ("loginCallBack".equals(event)) {
			String msg = (String) object;

			// indexOf > 0 counts only a match after the first character. A reply that is exactly
			// "global.socket.exception" fails this test and reaches the JSON branch below.
			if (!StringUtil.isEmpty(msg)
					&& msg.indexOf("global.socket.exception") > 0) {

				try {
					// The sleep blocks the thread that delivered the event for 2 s before the
					// login is sent again, and isLogining stays true meanwhile.
					Thread.sleep(RECONNECT_TIMEOUT);
					sendLoginPackage();
				} catch (Exception e) {
					Log.e(TAG, "get login result json error : " + e.getMessage());
				}
			} else {
				// Cleared before parsing, so connectSocket can run again whatever the reply turns
				// out to be.
				isLogining = false;

				try {
					JSONObject joLoginResult = new JSONObject(msg);
					// When both keys are present, "message" wins over "msg". A reply with
					// messageType is left to the branch below.
					if ((joLoginResult.has("msg") || joLoginResult.has("message"))
							&& !joLoginResult.has("messageType")) {
						// Replies without messageType: success marks the login, "0" and the
						// exception text retry, and unlogon or an invalid key end the session.
						try {
							String message = "";
							if(joLoginResult.has("message")){
								message = joLoginResult.getString("message");
							}else if(joLoginResult.has("msg")){
								message = joLoginResult.getString("msg");
							}
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, message);
							}

							if ("global.success".equals(message)) {// 登陆成功
								if (SymeZaUtil.isDebug) {
									Log.e(TAG, "socket login success!!!");
								}
								
								isLogined = true;
							} else if ("0".equals(message)) {// 重新登陆
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("global.socket.exception"
									.equals(message)) {// 重新登陆
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("mobileapp.user.unlogon".equals(message) || 
									"global.key.invalid".equals(message)) {// 用户已经注销，不需再登陆
								// Dropping the user model makes connectSocket and sendLoginPackage
								// refuse to run until a new model with a key is set elsewhere. The
								// broadcast needs the socketevent permission to be received.
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel = null;

								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.symeza.symeza.cn_xy_10017.socket_logout");

								// The flag is set only above API level ECLAIR_MR1, the same check
								// used by the other broadcasts.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
									broadcastIntent
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								sendBroadcast(
										broadcastIntent,
										"com.symeza.symeza.cn_xy_10017.socketevent");
							}
						} catch (Exception e) {
							Log.e(TAG, "get login result json error : " + e.getMessage());
						}
					} else if(joLoginResult.has("messageType")){
						// Of the replies that carry messageType, only unlogon is acted on. It
						// disconnects the socket, which leads to onDisconnect, and clears the key
						// but keeps the user model.
						try {
							String message = "";	
							if(joLoginResult.has("message")){
								message = joLoginResult.getString("message");
							}else if(joLoginResult.has("msg")){
								message = joLoginResult.getString("msg");
							}
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, message);
							}

							if ("mobileapp.user.unlogon".equals(message)) {// 用户已经注销，不需再登陆
								isLogined = false;
								socketStatic.disconnect();
								SymeZaUtil.userModel.setKey("");
							}
						} catch (Exception e) {
							Log.e(TAG, "get login result json error : " + e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			}
		} else if ("UUL_CB".equals(event)) {
			// The payload is parsed as a JSON object. A parse failure or failed cast is logged and
			// no location notice is posted.
			JSONObject joUL;
			try {
				joUL = new JSONObject((String) object);
				updateLocationPush(joUL);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else if ("UUL_CB".equals(event)) {
			JSONObject joUL;
			try {
				joUL = new JSONObject((String) object);
				updateLocationPush(joUL);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {
			// Any non-empty batch vibrates once with the pattern: wait 100 ms, buzz 1000, wait
			// 200, buzz 1000, wait 300, buzz 1000. A repeat index of -1 means no repeat.
			try {
				JSONArray batch = new JSONArray((String) object);
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "serverPushMessageToMe : " + batch.toString());
				}

				if (batch != null && batch.length() > 0) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {100, 1000, 200, 1000, 300, 1000};
					vibrator.vibrate(pattern, -1);

					// Entries are walked from last to first. Because one try wraps the whole loop,
					// an entry that is not a JSONObject or lacks a string value stops the
					// remaining, earlier entries.
					for (int i = batch.length() - 1; i >= 0; i--) {
						JSONObject entry = (JSONObject) batch.get(i);
						// An entry with both type and msg becomes a notification. One with only a
						// type is handled only if it is NEW_DELIVERY_TASK, and all others are
						// ignored.
						if (entry.has("type") && entry.has("msg")) {
							showNotification(entry.getString("type"),
									entry.getString("msg"), entry);
						}else if(entry.has("type")){
							//新的任务
							if("NEW_DELIVERY_TASK".equals(entry.getString("type"))){
								progressNewDispatchEvent(entry);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}

	/**
	 * 处理定位更新的回调
	 * 
	 * @param joUL
	 */
	private void updateLocationPush(JSONObject joUL) {
		// "1" counts as success. Unlogon or an invalid key clears the key and broadcasts a logout,
		// but unlike the login path it keeps the user model. Any other text, or neither key,
		// alerts an update error.
		if (joUL.has("msg") || joUL.has("message")) {
			try {
				String msg = "";
				if(joUL.has("message")){
					msg = joUL.getString("message");
				}else if(joUL.has("msg")){
					msg = joUL.getString("msg");
				}
				
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "updateLocationPush result : " + msg);
				}
				if ("1".equals(msg)) {// 更新成功
					updateLocationSuccess();
				} else {
					if ("mobileapp.user.unlogon".equals(msg) || 
							"global.key.invalid".equals(msg)) {// 用户已经注销，不需再登陆
						SymeZaUtil.userModel.setKey("");
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.symeza.symeza.cn_xy_10017.socket_logout");

						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
							broadcastIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						sendBroadcast(
								broadcastIntent,
								"com.symeza.symeza.cn_xy_10017.socketevent");
					} else {
						alertLocationUpdateError();
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		} else {
			alertLocationUpdateError();
		}
	}

	/**
	 * 定位信息更新成功
	 */
	private void updateLocationSuccess() {
		// Copies the current position into the old-position fields and stamps
		// StaticUtil.lastTimeForUpdateLocationError. That stamp also delays the error sound: after
		// a success at 0 s, an error at 10 s posts its notice silently, while one at 40 s also
		// plays the sound.
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel
				.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel
				.getMyLongitude());
		StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();

		updateLastTimeNotify();
	}

	/**
	 * 更新上次定位时间的notify
	 */
	private void updateLastTimeNotify() {
		// Posts the "last update" notice under ID_NOTIFICATION with the current time as subtitle.
		postLocationNotice(R.string.location_last_update);
	}

	/**
	 * 定位更新失败的提示
	 */
	private void alertLocationUpdateError() {
		postLocationNotice(R.string.location_update_failed);

		// Played under playSound's voice-setting and silent-ringer rules, at most once per
		// SOUND_PLAY_GAP since the last error sound.
		SharedPreferences sp = getSharedPreferences("systemsettingvoicefile", MODE_PRIVATE);
		// The voice setting defaults to "novoice" when unset, so with no saved setting the sound
		// may play.
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if ("novoice".equals(sp.getString("systemsettingvoicekey", "novoice"))
				&& mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& new Date().getTime() - StaticUtil.lastTimeForUpdateLocationError >= SOUND_PLAY_GAP) {
			// The player is created once and reused. MediaPlayer.create returns null when it
			// cannot prepare the resource, hence the second check.
			if (locationUpdateFailedSound == null) {
				locationUpdateFailedSound = MediaPlayer.create(this, R.raw.location_update_failed);
			}
			if (locationUpdateFailedSound != null) {
				locationUpdateFailedSound.start();
				// The timestamp and count change only when playback actually started, so a failed
				// create leaves the 30 s gap untouched.
				StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
				StaticUtil.update_location_error_sound_played_count++;
			}
		}
	}

	/**
	 * Posts notification ID_NOTIFICATION with the given title and the current time.
	 */
	private void postLocationNotice(int titleId) {
		// Cancelling before notify under the same id makes the notice alert again with its new
		// ticker instead of updating silently. A tap targets EmptyService.
		String title = getString(titleId);
		notification.tickerText = title;
		notification.when = new Date().getTime();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(
				this, EmptyService.class), 0);
		notificationManager.cancel(ID_NOTIFICATION);
		notification.setLatestEventInfo(this, title, dateformat.format(new Date()),
				contentIntent);
		notificationManager.notify(ID_NOTIFICATION, notification);
	}

	private void showNotification(String eventType, String msg, JSONObject jo) {
		try {
			// Wakes the screen and lifts the keyguard briefly before notifying. Failures here are
			// only logged, so the notification is still posted.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire();

			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();

			wl.release();
			// The keyguard is lifted only while the wake lock is held, as for a new dispatch.
			kl.reenableKeyguard();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// Shared fields of the Notification are set before branching, so every branch posts the
		// same ticker and time with its own title and intent.
		String curDateStr = dateformat.format(new Date());
		notification.tickerText = msg;
		// Clearing defaults leaves no system sound, vibration or lights on the notification. Sound
		// comes from playSound and vibration from the batch handler.
		notification.defaults = 0;
		notification.when = new Date().getTime();
		// Sound is tried for every event type before branching; only a type with a sound of its
		// own starts playSound's 30 s gap.
		playSound(eventType);

		// The status of the screen tied to this event type chooses where a tap leads, and for the
		// real-time types whether a broadcast goes out.
		int runningStatus = progressStatus(eventType);
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "progressStatus : " + runningStatus);
		}

		if ("SYSTEM_NOTIFY".equals(eventType)) {// 系统通知
			processSystemMessage(jo);
		} else if ("NEW_REAL_TIME_TAXI".equals(eventType)) {// 寻客
			PendingIntent contentIntent = null;
			// ON_PROGRESS opens SymeZa and BACKGROUND reopens Content as single-top. FRONT points
			// the tap at EmptyService and broadcasts newrealtimetaxi instead. Any other status
			// leaves the content intent null.
			switch (runningStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				// The three real-time types share last_get_arround_person_time. For example, a
				// taxi event that broadcasts at 0 s suppresses the broadcast of a driver event at
				// 10 s.
				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.symeza.symeza.cn_xy_10017.newrealtimetaxi");
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(broadcastIntent,
							"com.symeza.symeza.cn_xy_10017.socketevent");

					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			// Each event type has its own id, so different types show side by side while a repeat
			// of one type replaces its earlier notice.
			notificationManager
					.cancel(106);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					106, notification);
		} else if ("NEW_REAL_TIME_DRIVER".equals(eventType)) {// 寻司机
			// Same status handling as NEW_REAL_TIME_TAXI, under id 105 with the newrealtimedriver
			// action.
			PendingIntent contentIntent = null;
			switch (runningStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.symeza.symeza.cn_xy_10017.newrealtimedriver");
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(broadcastIntent,
							"com.symeza.symeza.cn_xy_10017.socketevent");

					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager
					.cancel(105);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					105, notification);
		} else if ("NEW_REAL_TIME_RIDER".equals(eventType)) {// 寻乘客
			// Same status handling again, under id 104 with the newrealtimerider action.
			PendingIntent contentIntent = null;
			switch (runningStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.symeza.symeza.cn_xy_10017.newrealtimerider");
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(broadcastIntent,
							"com.symeza.symeza.cn_xy_10017.socketevent");

					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager
					.cancel(104);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					104, notification);
		} else if ("NEW_RIDE_CALL".equals(eventType)) {// 有车来接

			// In BACKGROUND the tap opens Content with ACTION_MAIN and FLAG_UPDATE_CURRENT. In
			// FRONT the newridecall broadcast goes out on every event, with no 30 s gap.
			PendingIntent contentIntent = null;
			switch (runningStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent goHomeIntent = new Intent(getApplicationContext(),
						Content.class);
				goHomeIntent.setAction(Intent.ACTION_MAIN);

				contentIntent = PendingIntent.getActivity(this, 0,
						goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.symeza.symeza.cn_xy_10017.newridecall");
				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(broadcastIntent,
						"com.symeza.symeza.cn_xy_10017.socketevent");

				break;
			}
			notificationManager
					.cancel(103);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					103, notification);
		} else if ("NEW_RESERVE".equals(eventType)) {// 乘客创建约车订单(司机的订单页)
			// Order events do not depend on runningStatus. A tap targets EmptyService, and the
			// broadcast is held to the order gap through last_get_order_taxi_time.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), 0);

			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.symeza.symeza.cn_xy_10017.ridercreateorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(broadcastIntent,
						"com.symeza.symeza.cn_xy_10017.socketevent");

			}
			notificationManager
					.cancel(100);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					100,
					notification);
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {// 司机抢单成功(乘客的约车页)
			// Posted under id 107 with the drivergradorder broadcast, under the same order gap.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), Intent.FLAG_ACTIVITY_SINGLE_TOP);

			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.symeza.symeza.cn_xy_10017.drivergradorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(broadcastIntent,
						"com.symeza.symeza.cn_xy_10017.socketevent");

			}
			notificationManager
					.cancel(107);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					107,
					notification);
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {// 乘客取消订单(司机和乘客的约车页)
			PendingIntent contentIntent = null;
			// User type 2, marked as driver in playSound, gets ridercancelorder, and every other
			// type gets drivercancelorder. Both post under id 101.
			if (2 == SymeZaUtil.userModel.getUserType()) {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.symeza.symeza.cn_xy_10017.ridercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(broadcastIntent,
							"com.symeza.symeza.cn_xy_10017.socketevent");
				}
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.symeza.symeza.cn_xy_10017.drivercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(broadcastIntent,
							"com.symeza.symeza.cn_xy_10017.socketevent");
				}
			}
			notificationManager
					.cancel(101);
			notification.setLatestEventInfo(this, msg, curDateStr,
					contentIntent);
			notificationManager.notify(
					101, notification);
		} else if("DELIVERY_TASK_ACCEPTED".equals(eventType)){//V2抢单成功
			// The V2 task events below, except DELIVERY_TASK_ROBBED and NEW_EVENT, post under the
			// shared id 108, so each replaces the last task notice. An unmatched type posts
			// nothing, after the sound and wake steps have already run.
			progressDeliveryTaskAcceptedEvent(runningStatus, msg, curDateStr);
		} else if("DELIVERY_TASK_ROBBED".equals(eventType)){//V2单被抢
			progressTaskGrabedByOtherEvent(runningStatus, msg, curDateStr, jo);
		} else if("TASK_CANCELED".equals(eventType)){//V2任务被取消
			progressTaskCanceledEvent(runningStatus, msg, curDateStr);
		} else if("TASK_FINISHED".equals(eventType)){   //任务结束
			progressTaskFinishedEvent(runningStatus, msg, curDateStr, jo);
		} else if("TASK_ARRIVED_START_POINT".equals(eventType)){//到达乘客出发地
			progressTaskDriverAtRiderFromPlaceEvent(runningStatus, msg, curDateStr, jo);
		} else if("TASK_STARTED".equals(eventType)){//行程开始
			progressTaskRiderOnCar(runningStatus, msg, curDateStr, jo);
		} else if("TASK_RESUME_WAITING_RIDER".equals(eventType)){//司机误点把乘客拉走后的继续行程
			progressTaskDriverWrongPressRiderOnCar(runningStatus, msg, curDateStr, jo);
		} else if("NEW_EVENT".equals(eventType)){//新事件
			progressNewEvent(runningStatus, msg, curDateStr, jo);
		}
	}
	
	/**
	 * Uses the entry's own msg as the title and skips an empty one. It posts under id 110, and a
	 * tap targets EmptyService with ACTION_MAIN.
	 */
	private void processSystemMessage(JSONObject jo){//处理系统消息
		if(jo != null && jo.has("msg")){
			try{
				String msg = jo.getString("msg");
				if(StringUtil.isEmpty(msg)){
					return;
				}
				
				Intent goHomeIntent = new Intent(getApplicationContext(),
						EmptyService.class);
				goHomeIntent.setAction(Intent.ACTION_MAIN);

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				String curDateStr = dateformat.format(new Date());
				notificationManager.cancel(110);
				notification.setLatestEventInfo(this, msg, curDateStr, contentIntent);
				notificationManager.notify(110, notification);
				
			}catch(Exception e){
				Log.e(TAG, "get system notification message error : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Resets the V2 task status to "0" and broadcasts v2_task_resume. It then posts under id 109,
	 * and only after that sends the separate new_event broadcast. A null entry is ignored.
	 */
	private void progressNewEvent(int status, String tickertext, String curDateStr, JSONObject jo){
		if(jo == null){
			return;
		}
		
		try{
			Intent goHomeIntent = new Intent(getApplicationContext(),
					EmptyService.class);
			goHomeIntent.setAction(Intent.ACTION_MAIN);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			
			//更新订单状态的，智能等新的任务状态
			SymeZaUtil.userModel.setV2TaskStatus("0");
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.symeza.symeza.cn_xy_10017.v2_task_resume");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			sendBroadcast(broadcastIntent,
					"com.symeza.symeza.cn_xy_10017.socketevent");
			
			//通知
			notificationManager.cancel(109);
			notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
			notificationManager.notify(109, notification);
			
			//广播新事件
			Intent newEventIntent = new Intent();
			newEventIntent.setAction("com.symeza.symeza.cn_xy_10017.new_event");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			sendBroadcast(newEventIntent,
					"com.symeza.symeza.cn_xy_10017.socketevent");
			
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Resets the task status to "0", broadcasts v2_task_resume and posts under id 108. A tap opens
	 * RealTimeRiderWaittingDriverMapActivity.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int status, String tickertext, String curDateStr, JSONObject jo){
		if(jo == null){
			return;
		}
		
		try{
			Intent goHomeIntent = new Intent(getApplicationContext(),
					RealTimeRiderWaittingDriverMapActivity.class);
			goHomeIntent.setAction(Intent.ACTION_MAIN);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//更新订单状态的，智能等新的任务状态
			SymeZaUtil.userModel.setV2TaskStatus("0");
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.symeza.symeza.cn_xy_10017.v2_task_resume");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			sendBroadcast(broadcastIntent,
					"com.symeza.symeza.cn_xy_10017.socketevent");
			
			//通知
			notificationManager.cancel(108);
			notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
			notificationManager.notify(108, notification);
			
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}	
	}
	
	/**
	 * Moves the task status to "1", broadcasts v2_task_start and posts under id 108 with the same
	 * tap target as the resume case.
	 */
	private void progressTaskRiderOnCar(int status, String tickertext, String curDateStr, JSONObject jo){
		if(jo == null){
			return;
		}

		try{
			Intent goHomeIntent = new Intent(getApplicationContext(),
					RealTimeRiderWaittingDriverMapActivity.class);
			goHomeIntent.setAction(Intent.ACTION_MAIN);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//更新订单状态的，智能等新的任务状态
			SymeZaUtil.userModel.setV2TaskStatus("1");
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.symeza.symeza.cn_xy_10017.v2_task_start");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			sendBroadcast(broadcastIntent,
					"com.symeza.symeza.cn_xy_10017.socketevent");
			
			//通知
			notificationManager.cancel(108);
			notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
			notificationManager.notify(108, notification);
			
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Leaves the task status unchanged and only broadcasts v2_task_arrived_start_point and posts
	 * under id 108.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int status, String tickertext, String curDateStr, JSONObject jo){
		if(jo == null){
			return;
		}

		try{
			Intent goHomeIntent = new Intent(getApplicationContext(),
					RealTimeRiderWaittingDriverMapActivity.class);
			goHomeIntent.setAction(Intent.ACTION_MAIN);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.symeza.symeza.cn_xy_10017.v2_task_arrived_start_point");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			sendBroadcast(broadcastIntent,
					"com.symeza.symeza.cn_xy_10017.socketevent");
			
			//通知
			notificationManager.cancel(108);
			notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
			notificationManager.notify(108, notification);
			
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Posts no notification. The entry's associateID is sent as the requirementID extra of
	 * newdispatchgrabedbyother. A missing key throws a JSONException that is logged, and an empty
	 * ID sends nothing.
	 */
	private void progressTaskGrabedByOtherEvent(int status, String tickertext, String curDateStr, JSONObject jo){
		if(jo == null){
			return;
		}
		
		try{
			String requirementID = jo.getString("associateID");
			if(!StringUtil.isEmpty(requirementID)){
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.symeza.symeza.cn_xy_10017.newdispatchgrabedbyother");
				broadcastIntent.putExtra("requirementID", requirementID);
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(broadcastIntent,
						"com.symeza.symeza.cn_xy_10017.socketevent");
			}
		}catch(Exception e){
			Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
		}
	}
	
	/**
	 * With a non-empty associateID it records task ID, type "1" and status "5". Without one the
	 * model is left as it was, but the v2_task_finished broadcast and the id 108 notice still go
	 * out.
	 */
	private void progressTaskFinishedEvent(int status, String tickertext, String curDateStr, JSONObject jo){
		try{
			if(jo.has("associateID")){
				String associateID = jo.getString("associateID");
				
				if(!StringUtil.isEmpty(associateID)){
					SymeZaUtil.userModel.setV2TaskID(associateID);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		
		Intent goHomeIntent = new Intent(getApplicationContext(),
				RealTimeRiderRateForDriverActivity.class);
		goHomeIntent.setAction(Intent.ACTION_MAIN);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.symeza.symeza.cn_xy_10017.v2_task_finished");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(broadcastIntent,
				"com.symeza.symeza.cn_xy_10017.socketevent");

		//通知
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
		notificationManager.notify(108, notification);
	}
	
	/**
	 * The cancel sound plays without the voice-setting, silent-ringer or 30 s gap checks used in
	 * playSound. The V2 state is then cleared and v2_task_canceled broadcast before posting under
	 * id 108.
	 */
	private void progressTaskCanceledEvent(int status, String tickertext, String curDateStr){
		if(mTaskCanceledSound == null){
			mTaskCanceledSound = MediaPlayer.create(this, R.raw.v2_real_time_cancel);
		}
		if(mTaskCanceledSound != null){
			mTaskCanceledSound.start();
		}
		
		SymeZaUtil.userModel.clearV2Status();
		Intent goHomeIntent = new Intent(this,
				EmptyService.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				goHomeIntent, 0);
		
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.symeza.symeza.cn_xy_10017.v2_task_canceled");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(broadcastIntent,
				"com.symeza.symeza.cn_xy_10017.socketevent");

		//通知
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, tickertext, curDateStr, contentIntent);
		notificationManager.notify(108, notification);
	}
	
	/**
	 * The screen wake lock of the latest new-dispatch event. A timer releases it 10 s after it was
	 * taken.
	 */
	private PowerManager.WakeLock mNewDispatchWL;
	
	private void progressNewDispatchEvent(JSONObject jo) {//新任务事件处理,唤醒屏幕,播放声音,打开页面
		
		// A sound still playing from an earlier dispatch is paused and rewound before the new one
		// is handled, so that start() below can play it again.
		if(mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()){
			// Rewinding to 0 makes the later start() replay the clip from the beginning.
			mV2NewDispatchSound.pause();
			mV2NewDispatchSound.seekTo(0);
		}

		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A lock still held from an earlier dispatch is released before a new one is taken, so
			// the field never drops a held lock unreleased.
			if (mNewDispatchWL != null && mNewDispatchWL.isHeld()) {
				mNewDispatchWL.release();
			}
			mNewDispatchWL = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			mNewDispatchWL.acquire();

			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();

			//10秒后释放. The keyguard lock taken here is re-enabled then as well.
			new java.util.Timer().schedule(new java.util.TimerTask() {
				// Runs on the Timer's own thread 10 000 ms later and releases whatever lock the
				// field holds at that time.
				@Override
				public void run() {
					kl.reenableKeyguard();
					if(mNewDispatchWL != null){
						mNewDispatchWL.release();
						mNewDispatchWL = null;
					}
				}
			}, 10000);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// getString throws when a key is missing, which skips the sound and the launch and only
		// logs. Present but empty values take the logged else-branch instead.
		try {
			String tip = jo.getString("tip");
			String amount = jo.getString("amount");
			String deliveryTaskID = jo.getString("deliveryTaskID");

			if (!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount)
					&& !StringUtil.isEmpty(deliveryTaskID)) {
				if (mV2NewDispatchSound == null) {
					mV2NewDispatchSound = MediaPlayer.create(this,
							R.raw.v2_new_dispatch_sound);
				}

				// An already playing clip is not restarted here.
				if (mV2NewDispatchSound != null && !mV2NewDispatchSound.isPlaying()) {
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// 静音模式下不播放
					boolean statusFlag = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;

					// In silent mode the screen still wakes and the activity still opens, and only
					// the sound is skipped.
					if (statusFlag) {
						if (SymeZaUtil.isDebug) {
							Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
						}
					} else {
						try {
							// Sets the music stream to 80 % of its maximum, truncated. For
							// example, a maximum of 15 gives (int) 12.0 = 12.
							mAudioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								(int) (0.8 * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
							
							mV2NewDispatchSound.start();
							// This writes the same stamp that alertLocationUpdateError checks, so
							// a location-error sound within 30 s of a dispatch sound stays silent.
							StaticUtil.lastTimeForUpdateLocationError = new Date()
									.getTime();
							StaticUtil.update_location_error_sound_played_count++;// 表示已经播放过声音了
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, "play new dispatch sound");
							}
						} catch (Exception e) {
							Log.e(TAG, "play new dispatch sound erro : " + e.getMessage());
						}
					}
				}
				
				// An empty commission becomes "0". A missing key still throws and stops the
				// launch.
				String commissionVal = jo.getString("commission");
				if(StringUtil.isEmpty(commissionVal)){
					commissionVal = "0";
				}
				// 显示界面
				Intent intent = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
				// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
				// CLEAR_TOP removes activities stacked above an existing instance of the dispatch
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("amount", jo.getString("amount"));
				intent.putExtra("deliveryTaskID",
						jo.getString("deliveryTaskID"));
				intent.putExtra("requirementID",
						jo.getString("requirementID"));
				intent.putExtra("fromaddress", jo.getString("fromAddress"));
				intent.putExtra("gotoaddress", jo.getString("toAddress"));
				intent.putExtra("tip", jo.getString("tip"));
				intent.putExtra("currency", jo.getString("currency"));
				intent.putExtra("latitude", jo.getString("latitude"));
				intent.putExtra("longitude",jo.getString("longitude"));
				intent.putExtra("commission",commissionVal);
				
				String credStr = jo.getString("avgRiderStar");
				int creditValue = 0;
				try{
					// The star average is doubled and truncated. For example, "4.3" gives 8.6,
					// which becomes 8. If stringToDouble throws, credit stays 0.
					creditValue = (int) (2 * SymeZaUtil.stringToDouble(credStr));
				}catch(Exception e){
					Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
				}
				intent.putExtra("credit", creditValue);
				
				// Reset so that a failed parse of callTaxiRate sends 0 rather than the credit
				// value.
				creditValue = 0;
				credStr = jo.getString("callTaxiRate");
				try{
					// A rate is scaled to a truncated percentage. For example, "0.875" gives 87.5,
					// which becomes 87.
					creditValue = (int) (SymeZaUtil.stringToDouble(credStr) * 100);
				}catch(Exception e){
					Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
				}
				intent.putExtra("callsuccess", creditValue);
				
				startActivity(intent);
				
			} else {
				Log.e(TAG,
						"progressNewDispatchEvent have field null : "
								+ String.format("%s, %s, %s", tip, amount,
										deliveryTaskID));
			}

		} catch (Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}
	}
	
	/**
	 * ON_PROGRESS and BACKGROUND both open RealTimeRiderWaitingGrabedMapActivity with
	 * FLAG_UPDATE_CURRENT, and FRONT points at EmptyService. The delivery_task_accepted broadcast
	 * goes out in every status, and the notice goes under id 108.
	 */
	private void progressDeliveryTaskAcceptedEvent(int status, String tickertext, String curDateStr){
		Intent goHomeIntent = new Intent(getApplicationContext(),
				RealTimeRiderWaitingGrabedMapActivity.class);
		goHomeIntent.setAction(Intent.ACTION_MAIN);

		PendingIntent contentIntent = null;
		switch (status) {
		case STATUS_ON_PROGRESS:
			contentIntent = PendingIntent.getActivity(this, 0,
					goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND:
			contentIntent = PendingIntent.getActivity(this, 0, goHomeIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT:
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, EmptyService.class), 0);
			break;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.symeza.symeza.cn_xy_10017.delivery_task_accepted");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(broadcastIntent,
				"com.symeza.symeza.cn_xy_10017.socketevent");

		notificationManager
				.cancel(108);
		notification.setLatestEventInfo(this, tickertext, curDateStr,
				contentIntent);
		notificationManager.notify(
				108,
				notification);
	}

	/**
	 * Plays only when the stored voice setting is "novoice" (the default), 30 s have passed since
	 * the last sound and the ringer is not silent. Only types with their own clip restart the gap.
	 */
	private void playSound(String event) {
		boolean playFlag = true;
		// 得到声音配置情况
		SharedPreferences sp = getSharedPreferences(
				"systemsettingvoicefile", MODE_PRIVATE);

		// Any stored value other than "novoice" turns event sounds off.
		if (sp != null) {
			String iniPlay = sp.getString(
					"systemsettingvoicekey",
					"novoice");
			if (!"novoice".equals(iniPlay)) {
				playFlag = false;
			}
		}

		if (playFlag && new Date().getTime() - last_sound_play_time >= SOUND_PLAY_GAP) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// 静音模式下不播放
			boolean statusFlag = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;

			// The music volume is raised to 80 % before the type is checked, so even a type
			// without a clip changes it.
			if (!statusFlag) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) (0.8 * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
				if ("NEW_RIDE_CALL".equals(event)) {// 有车来接
					// User type 2 is the driver. The same event picks the rider-call clip for a
					// driver and the driver-call clip for anyone else.
					if (2 == SymeZaUtil.userModel.getUserType()) {// 司机
						if (newCallSoundForDriver == null) {
							newCallSoundForDriver = MediaPlayer.create(this,
									R.raw.real_tim_rider_call);
						}
						if (newCallSoundForDriver != null) {
							newCallSoundForDriver.start();
						}
					} else {
						if (newCallSoundForRider == null) {
							newCallSoundForRider = MediaPlayer.create(this,
									R.raw.real_tim_driver_call);
						}
						if (newCallSoundForRider != null) {
							newCallSoundForRider.start();
						}
					}
				} else if ("NEW_REAL_TIME_DRIVER".equals(event)) {// 寻司机
					if (newDriverSound == null) {
						newDriverSound = MediaPlayer.create(this,
								R.raw.real_time_new_driver);
					}
					if (newDriverSound != null) {
						newDriverSound.start();
					}
				} else if ("NEW_REAL_TIME_TAXI".equals(event)) {// 寻客
					if (newTaxiSound == null) {
						newTaxiSound = MediaPlayer.create(this,
								R.raw.real_time_new_taxi);
					}
					if (newTaxiSound != null) {
						newTaxiSound.start();
					}
				} else if ("NEW_REAL_TIME_RIDER".equals(event)) {// 寻乘客
					if (newRiderSound == null) {
						newRiderSound = MediaPlayer.create(this,
								R.raw.real_time_new_rider);
					}
					if (newRiderSound != null) {
						newRiderSound.start();
					}
				} else if ("NEW_RESERVE".equals(event)) {// 乘客创建约车订单(司机的订单页)
					if (riderCreateOrderTaxiSound == null) {
						riderCreateOrderTaxiSound = MediaPlayer.create(this,
								R.raw.new_reserve);
					}
					if (riderCreateOrderTaxiSound != null) {
						riderCreateOrderTaxiSound.start();
					}
				} else if ("RESERVE_TASK_CREATED".equals(event)) {// 司机抢单成功(乘客的约车页)
					if (driverGrabOrderSound == null) {
						driverGrabOrderSound = MediaPlayer.create(this,
								R.raw.driver_grab_order);
					}
					if (driverGrabOrderSound != null) {
						driverGrabOrderSound.start();
					}
				} else if ("RESERVE_TASK_CANCELED".equals(event)) {// 乘客取消订单(司机和乘客的约车页)
					// As with NEW_RIDE_CALL, user type 2 picks the rider-cancel clip, and every
					// other type picks the driver-cancel clip.
					if (2 == SymeZaUtil.userModel.getUserType()) {// 司机
						if (riderCancelOrderTaxiSound == null) {
							riderCancelOrderTaxiSound = MediaPlayer.create(
									this, R.raw.rider_cancel_order);
						}
						if (riderCancelOrderTaxiSound != null) {
							riderCancelOrderTaxiSound.start();
						}
					} else {
						if (driverCancelOrderTaxiSound == null) {
							driverCancelOrderTaxiSound = MediaPlayer.create(
									this, R.raw.driver_cancel_order);
						}
						if (driverCancelOrderTaxiSound != null) {
							driverCancelOrderTaxiSound.start();
						}
					}
				} else {
					return;// a type without a sound leaves the gap as it was
				}
				// Stamped only after a clip was started, which starts the next 30 s gap.
				last_sound_play_time = new Date().getTime();
			}
		}
	}

	/**
	 * Called from onConnect and from login retries, when socketStatic has been set. It marks the
	 * login as in progress, sends key and signType (the user type as a string) in a "login" event,
	 * and the reply returns as "loginCallBack".
	 */
	public void sendLoginPackage() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
		} else {
			isLogining = true;
			isLogined = false;

			JSONObject jo = new JSONObject();
			try {
				jo.accumulate("key",
						SymeZaUtil.userModel.getKey());
				jo.accumulate(
						"signType",
						String.valueOf(SymeZaUtil.userModel.getUserType()));
				socketStatic.emit("login", jo);
			} catch (JSONException e) {
				Log.e(TAG, "socket connect error : " + e.getMessage());
				// If the payload cannot be built, the socket is disconnected so that onDisconnect
				// clears the flags and may retry with another URL.
				socketStatic.disconnect();
			}
		}
	}

	/**
	 * Disconnects any socket and clears isLogined. The socket field and isLogining are left for
	 * the disconnect callback to reset.
	 */
	public void endService() {
		if (socketStatic != null) {
			socketStatic.disconnect();
		}

		isLogined = false;
	}

	@Override
	public void onCreate() {
		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Started.");
		}
		
		CoreServiceIsAlive = true;
		
		if(mReconnectListener == null){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			this.registerReceiver(mReconnectListener, intentFilter,
					"com.symeza.symeza.cn_xy_10017.socketevent", null);
		}
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon_notification;
		// FLAG_AUTO_CANCEL makes every notice posted through this shared object disappear when
		// tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		startService();
	}
	
	/**
	 * Maps an event type to the CONTENT_STATUS of the screen it concerns. RESERVE_TASK_CANCELED
	 * depends on the user type, with 2 mapping to the driver order list. Types not listed fall
	 * back to Content.
	 */
	private int progressStatus(String eventType) {
		if ("NEW_REAL_TIME_DRIVER".equals(eventType)
				|| "NEW_REAL_TIME_RIDER".equals(eventType)
				|| "NEW_REAL_TIME_TAXI".equals(eventType)
				|| "NEW_RIDE_CALL".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_RESERVE".equals(eventType)) {
			return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {// 司机抢单成功(乘客的约车页)
			return AppointCallCarActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) { 
			if (2 == SymeZaUtil.userModel.getUserType()) {// 司机
				return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			} else {
				return AppointCallCarActivity.CONTENT_STATUS;
			}
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)){//司机抢单
			return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		} else {
			return Content.CONTENT_STATUS;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService onStartCommand");
		}
		
		CoreServiceIsAlive = true;
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(mReconnectListener != null){
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}
		
		CoreServiceIsAlive = false;
		endService();
		
		if(mWakeLock != null){
			mWakeLock.release();
		}

		for (MediaPlayer player : new MediaPlayer[] {mV2NewDispatchSound, mTaskCanceledSound,
				locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider, newDriverSound,
				newTaxiSound, newRiderSound, riderCreateOrderTaxiSound, driverGrabOrderSound,
				riderCancelOrderTaxiSound, driverCancelOrderTaxiSound}) {
			if (player != null) {
				player.release();
			}
		}

		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Ended.");
		}
	}

	/**
	 * A local binder that gives clients in the same process the service instance itself, so they
	 * can call sendMessage or connectSocket directly.
	 */
	private final IBinder mBinder = new CoreServiceBinder();

	public class CoreServiceBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Each player is created lazily on its first use, reused afterwards and released in onDestroy.
	 */
	private MediaPlayer locationUpdateFailedSound = null;
	private MediaPlayer newCallSoundForDriver = null;
	private MediaPlayer newCallSoundForRider = null;
	private MediaPlayer newDriverSound = null;
	private MediaPlayer newTaxiSound = null;
	private MediaPlayer newRiderSound = null;
	private MediaPlayer riderCreateOrderTaxiSound = null;
	private MediaPlayer driverGrabOrderSound = null;
	private MediaPlayer riderCancelOrderTaxiSound = null;
	private MediaPlayer driverCancelOrderTaxiSound = null;
	private MediaPlayer mTaskCanceledSound = null;//任务被取消

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Reacts only to RE_CONNECT_SOCKET_BROADCAST. connectSocket still ignores the request when no
	 * user key exists or a login is already in progress.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "receieve reconnect socket broadcast");
			}
			
			if (intent != null) {
				String action = intent.getAction();
				if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
					connectSocket();
				}
			}
		}
	}
}
