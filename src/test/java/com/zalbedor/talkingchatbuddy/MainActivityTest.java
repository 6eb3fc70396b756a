package com.zalbedor.talkingchatbuddy;

import static com.zalbedor.talkingchatbuddy.Device.chat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import botservice.BotServer;
import com.google.ads.AdListener;
import com.google.ads.AdView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String WELCOME = "Hello, I'm Jen. Please touch microphone to talk  with me.";
	private static final String NO_RECOGNIZER = "Sorry! Speech recognizer not present. Please select keyboard input from menu.";
	/**
	 * New for each test; its received list holds every form the app posted during that test,
	 * oldest first.
	 */
	private BotServer bot;

	@Before
	public void startBot() throws Exception {
		// Sets the proxy properties before any launch, so every request the app makes goes to this
		// local server.
		bot = Device.startBot();
	}

	@After
	public void stopBot() {
		Device.stopBot(bot);
	}

	/** Started with voice data present and the engine ready, so replies are spoken. */
	private static MainActivity talkingApp(boolean recognizer) {
		// voiceReady answers the voice data check with a pass and fires onInit(SUCCESS), so a
		// speech engine exists and spoken() has an instance to read.
		MainActivity activity = Device.launch(recognizer).get();
		Device.voiceReady(activity);
		return activity;
	}

	/**
	 * Builds the menu the way the activity does and selects each item whose title matches exactly;
	 * a title that matches nothing selects nothing and fails no assertion here.
	 */
	private static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onOptionsItemSelected(item);
			}
		}
	}

	/** Opens the menu's dialog, types the text and presses the button. */
	private static AlertDialog type(Activity activity, String menuTitle, String text, int button) {
		menu(activity, menuTitle);
		// The latest dialog is the one the selected menu item just showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		// Runs only the work posted to the main looper; background AsyncTasks stay paused until
		// Device.replies().
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String screen(Activity activity) {
		return chat(activity).getText().toString();
	}

	private static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/**
	 * A dynamic proxy records every AdListener callback by method name, in call order; returning
	 * null suits their void returns. It replaces whatever listener the app had set.
	 */
	private static List<String> listenToAds(Activity activity) {
		List<String> calls = new ArrayList<>();
		((AdView) activity.findViewById(R.id.adView)).setAdListener((AdListener) Proxy.newProxyInstance(
				AdListener.class.getClassLoader(), new Class<?>[] { AdListener.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		return calls;
	}

	@Test
	public void startWithRecognizerWelcomesAndChecksVoice() {
		MainActivity activity = Device.launch(true).get();
		assertEquals(new ComponentName(activity, MainActivity.class), activity.getIntent().getComponent());
		// The welcome line is written with its own trailing "\r\n" and nothing follows it yet.
		assertEquals(WELCOME + "\r\n", screen(activity));
		assertTrue(activity.findViewById(R.id.btnTalk).isEnabled());
		// The first request started for a result is the voice data check, with request code 0.
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(0, check.requestCode);
		List<String> adCalls = listenToAds(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(List.of("onFailedToReceiveAd"), adCalls);
	}

	@Test
	public void startWithoutRecognizerWarnsAndDisablesTalk() {
		MainActivity activity = Device.launch(false).get();
		assertEquals(NO_RECOGNIZER + "\r\n", screen(activity));
		assertEquals(Color.YELLOW, chat(activity).getCurrentTextColor());
		// The toast's text is read from the message TextView inside its view.
		assertEquals(NO_RECOGNIZER, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message))
				.getText().toString());
		assertFalse(activity.findViewById(R.id.btnTalk).isEnabled());
	}

	@Test
	public void voiceDataPresentMakesUsEnglishEngine() {
		MainActivity activity = talkingApp(false);
		assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		assertTrue(activity.findViewById(R.id.btnTalk).isEnabled());
	}

	@Test
	public void voiceDataMissingAsksToInstall() {
		MainActivity activity = Device.launch(false).get();
		Device.answer(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, new Intent());
		assertEquals("I need downloading the speech data\r\n" + NO_RECOGNIZER, screen(activity));
		assertEquals(Color.YELLOW, chat(activity).getCurrentTextColor());
		// The install request is started as a plain activity, not for a result, and no speech
		// engine is created.
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.findViewById(R.id.btnTalk).isEnabled());
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void tapStartsOneRecognizer() {
		MainActivity activity = talkingApp(true);
		activity.findViewById(R.id.btnTalk).performClick();
		IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
		// The voice data check already took request code 0, so the recognizer uses 1.
		assertEquals(1, recognizer.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
		assertEquals("Speak Now", recognizer.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
				recognizer.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(5, recognizer.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		// The first recognizer request is still unanswered, and this second tap starts no other.
		activity.findViewById(R.id.btnTalk).performClick();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void voiceLinesAreAnswered() {
		MainActivity activity = talkingApp(true);
		// Of the two candidates, only the first is shown and sent.
		Device.hear(activity, "good morning", "good mourning");
		assertEquals("YOUR_BOT_ID heard: good morning\r\ngood morning", screen(activity));
		assertEquals(Color.WHITE, chat(activity).getCurrentTextColor());
		assertEquals("YOUR_BOT_ID heard: good morning", spoken());
		// No candidates: the app answers in yellow with a fixed line and does not post to the bot.
		Device.hear(activity);
		assertEquals("Pardon? Please repeat!\r\nYOUR_BOT_ID heard: good morning", screen(activity));
		assertEquals(Color.YELLOW, chat(activity).getCurrentTextColor());
		assertEquals("Pardon? Please repeat!", spoken());
		activity.findViewById(R.id.btnTalk).performClick();
		// A cancelled recognition gives its own fixed line, again without a post.
		Device.answer(activity, Activity.RESULT_CANCELED, null);
		assertEquals("Sorry, could you please repeat.\r\nPardon? Please repeat!", screen(activity));
		assertEquals("Sorry, could you please repeat.", spoken());
		// Only the "good morning" line reached the bot.
		assertEquals(1, bot.received.size());
	}

	@Test
	public void keyboardInputIsSentAndAnswered() {
		MainActivity activity = talkingApp(false);
		AlertDialog dialog = type(activity, "Keyboard input", "hello there", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Talk to me", shadowOf(dialog).getTitle());
		// nothing is sent from the UI thread
		assertEquals("hello there\r\n" + NO_RECOGNIZER, screen(activity));
		// The typed line is already shown, above NO_RECOGNIZER because the app was launched
		// without a recognizer, but no request has run yet.
		assertTrue(bot.received.isEmpty());
		Device.replies();
		assertEquals("YOUR_BOT_ID heard: hello there\r\nhello there", screen(activity));
		assertEquals(Color.WHITE, chat(activity).getCurrentTextColor());
		assertEquals("YOUR_BOT_ID heard: hello there", spoken());
		Map<String, String> form = bot.received.get(0);
		assertEquals("YOUR_BOT_ID", form.get("botid"));
		assertEquals("hello there", form.get("input"));
		// The custid is generated by the app, so the test only requires it to be present.
		assertFalse(form.get("custid").isEmpty());
		// The negative button discards the text: no post is made and the screen stays unchanged.
		type(activity, "Keyboard input", "never sent", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, bot.received.size());
		assertEquals("YOUR_BOT_ID heard: hello there\r\nhello there", screen(activity));
	}

	@Test
	public void changeBotSendsToTheNewBot() {
		MainActivity activity = talkingApp(true);
		type(activity, "Change Bot", "mybot", DialogInterface.BUTTON_POSITIVE);
		Device.replies();
		// Confirming the new bot makes the app post "What is your name?" to it.
		assertEquals("mybot heard: What is your name?\r\nWhat is your name?", screen(activity));
		assertEquals("mybot heard: What is your name?", spoken());
		Device.hear(activity, "hi");
		assertEquals("mybot", bot.received.get(1).get("botid"));
		// The customer id stays the same across the bot change.
		assertEquals(bot.received.get(0).get("custid"), bot.received.get(1).get("custid"));
	}

	@Test
	public void unreachableServiceIsTheReply() {
		MainActivity activity = talkingApp(true);
		// Closing the server makes the app's connection fail, and its fallback line takes the
		// reply's place on screen and in speech.
		bot.stop();
		Device.hear(activity, "anyone there");
		assertEquals("Sorry, my service is not accessible now.\r\nanyone there", screen(activity));
		assertEquals("Sorry, my service is not accessible now.", spoken());
	}

	@Test
	public void replyRules() {
		MainActivity activity = talkingApp(true);
		// quotes are kept
		Device.hear(activity, "say \"hi\" now");
		assertEquals("YOUR_BOT_ID heard: say \"hi\" now", spoken());
		// the reply is shown as sent
		Device.hear(activity, "1+1 is 100%");
		assertEquals("YOUR_BOT_ID heard: 1+1 is 100%", spoken());
		// an empty line is not shown, its reply is
		Device.hear(activity, "");
		// The reply to "" is "YOUR_BOT_ID heard: " and it sits above the previous reply.
		assertEquals("YOUR_BOT_ID heard: \r\nYOUR_BOT_ID heard: 1+1 is 100%", screen(activity));
	}

	@Test
	public void exitStartsHomeScreen() {
		MainActivity activity = Device.launch(true).get();
		menu(activity, "Exit");
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// The flags must equal NEW_TASK exactly, not merely include it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
	}

	@Test
	public void failedAdIsRequestedAgain() {
		MainActivity activity = Device.launch(true).get();
		// By 5 s the first load has failed at 3 s and, through the app's own listener, another
		// load is pending for 6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		List<String> adCalls = listenToAds(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Only the second load's failure at 6 s reaches the recording listener, which loads
		// nothing further, so there is exactly one call.
		assertEquals(List.of("onFailedToReceiveAd"), adCalls);
	}

	@Test
	public void destroyShutsSpeechDown() {
		ActivityController<MainActivity> controller = Device.launch(true);
		Device.voiceReady(controller.get());
		// Drives the activity through the lifecycle to destroy; the engine must then be both
		// stopped and shut down.
		controller.pause().stop().destroy();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertTrue(tts.isStopped());
		assertTrue(tts.isShutdown());
	}
}
