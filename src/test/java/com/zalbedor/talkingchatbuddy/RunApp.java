package com.zalbedor.talkingchatbuddy;

import static org.robolectric.Shadows.shadowOf;

import botservice.BotServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The run command (see README): the bot stand-in and the app as the launcher starts it, with voice
 * data present and one speech recognizer installed. Each line of -Dlines (split at "|") is what the
 * recognizer heard after a tap on the talk button. Prints the chat screen and what was spoken after
 * the start and after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private int spokenBefore;

	@Test
	public void run() throws Exception {
		BotServer bot = Device.startBot();
		try {
			MainActivity activity = Device.launch(true).get();
			Device.voiceReady(activity);
			print(activity);
			for (String line : System.getProperty("lines", "").split("\\|")) {
				Device.hear(activity, line);
				print(activity);
			}
		} finally {
			Device.stopBot(bot);
		}
	}

	private void print(MainActivity activity) {
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		System.out.println("--- screen:\n" + Device.chat(activity).getText().toString().replace("\r\n", "\n")
				+ "\n--- spoken: " + spoken.subList(spokenBefore, spoken.size()) + "\n");
		spokenBefore = spoken.size();
	}
}
