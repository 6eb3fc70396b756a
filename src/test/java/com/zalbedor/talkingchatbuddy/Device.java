package com.zalbedor.talkingchatbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import botservice.BotServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The device's part for the tests and the run: the bot stand-in behind the JVM's proxy setting, an
 * installed speech recognizer, the answers to what the app starts for a result, and the background
 * thread that runs the app's AsyncTasks when asked to.
 */
final class Device {
	private static PausedExecutorService background;

	static BotServer startBot() throws Exception {
		BotServer bot = new BotServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(bot.port()));
		return bot;
	}

	static void stopBot(BotServer bot) {
		bot.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the app as the launcher does, with or without a speech recognizer installed. */
	static ActivityController<MainActivity> launch(boolean recognizer) {
		Application app = RuntimeEnvironment.getApplication();
		if (recognizer) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "recognizer";
			info.activityInfo.name = "recognizer.Recognizer";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
		}
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Answers the oldest unanswered request the app started for a result. */
	static IntentForResult answer(Activity activity, int resultCode, Intent data) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
		return request;
	}

	/** Answers the voice data check with its data present; the engine then reports it is ready. */
	static void voiceReady(Activity activity) {
		answer(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** Lets the background work finish and its results reach the UI thread. */
	static void replies() {
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the talk button; the recognizer answers with what it heard; the reply arrives. */
	static void hear(Activity activity, String... heard) {
		activity.findViewById(R.id.btnTalk).performClick();
		answer(activity, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
		replies();
	}

	static TextView chat(Activity activity) {
		return (TextView) activity.findViewById(R.id.textView1);
	}
}
