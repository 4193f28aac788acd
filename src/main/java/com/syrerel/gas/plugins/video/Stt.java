/*
 * Runs Android speech recognition in a small activity and returns the collected text to the
 * calling page through AdmsUtil.callJs as window.<name>({code,message,text}). Each recognition
 * round appends its best result to the text view, so pressing start again adds to the earlier
 * text. OK sends code 1, and the back key sends -1 with the same text. The caller is found by the
 * call.unique extra, and its registration is dropped in onDestroy along with the recognizer.
 */
package com.syrerel.gas.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 语音识别，识别的文字返回 window.<callback>({code,message,text})，code "1" 确定 / "-1" 取消
 */
public class Stt extends Activity {
	private String callUnique = null;
	/**
	 * This is the default function name; onCreate passes it to IncUtil.NULL together with the
	 * callback extra.
	 */
	private String callBackName = "cbRecognizer__";
	private SpeechRecognizer mRecognizer = null;
	private TextView mTip = null;
	private TextView mText = null;

	private RecognitionListener mListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
			mTip.setText("请说话...");
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
			mTip.setText("正在识别...");
		}

		@Override
		public void onError(int error) {
			Logs.d("recognizer error:" + error);
			// An error only updates the tip; the user retries with the start button.
			mTip.setText("识别失败[" + error + "]，请重新说话");
		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// Only the first candidate is used; the recognizer lists candidates in order of
			// decreasing confidence.
			if (texts != null && texts.size() > 0) {
				mText.append(texts.get(0));
			}
			mTip.setText("识别完成");
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stt);
		callUnique = getIntent().getStringExtra("call.unique");
		callBackName = IncUtil.NULL(getIntent().getStringExtra("callback"), callBackName);
		mTip = (TextView) findViewById(R.id.ptext);
		mText = (TextView) findViewById(R.id.stt_text);
		findViewById(R.id.recorder_start).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any running session is cancelled before a new one starts, since the recognizer
				// handles one session at a time.
				mRecognizer.cancel();
				listen();
			}
		});
		findViewById(R.id.recorder_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack("1", "");
			}
		});
		// The recognizer is created before listen(), which uses it right away.
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(mListener);
		listen();
	}

	private void listen() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		mTip.setText("正在启动语音识别...");
		mRecognizer.startListening(intent);
	}

	private void callBack(String code, String message) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		IncUtil.JPut(mR, "text", mText.getText().toString());
		// Without a callback extra this calls window.cbRecognizer__ with the JSON object.
		String jsBack = "window." + callBackName + "(" + mR.toString() + ")";
		Object object = AdmsApp.mApp.getObject(callUnique);
		AdmsUtil.callJs(object, jsBack);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back still sends the text gathered so far, but with code -1.
			callBack("-1", "操作被取消");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		mRecognizer.destroy();
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
