/*
 * Bridges native text entry to the Android soft keyboard by hosting a nearly invisible single-line
 * EditText in a full-screen RelativeLayout. The static acquire turns native codes for keyboard
 * type, capitalization and return key into InputType and EditorInfo values. It then hands them to
 * the instance acquire, which swaps in a fresh EditText on the UI thread and shows the keyboard.
 * TextInputWrapper rolls back edits that fail the caller's regex, and reports accepted text and
 * the chosen action key through the native callbacks, tagged with the latest acquire id. The
 * constructor must run before the static acquire or release, since both go through s_textView.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.regex.Pattern;

public class TextView {

	// ----------------------------------------------------------------
	// static member variables
	// ----------------------------------------------------------------
	final static String TAG = "TextView";
	/**
	 * Set by the constructor; the static acquire and release dereference it, so calling them
	 * before any TextView exists fails.
	 */
	static TextView s_textView;

	/**
	 * Called from onEditorAction when the keyboard's action key matches the action requested in
	 * acquire.
	 */
	native void enterKey(int acquireId);
	/**
	 * Receives each edit the regex accepts, with the id from the most recent acquire.
	 */
	native void changed(int acquireId, String text);

	/**
	 * Unknown keyboard or return-key codes fall back to plain text and Done; an unknown capitalize
	 * code adds no flag. Example: keyBoardType 7 with capitalize 1 gives TYPE_CLASS_TEXT |
	 * TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_CAP_WORDS.
	 */
	public static void acquire(int acquireId, int keyBoardType, int capitalize, int returnKeyType, int posY, String currentText, String restriction) {
		int native_keyboard_mode;

		switch (keyBoardType) {
			case NATIVE_NUMBER_PAD_KEYBOARD:
			case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD:
				native_keyboard_mode = InputType.TYPE_CLASS_NUMBER;
				break;
			case NATIVE_PHONE_PAD_KEYBOARD:
				native_keyboard_mode = InputType.TYPE_CLASS_PHONE;
				break;
			case NATIVE_URL_KEYBOARD:
				native_keyboard_mode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case NATIVE_EMAIL_KEYBOARD:
				native_keyboard_mode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case NATIVE_NAME_PHONE_PAD_KEYBOARD:
				native_keyboard_mode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case NATIVE_ASCII_KEYBOARD: 
			default:
				native_keyboard_mode = InputType.TYPE_CLASS_TEXT;
				break;
		}

		int return_type;

		switch (returnKeyType) {
			case NATIVE_RETURN_GO_KEY:
				return_type = EditorInfo.IME_ACTION_GO;
				break;
			case NATIVE_RETURN_SEARCH_KEY:
				return_type = EditorInfo.IME_ACTION_SEARCH;
				break;
			case NATIVE_RETURN_SEND_KEY:
				return_type = EditorInfo.IME_ACTION_SEND;
				break;
			case NATIVE_RETURN_NEXT_KEY:
				return_type = EditorInfo.IME_ACTION_NEXT;
				break;
			case NATIVE_RETURN_DEFAULT_KEY:
			default:
				return_type = EditorInfo.IME_ACTION_DONE;
				break;
		}

		// Capitalization flags are OR-ed onto whatever class was picked above, number and phone
		// classes included.
		switch (capitalize) {
			case NATIVE_AUTO_CAPITALIZE_NONE:
				break;
			case NATIVE_AUTO_CAPITALIZE_WORDS:
				native_keyboard_mode |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				break;
			case NATIVE_AUTO_CAPITALIZE_SENTENCE:
				native_keyboard_mode |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;
			case NATIVE_AUTO_CAPITALIZE_ALL:
				native_keyboard_mode |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				break;
		}
		s_textView.acquire(acquireId, native_keyboard_mode, return_type, posY, currentText, restriction);
	}

	/**
	 * Hides the keyboard and detaches the current EditText on the UI thread; m_keyboardText still
	 * refers to the detached view afterwards.
	 */
	public static void release() {
		s_textView.m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					s_textView.m_inputService.hideSoftInputFromWindow(s_textView.m_keyboardText.getWindowToken(), 0);
					s_textView.m_keyboardLayout.removeView(s_textView.m_keyboardText);
				}
			});
	}

	// ----------------------------------------------------------------
	// member variables
	// ----------------------------------------------------------------
	Activity m_activity;
	RelativeLayout m_keyboardLayout;
	EditText m_keyboardText;
	InputMethodManager m_inputService;
	/**
	 * A single watcher shared by every EditText, so its pattern, saved text and action always
	 * follow the latest acquire.
	 */
	TextInputWrapper m_textInputWrapper;
	/**
	 * Id from the latest acquire, sent back with every native callback so native code can match
	 * input to its request.
	 */
	int m_acquireId;

	// ----------------------------------------------------------------
	// methods
	// ----------------------------------------------------------------

	// native enum index equivalences
	private static final int NATIVE_DEFAULT_KEYBOARD = 0;
	private static final int NATIVE_ASCII_KEYBOARD = 1;
	private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD = 2;
	private static final int NATIVE_URL_KEYBOARD = 3;
	private static final int NATIVE_NUMBER_PAD_KEYBOARD = 4;
	private static final int NATIVE_PHONE_PAD_KEYBOARD = 5;
	private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD = 6;
	private static final int NATIVE_EMAIL_KEYBOARD = 7;

	private static final int NATIVE_AUTO_CAPITALIZE_NONE = 0;
	private static final int NATIVE_AUTO_CAPITALIZE_WORDS = 1;
	private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE = 2;
	private static final int NATIVE_AUTO_CAPITALIZE_ALL = 3;

	private static final int NATIVE_RETURN_DEFAULT_KEY = 0;
	private static final int NATIVE_RETURN_GO_KEY = 1;
	private static final int NATIVE_RETURN_SEARCH_KEY = 2;
	private static final int NATIVE_RETURN_SEND_KEY = 3;
	private static final int NATIVE_RETURN_NEXT_KEY = 4;

	public class EditText extends android.widget.EditText {
		public EditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int pKeyCode, KeyEvent pKeyEvent) {
			// Back is forwarded to the activity but not consumed; the default handling's result is
			// returned unchanged.
			boolean handled = super.onKeyPreIme(pKeyCode, pKeyEvent);

			if (pKeyCode == KeyEvent.KEYCODE_BACK) {
				m_activity.editTextOnBackKey();
			}
			return handled;
		}

		/**
		 * Places the view by margins in a RelativeLayout anchored bottom-left, so the top edge
		 * lands at y. Example: screenHeight 1920, y 500, height 50 gives bottomMargin 1370. It
		 * casts existing layout params, so the view must already be added to the layout.
		 */
		public void setSize(int x, int y, int width, int height) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
			p.leftMargin = x;
			p.topMargin = y;
			p.bottomMargin = Activity.screenHeight - (y + height);
			p.width = width;
			p.height = height;
			p.alignWithParent = true;
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			setLayoutParams(p);
		}
	}

	/**
	 * beforeTextChanged remembers the last matching text; afterTextChanged either restores it or
	 * reports the new value. onEditorAction turns the chosen IME action into an enter-key
	 * callback.
	 */
	public class TextInputWrapper implements TextWatcher, android.widget.TextView.OnEditorActionListener {

		public int ime_action;
		/**
		 * Last text that fully matched the pattern, or empty when the text before the edit did not
		 * match.
		 */
		public String text;
		public Pattern pattern;

		@Override
		public void afterTextChanged(final Editable s) {
			if (!pattern.matcher(s).matches()) {
				// Replacing the Editable fires this watcher again, so the restored text passes
				// through both callbacks once more and, if it matches, is reported through
				// changed.
				s.replace(0, s.length(), text);
			} else {
				TextView.this.changed(m_acquireId, s.toString());
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			if (!pattern.matcher(s).matches()) {
				text = "";
			} else {
				text = s.toString();
			}
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public boolean onEditorAction(final android.widget.TextView v, final int actionId, final KeyEvent event) {
			// Actions from a replaced EditText or with another id return false, leaving the
			// default handling in place.
			if (v == TextView.this.m_keyboardText && actionId == ime_action) {
				TextView.this.enterKey(TextView.this.m_acquireId);
				return true;
			}
			return false;
		}
	}

	/**
	 * Registers this instance as s_textView and builds the full-screen container and the input
	 * service handle.
	 */
	public TextView(Activity activity) {
		s_textView = this;
		m_activity = activity;

		m_keyboardLayout = new RelativeLayout(activity);
		m_keyboardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_keyboardLayout.setVisibility(View.VISIBLE);
		m_keyboardLayout.setGravity(Gravity.BOTTOM);
		
		m_textInputWrapper = new TextInputWrapper();
		m_inputService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Scales the native y, then on the UI thread builds and focuses a new EditText with the shared
	 * listeners. It shows the keyboard, and only then removes the previous EditText.
	 */
	public void acquire(final int acquireId, final int inputType, final int imeOption, int posY, final String text, final String regex) {
		// Example: posY 600 at content scale 2 gives 300; on an 1800-pixel screen 200 is added for
		// 500, under the cap of 1700, so the field sits at y 500.
		float scaledY = posY / GLSurfaceView.getContentScale();
		scaledY += Activity.screenHeight / 9.0f;

		//cap top
		posY = Math.min(Math.round(scaledY), Activity.screenHeight - 100);

		final int newposY = posY;
		m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final EditText new_keyboardText = new EditText(m_activity);

					// A 1-pixel text size and transparent background keep the field practically
					// invisible while it still takes keyboard input.
					new_keyboardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
					new_keyboardText.setSingleLine(true);
					new_keyboardText.setHorizontallyScrolling(true);
					new_keyboardText.setInputType(inputType);
					new_keyboardText.setVisibility(View.VISIBLE);
					new_keyboardText.setGravity(Gravity.TOP | Gravity.LEFT);
					new_keyboardText.setCursorVisible(true);
					new_keyboardText.setFocusableInTouchMode(true);
					new_keyboardText.setBackgroundColor(Color.TRANSPARENT);
					// IME_FLAG_NO_FULLSCREEN keeps the keyboard out of its full-screen extract
					// mode.
					new_keyboardText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | imeOption);


					// Watcher state is set and setText runs before the listener is attached, so
					// loading the initial text fires no change callback.
					m_textInputWrapper.ime_action = imeOption;
					new_keyboardText.setText(text);
					m_textInputWrapper.text = text;
					m_textInputWrapper.pattern = Pattern.compile(regex, Pattern.DOTALL);

					EditText old_keyboardText = m_keyboardText;

					m_keyboardText = new_keyboardText;

					m_acquireId = acquireId;
					m_keyboardLayout.addView(m_keyboardText);
					// Must follow addView, which supplies the RelativeLayout params that setSize
					// casts.
					m_keyboardText.setSize(0, newposY, 50, 50);
					m_keyboardText.addTextChangedListener(m_textInputWrapper);
					m_keyboardText.setOnEditorActionListener(m_textInputWrapper);
					m_keyboardText.requestFocusFromTouch();
					m_inputService.showSoftInput(m_keyboardText, 0);

					// Remove old completely
					if (old_keyboardText != null) {
						m_keyboardLayout.removeView(old_keyboardText);
					}
				}
			});
	}
}
