/*
 * Runs a voice chat screen. Speech recognition or a keyboard dialog supplies the user's text, a
 * background task posts it to the pandorabots talk-xml service, and the reply it pulls out is
 * shown and spoken with text-to-speech. onCreate starts the TTS data check and the ad request,
 * then looks for a recognizer activity. Results come back through onActivityResult, which either
 * creates the TTS engine or passes recognized text to reply. The fields input, botid and custid
 * are shared state that getResponse reads when it builds the request, and chatText keeps every
 * shown line so the view can display the latest two.
 */
package com.zalbedor.talkingchatbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener, AdListener {
	private static final int ENABLE_KEYBOARD_MENU_ID = Menu.FIRST;
	private static final int CHANGE_BOT_MENU_ID = Menu.FIRST + 1;
	private static final int EXIT_MENU_ID = Menu.FIRST + 2;
	private TextToSpeech mTts;
	private AdView adView;
	private static final int MY_VOICE_RECOGNITION_REQUEST = 1;
	private static final int MY_DEVICE_TTS_CHECK = 0;
	private TextView textView;
	private ImageButton btnTalk;

	/**
	 * Set to a random UUID in onCreate and sent without URL encoding in every request, so all
	 * requests from one activity instance share the same value.
	 */
	private String custid = "";
	/**
	 * Names the bot the service answers as. The Change Bot dialog replaces it with whatever text
	 * was typed.
	 */
	private String botid = "YOUR_BOT_ID";
	/**
	 * Text that getResponse sends. Each input path sets it before calling reply, and reply reads
	 * it later on a background thread.
	 */
	private String input = "";
	private String botreply = "";
	private Boolean isTestingAd = false;
	private String LOG_TAG = "MYAPP";
	/**
	 * Gates the talk button. It becomes true only after a recognizer activity is found, is cleared
	 * while a recognition runs, and is set again when the result arrives.
	 */
	private Boolean isSpeechRecogizerAvailable;
	/**
	 * Every line shown so far, oldest first. The two empty strings seeded in onCreate ensure
	 * showText can always read the last two entries.
	 */
	private List<String> chatText = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prepare the screen layout
		setContentView(R.layout.main);
		// add 2 empty lines in chat text. It improves visuals.
		chatText.add("");
		chatText.add("");
		Log.d(LOG_TAG, "App started successfully");
		isSpeechRecogizerAvailable = false;
		// get the text view showing the chat
		textView = (TextView) findViewById(R.id.textView1);
		try {
			// check for TTS data
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The answer arrives in onActivityResult under MY_DEVICE_TTS_CHECK, and that is where
			// the TTS engine is created. Until then mTts stays null and showText speaks nothing.
			startActivityForResult(checkIntent,
					MainActivity.MY_DEVICE_TTS_CHECK);
			Log.d(LOG_TAG, "Checking TTS : ok");
		} catch (Exception e1) {
			String error = "Problem in detecting voice capability of your device.";
			Log.d(LOG_TAG, error, e1);
			showText(error, false,TextType.SystemError);
		}
		try {
			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			adView.setAdListener(this);
			AdRequest request = new AdRequest();
			// With isTestingAd false, live ads are requested rather than test ads.
			request.setTesting(isTestingAd);
			adView.loadAd(request);
			Log.d(LOG_TAG, "Requesting Ad : ok");
		} catch (Exception e1) {
			String error = "Problem in preparing advertisements.";
			Log.d(LOG_TAG, error, e1);
			showText("Problem in preparing advertisements.", false,
					TextType.SystemError);
		}
		try {
			// A new id is made on each activity creation, so a recreated activity sends a
			// different custid.
			UUID uuid = UUID.randomUUID();
			custid = uuid.toString();
			// Recognize Button
			btnTalk = (ImageButton) findViewById(R.id.btnTalk);
			// The button stays disabled until the recognizer lookup below or the TTS check result
			// enables it.
			btnTalk.setEnabled(false);
			btnTalk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Log.d(LOG_TAG, "Talk button : Pressed");
						// If it's a speech recognition then start the activity
						if (isSpeechRecogizerAvailable) {
							startVoiceRecognitionActivity();
						}
						Log.d(LOG_TAG, "Talk button : Finished processing");
					} catch (Exception e) {
						String error = "Problem in starting voice recognition.";
						Log.d(LOG_TAG, error, e);
					}
				}
			});
		} catch (Exception e) {
			String error = "Talk problem was detected.";
			Log.d(LOG_TAG, error, e);
			showText(error, false, TextType.SystemError);
		}
		try {
			// Find out if a recognition activity is present
			Log.d(LOG_TAG, "Checking voice recognition : Started");
			PackageManager pm = getPackageManager();
			// create/prepare the intent
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Find the activity that handles the intent
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			// If the lookup returns null, neither branch runs: the button stays disabled, no
			// message is shown, and the flag stays false.
			if (activities != null) {
				if (activities.size() != 0) {
					// enable talk button if the speech recognition present
					btnTalk.setEnabled(true);
					showText(
							"Hello, I'm Jen. Please touch microphone to talk  with me.",
							false, TextType.WelcomeMsg);
					isSpeechRecogizerAvailable = true;
				} else {
					String error = "Sorry! Speech recognizer not present. Please select keyboard input from menu.";
					btnTalk.setEnabled(false);
					showText(error, false, TextType.SystemError);
					isSpeechRecogizerAvailable = false;
					Log.d(LOG_TAG, error);
				}
			}
			Log.d(LOG_TAG, "Checking voice recognition : Finished");
		} catch (Exception e) {
			isSpeechRecogizerAvailable = false;
			String error = "Sorry! Speech recognizer not present or is malfunctioning";
			Log.d(LOG_TAG, error, e);
			showText(error, false, TextType.SystemError);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu items with unique integer IDs, labels and
		// shortcuts.
		super.onCreateOptionsMenu(menu);
		menu.add(0, ENABLE_KEYBOARD_MENU_ID, 0, "Keyboard input").setShortcut(
				'1', 'c');
		menu.add(0, CHANGE_BOT_MENU_ID, 0, "Change Bot");
		menu.add(0, EXIT_MENU_ID, 0, "Exit").setShortcut('2', 's');
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three handled items; any other item falls back to the default
		// handling.
		boolean result = true;
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
		case ENABLE_KEYBOARD_MENU_ID:
			// create a popup dialog for keying in the text
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Talk to me");
			alert.setMessage("Please key in your text");
			// Set an EditText view to get user input
			final EditText editor = new EditText(this);
			alert.setView(editor);
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Editable value = editor.getText();
							// show the recognized text
							showText(value.toString(), false,
									TextType.UserInput);
							try {
								input = value.toString();
								// fetch bot's reply, then show and read it
								reply();
							} catch (Exception e) {
								String error = "Sorry, here is a problem.";
								Log.d(LOG_TAG, error, e);
								showText(error, true, TextType.SystemError);
							}
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel the dialog
						}
					});
			alert.show();
			break;
		case CHANGE_BOT_MENU_ID:
			AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
			alert2.setTitle("Switch to your PANDORABOT");
			alert2.setMessage("Please enter your robot ID");
			// Set an EditText view to get user input
			final EditText editor2 = new EditText(this);
			alert2.setView(editor2);
			alert2.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Editable value = editor2.getText();
							try {
								// Any text, even empty, becomes the bot id. A fixed opening
								// question is then sent so the new bot answers at once.
								botid = value.toString();
								// Initiate the conversation with the bot
								input = "What is your name?";
								showText(input, false, TextType.UserInput);
								// fetch bot's reply, then show and read it
								reply();
							} catch (Exception e) {
								String error = "Sorry, here is a problem.";
								Log.d(LOG_TAG, error, e);
								showText(error, true, TextType.SystemError);
							}
						}
					});
			alert2.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel the dialog
						}
					});
			alert2.show();
			break;
		case EXIT_MENU_ID:
			// user want to exit the application
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Shows text in a long custom toast built from the incoming_message_panel layout, alongside
	 * the chat view.
	 */
	protected void showToast(String text) {
		View view = inflateView(R.layout.incoming_message_panel);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(text);

		Toast toast = new Toast(this);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	private View inflateView(int resource) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(resource, null);
	}

	/**
	 * Ignores null or empty text. Otherwise it appends the text to chatText, toasts it, shows the
	 * last two entries newest first, sets the colour by textType and optionally speaks it.
	 * Example: with chatText holding two empty strings and then Hi, the loop builds Hi, then a
	 * line break, then the empty string.
	 */
	private void showText(String text,
			boolean speak, TextType textType) {
		try {
			if (text != null && text.length() > 0) {
				chatText.add(text);
				showToast(text);
				if (textView != null) {
					// prepare the text to last 2 chat items
					String temp = "";
					int lastItemCount = 2;
					for (int i = 0; i < lastItemCount; i++) {
						if (temp.length() > 0) {
							temp = temp + "\r\n";
						}
						// Index size-1-i walks back from the newest entry. The two seeded empty
						// strings keep size-2 in range.
						temp += (String) chatText.toArray()[chatText.size() - i - 1];
					}
					// WelcomeMsg sets no colour, so the view keeps the colour it already had.
					if (textType == TextType.UserInput
							|| textType == TextType.RobotReply) {
						textView.setTextColor(Color.WHITE);
					}
					if (textType == TextType.SystemError) {
						textView.setTextColor(Color.YELLOW);
					}
					textView.setText(temp);
				}
				if (speak && mTts != null) {
					// QUEUE_ADD makes a new utterance wait behind one still playing instead of
					// cutting it off.
					mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
				}
			}

		} catch (Exception e) {
			String error = "Please repeat. I didn't catch you.";
			Log.d(LOG_TAG, error, e);
			// set the result
			if (textView != null) {
				textView.setText(error);
			}
		}
	}

	private void startVoiceRecognitionActivity() {
		try {
			// create/prepare the intent
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now");
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Up to five candidates are requested, but onActivityResult uses only the first.
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			startActivityForResult(intent, MY_VOICE_RECOGNITION_REQUEST);
			Log.d(LOG_TAG, "Voice recognition activity: Started");
			// Cleared so further taps do nothing until onActivityResult sets it again. If starting
			// fails, the catch sets it back to true so the button keeps working.
			isSpeechRecogizerAvailable = false;
		} catch (Exception e) {
			isSpeechRecogizerAvailable = true;
			String error = "Voice recognition problem was detected.";
			Log.d(LOG_TAG, "Voice recognition activity: Finished with error:"
					+ e.getMessage(), e);

			// set the result
			if (textView != null) {
				textView.setText(error);
			}
		}
	}

	/**
	 * Posts botid, input and custid as a form body, joins the response lines, and keeps the text
	 * between the that tags. Any failure returns an apology string instead of throwing, so the
	 * caller always gets displayable text.
	 */
	private String getResponse() throws Exception {
		String result = "";
		try {
			TextDisplay td = new TextDisplay();
			td.Display(this.input);

			Log.d(LOG_TAG, "Connecting website : Started");
			// Use the data service of pandorabots.com
			URL url = new URL("http://www.pandorabots.com/pandora/talk-xml");
			// Create URLConnection objects
			URLConnection connection = url.openConnection();
			// let URLConnection to write data(our query) to the url that has
			// been openned
			connection.setDoOutput(true);
			// encode the user-supplied values so they cannot alter the form fields
			String body = "botid=" + URLEncoder.encode(botid, "UTF-8")
					+ "&input=" + URLEncoder.encode(input, "UTF-8") + "&custid="
					+ custid;
			// urlConnection.getOutputStream : to execute the query
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			// write data to the server, i.e., execute
			out.write(body);
			out.close();
			// read data from server
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String decodedString;
			result = "";
			while ((decodedString = in.readLine()) != null) {
				// Lines are joined with no separator, so the patterns below work on a single line.
				result += decodedString;
			}
			in.close();
			// The greedy patterns drop everything up to the last opening that tag and everything
			// from the first closing tag on. Example: <result><that>Hi</that></result> becomes
			// Hi</that></result>, then Hi.
			result = result.replaceAll(".*<that>", "");
			result = result.replaceAll("</that>.*", "");
			// Turns each &quot; back into a quote.
			result = result.replaceAll("&quot;", "\"");
			Log.d(LOG_TAG, "Connecting website : Finished");
			Log.d(LOG_TAG, "Website result: [" + result + "]");
		} catch (Exception e) {
			Log.d(LOG_TAG,
					"Connecting website : Finished with error: "
							+ e.getMessage(), e);
			String error = "Sorry, my service is not accessible now.";
			Log.d(LOG_TAG, error, e);
			result = error;
		}
		return result;
	}

	/**
	 * Fetches the reply to the input off the UI thread, then shows and reads it as the bot's reply.
	 */
	private void reply() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Runs on a worker thread. getResponse reads the input and botid fields at
					// this moment, not at the moment reply was called.
					return getResponse();
				} catch (Exception e) {
					String error = "Sorry, here is a problem.";
					Log.d(LOG_TAG, error, e);
					return error;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread, so showText can update views here. Passing true makes the
				// reply be read aloud.
				botreply = result;
				showText(botreply, true, TextType.RobotReply);
			}
		}.execute();
	}

	/**
	 * Dispatches on the request code. The TTS check either creates the engine or opens the data
	 * installer, and a recognizer result sends its best match to reply.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DEVICE_TTS_CHECK) {
			Log.d(LOG_TAG, "Activity result:MY_DEVICE_TTS_CHECK Started");
			try {
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					// the language is set in onInit, once the engine is ready
					mTts = new TextToSpeech(this, this);
					// Enabled in both branches. A tap still starts recognition only when
					// isSpeechRecogizerAvailable is true.
					btnTalk.setEnabled(true);
				} else {
					showText("I need downloading the speech data", false ,
							TextType.SystemError);
					Intent installTTSIntent = new Intent();
					installTTSIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installTTSIntent);
					btnTalk.setEnabled(true);
				}
				Log.d(LOG_TAG, "Activity result: Finished");
			} catch (Exception e) {
				String error = "Error found on result of CHECK_VOICE_DATA_PASS activity.";
				Log.d(LOG_TAG, error, e);
			}
		}
		if (requestCode == MY_VOICE_RECOGNITION_REQUEST) {
			// Set back before the result is checked, so a cancelled or failed recognition still
			// lets the button start a new one.
			isSpeechRecogizerAvailable = true;
			Log.d(LOG_TAG, "Voice recognition activity: Finished");
			Log.d(LOG_TAG, "Activity result:MY_VOICE_RECOGNITION_REQUEST Started");
			if (resultCode == RESULT_OK) {
				try {
					// Reset so that a missing or empty match list leads to the Pardon message
					// instead of sending the previous input again.
					input = null;
					// Fill the list view with the strings the recognizer
					// thought it could have heard
					ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches != null && matches.size() > 0) {
						input = matches.get(0);
					}
					if (input != null) {
						// show the recognized text
						showText(input, false, TextType.UserInput);
						// fetch bot's reply, then show and read it
						reply();
					} else {
						showText("Pardon? Please repeat!", true,
								TextType.SystemError);
					}
				} catch (Exception e) {
					String error = "Sorry, here is a problem.";
					Log.d(LOG_TAG, error, e);
					showText(error, true, TextType.SystemError);
				}
			} else {
				String error = "Sorry, could you please repeat.";
				Log.d(LOG_TAG, error);
				showText(error, true, TextType.SystemError);
			}

			Log.d(LOG_TAG, "Activity result: Finished");
		}
	}

	/**
	 * Stops any speech in progress and releases the TTS engine. mTts is null if the TTS check
	 * never passed.
	 */
	protected void onDestroy() {
		// Don't forget to shutdown tts!
		try {
			isSpeechRecogizerAvailable = false;
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
				Log.d(LOG_TAG, "TTS was shotdowned successfully");
			}
		} catch (Exception e) {
			String error = "Error on shutting down the TTS engine.";
			Log.d(LOG_TAG, error, e);
		}
		super.onDestroy();
	}

	/**
	 * Display only stores the text in textToDisplay. doInBackground logs its first argument, sets
	 * it as the view text and returns it.
	 */
	private class TextDisplay extends AsyncTask<String, String, String> {
		private String textToDisplay;

		@Override
		protected void onProgressUpdate(String... values) {
		}

		public void Display(String text) {
			textToDisplay = text;
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(LOG_TAG, "show text: " + params[0]);
			textView.setText(params[0]);
			return params[0];
		}

	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Runs once the engine created in onActivityResult is ready. If initialization fails,
			// no language is set.
			mTts.setLanguage(Locale.US);
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		try {
			AdRequest request = new AdRequest();
			request.setTesting(isTestingAd);
			adView.loadAd(request);
		} catch (Exception e) {
			String error = "Error on requesting Ad after a fail on previous request.";
			Log.d(LOG_TAG, error, e);
		}

	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}
}
