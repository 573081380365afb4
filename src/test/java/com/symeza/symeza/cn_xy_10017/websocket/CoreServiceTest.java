/*
 * Robolectric tests of CoreService against a PushServer on a free local port that knows one key.
 * setUp puts back the static state of CoreService, StaticUtil and Content, registers every raw
 * sound with the shadow media player and points SymeZaUtil at the new server. Network tests let
 * the service log in and wait with await. The other tests build a keyless service, feed push
 * batches straight into its on method, and read broadcasts, notifications by id, players, wake
 * locks and the keyguard from the shadows.
 */
package com.symeza.symeza.cn_xy_10017.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.symeza.symeza.cn_xy_10017.R;
import com.symeza.symeza.cn_xy_10017.SymeZa;
import com.symeza.symeza.cn_xy_10017.SymeZaUtil;
import com.symeza.symeza.cn_xy_10017.UserModel;
import com.symeza.symeza.cn_xy_10017.base.EmptyService;
import com.symeza.symeza.cn_xy_10017.main.Content;
import com.symeza.symeza.cn_xy_10017.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_xy_10017.util.StaticUtil;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	/**
	 * The only key the server accepts; any other login is answered with global.key.invalid.
	 */
	private static final String KEY = "key-1";
	private static final String PERMISSION = "com.symeza.symeza.cn_xy_10017.socketevent";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener in creation order, so index 0 is the first MediaPlayer the
	 * service made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private PushServer server;
	private int port;
	private CoreService service;

	@Before
	public void setUp() throws Exception {
		// Statics carry over between tests run in the same Robolectric sandbox, so each is put
		// back to its starting value.
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		// Both fields are private, hence the reflection; setting them to 0 keeps a time left by an
		// earlier test out of this one.
		for (String name : new String[] {"last_sound_play_time", "last_get_arround_person_time"}) {
			Field f = CoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setLong(null, 0);
		}
		StaticUtil.lastTimeForUpdateLocationError = 0;
		StaticUtil.update_location_error_sound_played_count = 0;
		// Marks Content as not there, which the first push in
		// realTimePushesFollowContentsScreenState relies on.
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		// Each raw resource becomes a 100 ms medium with no preparation delay; Robolectric's media
		// player has no data for a source that is not registered.
		for (Field f : R.raw.class.getFields()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ app.getPackageName() + "/" + f.getInt(null)), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		port = freePort();
		server = new PushServer(port, KEY);
		server.start();
		// One URL only, so a failed connection has nowhere to fail over to.
		SymeZaUtil.setSocketUrls("http://127.0.0.1:" + port);
		SymeZaUtil.userModel = user(KEY, 2);
	}

	@After
	public void tearDown() {
		if (CoreService.socketStatic != null) {
			CoreService.socketStatic.disconnect();
		}
		server.stop();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a port; the socket is closed before the number is used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static UserModel user(String key, int type) {
		UserModel user = new UserModel();
		user.setKey(key);
		user.setUserType(type);
		return user;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 100 checks 100 ms apart, about 10 s in all; the final assertTrue turns a timeout
		// into a failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private CoreService createService() {
		// Only onCreate runs, never onStartCommand, so the login tests show that creating the
		// service with a key is enough to connect.
		return service = Robolectric.buildService(CoreService.class).create().get();
	}

	/** A service with no key, so that it stays offline, and the user set after it. */
	private CoreService offlineService(int userType) {
		// With no user during onCreate the service opens no socket, as the reconnect test checks
		// by finding socketStatic null.
		SymeZaUtil.userModel = null;
		createService();
		SymeZaUtil.userModel = user(KEY, userType);
		return service;
	}

	/** Hands a batch to the service as its socket does. */
	private void push(String... entries) {
		// Passes the event name, no acknowledgement and one JSON array text; org.json accepts the
		// single-quoted strings the tests write.
		service.on(PushServer.PUSH_EVENT, null, "[" + String.join(",", entries) + "]");
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction().replace("com.symeza.symeza.cn_xy_10017.", ""));
		}
		return actions;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
	}

	private String target(int id) {
		// The class that a tap on the notification would start, read from its content
		// PendingIntent.
		return shadowOf(notification(id).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** Whether the keyguard is enabled: Robolectric keeps one state for all keyguard locks. */
	private boolean keyguardEnabled() {
		KeyguardManager.KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("test");
		return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled();
	}

	private void login() throws InterruptedException {
		createService();
		await(() -> CoreService.isLogined);
	}

	@Test
	public void launchingTheAppStartsCoreService() {
		// Only create runs, which is enough for SymeZa to request the service; Robolectric records
		// the request without starting it.
		Robolectric.buildActivity(SymeZa.class).create();
		assertEquals(CoreService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void logsInOnStartWithAKnownKey() throws Exception {
		login();
		// Exactly one login, carrying the key and user type 2 as signType.
		assertEquals("[login {key=key-1, signType=2}]", server.received.toString());
	}

	@Test
	public void anUnknownKeyIsLoggedOut() throws Exception {
		UserModel stranger = user("unknown", 1);
		SymeZaUtil.userModel = stranger;
		createService();
		// The server answers global.key.invalid, and the test expects socket_logout, the key
		// cleared to an empty string and the user dropped; the local reference keeps the cleared
		// object reachable.
		await(() -> broadcasts().contains("socket_logout"));
		assertEquals("", stranger.getKey());
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);
	}

	@Test
	public void loginRepliesResendOrDisconnect() throws Exception {
		login();
		// A message of '0' is expected to make the service log in again, so two logins are
		// received.
		service.on("loginCallBack", null, "{'message':'0'}");
		await(() -> server.received.size() == 2 && CoreService.isLogined);

		// messageType 1 with unlogon is expected to log out at once, then close the socket and
		// clear the key.
		service.on("loginCallBack", null, "{'messageType':'1','message':'mobileapp.user.unlogon'}");
		assertFalse(CoreService.isLogined);
		await(() -> !CoreService.socketStatic.isConnected());
		assertEquals("", SymeZaUtil.userModel.getKey());
	}

	@Test
	public void failsOverToTheNextUrl() throws Exception {
		String second = "http://127.0.0.1:" + port;
		// The first URL is a freshly freed port with nothing listening, so that connection fails
		// and the service must move on to the second.
		SymeZaUtil.setSocketUrls("http://127.0.0.1:" + freePort(), second);
		login();
		assertEquals(second, SymeZaUtil.socketUrl);
	}

	@Test
	public void reconnectBroadcastLogsInAServiceStartedWithoutKey() throws Exception {
		offlineService(2);
		assertNull(CoreService.socketStatic);
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), PERMISSION);
		// Robolectric queues the broadcast on the main looper; idle delivers it to the service's
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> CoreService.isLogined);
	}

	@Test
	public void sentLocationUpdateMakesTheCurrentPositionOld() throws Exception {
		login();
		SymeZaUtil.userModel.setMyLatitude(31.2);
		SymeZaUtil.userModel.setMyLongitude(121.5);
		service.sendMessage("UUL", new JSONObject().put("key", KEY).put("latitude", 31.2).put("longitude", 121.5));
		// The server replies 1 to a UUL with numeric coordinates, after which the old position is
		// expected to become 31.2, 121.5.
		await(() -> SymeZaUtil.userModel.getMyOldLongitude() == 121.5);
		assertEquals(31.2, SymeZaUtil.userModel.getMyOldLatitude(), 0);
		assertEquals("[login {key=key-1, signType=2}, UUL {key=key-1, latitude=31.2, longitude=121.5}]",
				server.received.toString());
		assertEquals(app.getString(R.string.location_last_update),
				shadowOf(notification(1)).getContentTitle());
	}

	@Test
	public void failedLocationUpdateAlertsAndLogoutCodesLogOut() {
		offlineService(2);
		// A failure reply posts the failure notification on id 1 and plays the error sound once.
		service.on("UUL_CB", null, "{'message':'global.param.invalid'}");
		assertEquals(app.getString(R.string.location_update_failed),
				shadowOf(notification(1)).getContentTitle());
		assertEquals(1, StaticUtil.update_location_error_sound_played_count);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A second failure at once posts the notification again but leaves the count at 1, so the
		// sound is not repeated.
		service.on("UUL_CB", null, "{}");
		assertEquals(app.getString(R.string.location_update_failed),
				shadowOf(notification(1)).getContentTitle());
		assertEquals(1, StaticUtil.update_location_error_sound_played_count);

		// global.key.invalid under msg, not message, is expected to clear the key and send only
		// socket_logout.
		service.on("UUL_CB", null, "{'msg':'global.key.invalid'}");
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertEquals("[socket_logout]", broadcasts().toString());
	}

	@Test
	public void realTimePushesFollowContentsScreenState() {
		offlineService(1);
		// Content is not there, so a tap opens SymeZa.
		push("{'type':'NEW_RIDE_CALL','msg':'a car comes'}");
		assertEquals(SymeZa.class.getName(), target(103));

		// setup resumes Content, putting it in front, so the taxi and driver notices open
		// EmptyService and only the taxi notice is broadcast.
		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		push("{'type':'NEW_REAL_TIME_TAXI','msg':'taxi'}");
		assertEquals(EmptyService.class.getName(), target(106));
		push("{'type':'NEW_REAL_TIME_DRIVER','msg':'driver'}");
		assertEquals(EmptyService.class.getName(), target(105));
		assertEquals("[newrealtimetaxi]", broadcasts().toString());

		// Once paused, Content is in the background and the rider notice opens Content itself.
		content.pause();
		push("{'type':'NEW_REAL_TIME_RIDER','msg':'rider'}");
		assertEquals(Content.class.getName(), target(104));
	}

	@Test
	public void reservationPushesFollowTheUserType() {
		offlineService(2);
		// Handled last to first, the batch gives NEW_RESERVE, then CREATED, then CANCELED, which
		// matches the driver broadcasts and notifications 100, 107 and 101.
		push("{'type':'RESERVE_TASK_CANCELED','msg':'c'}", "{'type':'RESERVE_TASK_CREATED','msg':'b'}",
				"{'type':'NEW_RESERVE','msg':'a'}");
		assertEquals("[ridercreateorder, drivergradorder, ridercancelorder]", broadcasts().toString());
		assertTrue(notification(100) != null && notification(107) != null && notification(101) != null);
		// For user type 1, the same cancellation is broadcast as drivercancelorder.
		SymeZaUtil.userModel.setUserType(1);
		push("{'type':'RESERVE_TASK_CANCELED','msg':'c'}");
		assertTrue(broadcasts().contains("drivercancelorder"));
	}

	@Test
	public void taskProgressPushesSetTheTaskState() {
		offlineService(1);
		// associateID 77 becomes the task ID, with type 1 and status 5, and msg becomes the title
		// of notification 108.
		push("{'type':'TASK_FINISHED','msg':'done','associateID':'77'}");
		UserModel user = SymeZaUtil.userModel;
		assertEquals("77 1 5", user.getV2TaskID() + " " + user.getV2TaskType() + " " + user.getV2TaskStatus());
		assertEquals("done", shadowOf(notification(108)).getContentTitle());

		// A cancellation clears the status; a new event then sets it to 0 and posts notification
		// 109.
		push("{'type':'TASK_CANCELED','msg':'canceled'}");
		assertNull(user.getV2TaskStatus());
		push("{'type':'NEW_EVENT','msg':'event'}");
		assertEquals("0", user.getV2TaskStatus());
		assertEquals("event", shadowOf(notification(109)).getContentTitle());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		// A robbed task posts nothing, and its broadcast carries associateID 88 as requirementID.
		push("{'type':'DELIVERY_TASK_ROBBED','msg':'robbed','associateID':'88'}");
		assertEquals(0, shadowOf(manager).size());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("88", sent.get(sent.size() - 1).getStringExtra("requirementID"));
		assertEquals("[v2_task_finished, v2_task_canceled, v2_task_resume, new_event, newdispatchgrabedbyother]",
				broadcasts().toString());
	}

	@Test
	public void systemNoticeWithAnEmptyMessagePostsNothing() {
		offlineService(1);
		// An empty msg posts nothing; a non-empty one posts notification 110 and leaves the
		// keyguard enabled.
		push("{'type':'SYSTEM_NOTIFY','msg':''}");
		assertNull(notification(110));
		push("{'type':'SYSTEM_NOTIFY','msg':'maintenance'}");
		assertEquals("maintenance", shadowOf(notification(110)).getContentTitle());
		assertTrue(keyguardEnabled());
	}

	@Test
	public void batchVibratesOnceAndIsHandledLastToFirst() {
		offlineService(1);
		// Handled first to last, the bad entry would end the batch before anything was posted.
		push("'bad'", "{'type':'NEW_RIDE_CALL','msg':'call'}", "{'type':'SYSTEM_NOTIFY','msg':'notice'}");
		assertTrue(notification(103) != null && notification(110) != null);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// One vibration for the whole batch: wait 100, vibrate 1000, wait 200, vibrate 1000, wait
		// 300, vibrate 1000.
		assertArrayEquals(new long[] {100, 1000, 200, 1000, 300, 1000}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void newDeliveryTaskWakesThePhoneAndOpensTheDispatchScreen() throws Exception {
		offlineService(2);
		// With an empty tip and missing fields, no screen is started straight away.
		push("{'type':'NEW_DELIVERY_TASK','tip':'','amount':'9','deliveryTaskID':'5'}");
		assertNull(shadowOf(app).getNextStartedActivity());

		String dispatch = "{'type':'NEW_DELIVERY_TASK','tip':'2','amount':'30','deliveryTaskID':'5','requirementID':'6',"
				+ "'fromAddress':'A','toAddress':'B','currency':'CNY','latitude':'31','longitude':'121',"
				+ "'commission':'','avgRiderStar':'4.5','callTaxiRate':'0.835'}";
		push(dispatch);
		// A full dispatch takes a wake lock and disables the keyguard at once.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keyguardEnabled());
		// A second dispatch while the first one's sound is still playing plays it again. As on a
		// device, a call in a state that does not allow it puts the player in error.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		push(dispatch);
		// STARTED after the second push shows that the replay made no call the player's state
		// forbids.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The wake lock and the keyguard are given back after 10 s.
		Thread.sleep(10000);
		// Sleeping 10 s and then waiting up to 10 s more gives the delayed release time to run.
		await(() -> keyguardEnabled() && !ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), intent.getComponent().getClassName());
		// Derived extras: an empty commission gives 0, avgRiderStar 4.5 gives credit 9, twice 4.5,
		// and callTaxiRate 0.835 gives callsuccess 83, with 83.5 cut down.
		assertEquals("30 6 A B 0", intent.getStringExtra("amount") + " " + intent.getStringExtra("requirementID")
				+ " " + intent.getStringExtra("fromaddress") + " " + intent.getStringExtra("gotoaddress")
				+ " " + intent.getStringExtra("commission"));
		assertEquals(9, intent.getIntExtra("credit", -1));
		assertEquals(83, intent.getIntExtra("callsuccess", -1));
	}

	@Test
	public void eventSoundsFollowTheVoiceSettingRingerAndGap() {
		offlineService(2);
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "voice").commit();
		// With a voice setting stored, the driver notice plays no sound.
		push("{'type':'NEW_REAL_TIME_DRIVER','msg':'a'}");
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().clear().commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With the setting cleared but the ringer silent, still no player is made.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		push("{'type':'NEW_REAL_TIME_DRIVER','msg':'a'}");
		assertTrue(players.isEmpty());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		push("{'type':'NEW_REAL_TIME_DRIVER','msg':'a'}");
		// Right after a sound, the taxi notice makes no second player, and the first player is
		// still STARTED.
		push("{'type':'NEW_REAL_TIME_TAXI','msg':'b'}");
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void bindsAndStops() throws Exception {
		login();
		assertSame(service, ((CoreService.CoreServiceBinder) service.onBind(null)).getService());
		// After onDestroy the socket closes, the reconnect receiver is gone and the wake lock is
		// released.
		service.onDestroy();
		await(() -> !CoreService.socketStatic.isConnected());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A message sent after destroy never reaches the server, whose only record stays the
		// login.
		CoreService.sendMessageStatic("UUL", new JSONObject().put("key", KEY));
		Thread.sleep(300);
		assertEquals(1, server.received.size());
	}
}
