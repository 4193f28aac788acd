/*
 * Scans barcodes from the camera preview with zxing and reports the result to the calling page.
 * Frames are taken one at a time: requestFrame registers a one-shot preview callback,
 * onPreviewFrame decodes that frame on a new thread, and handler on the main thread either shows
 * the result dialog or asks for the next frame. decoding stays true while a frame is being
 * decoded, so no second frame is requested. The camera opens once the preview surface exists and
 * is released in onPause, and autofocus reruns 1.5 s after each focus ends. The result, cancel and
 * back paths go through callBack, which calls window.admsScan__ and finishes.
 */
package com.syrerel.gas.plugins.barcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 条码扫描: 摄像头预览帧逐帧解码(zxing), 解码成功后显示结果窗口(barcode)
 * 
 * 结果按 call.unique 回调 window.admsScan__({code,message,type}):
 * 确定 {code:1,message:条码内容,type:条码格式}; 取消/返回 {code:-1,message:"取消",type:""};
 * 摄像头打开失败 {code:-1,message:"摄像头打开失败",type:""}
 */
public class Scanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private String callUnique = null;
	private Camera camera = null;
	private Camera.Size previewSize = null;
	/**
	 * True while the preview surface exists; onResume opens the camera at once only in that case,
	 * and otherwise waits for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * Set when a frame is handed to the decoder and cleared by handler when the outcome arrives;
	 * requestFrame asks for nothing while it is set.
	 */
	private boolean decoding = false;
	private ViewfinderView viewfinder = null;
	private Dialog resultDialog = null;
	/**
	 * One reader is shared by the decode threads and is reset after each frame.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive after finish, such as a late decode outcome, are dropped.
			if (isFinishing())
				return;
			if (msg.what == R.id.decode_succeeded) {
				decoding = false;
				handleDecode((Result) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				decoding = false;
				// A frame without a barcode simply leads to a request for the next one, so
				// scanning loops until a code is found.
				requestFrame(); // 下一帧
			} else if (msg.what == R.id.restart_preview) {
				// When the user chooses to scan again, the full-screen result mask is removed and
				// frame requests start again.
				viewfinder.setResult(false);
				requestFrame();
			} else if (msg.what == R.id.auto_focus) {
				autoFocus();
			}
		}
	};

	private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera c) {
			// Whether or not focusing succeeded, another focus is scheduled 1500 ms later; this
			// keeps refocusing until onPause or onDestroy removes the pending message.
			handler.sendEmptyMessageDelayed(R.id.auto_focus, 1500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scanner);
		callUnique = getIntent().getStringExtra("call.unique");
		viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				viewfinder.addPoint(point);
			}
		});
		// The point callback lets the viewfinder draw candidate points found while a frame is
		// decoded.
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
			// The push-buffer type is needed for the camera preview on old Android versions and is
			// ignored on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// Removing pending focus messages stops the focus loop from restarting while paused.
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			// The preview callback is cleared before release so no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first surfaceCreated opens the camera; surfaceDestroyed clears the flag for the
		// next surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		// Returns early while a camera is held, so onResume and surfaceCreated do not both open
		// it.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			previewSize = camera.getParameters().getPreviewSize();
			// The viewfinder needs the preview size to map result points from frame coordinates to
			// view coordinates.
			viewfinder.setPreviewSize(previewSize.width, previewSize.height);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("摄像头打开失败");
			// A failed open reports -1 to the page and finishes the activity.
			callBack("-1", "摄像头打开失败", "");
			return;
		}
		// While a result dialog is showing, no frame is requested; scanning resumes through
		// restart_preview when the user chooses to scan again.
		if (resultDialog == null || !resultDialog.isShowing()) {
			requestFrame();
		}
		autoFocus();
	}

	private void autoFocus() {
		if (camera == null)
			return;
		try {
			camera.autoFocus(focusCallback);
		} catch (RuntimeException e) {
			e.printStackTrace(); // 不支持自动对焦
		}
	}

	/** 取下一帧预览 */
	private void requestFrame() {
		if (camera != null && !decoding) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/** 预览帧在线程中解码, 结果发回 handler */
	@Override
	public void onPreviewFrame(final byte[] data, Camera c) {
		// A frame with no data or no known preview size is ignored.
		if (previewSize == null || data == null)
			return;
		decoding = true;
		final int width = previewSize.width;
		final int height = previewSize.height;
		new Thread() {
			public void run() {
				Result result = null;
				try {
					// The whole frame is the luminance source, with no crop: the Y plane at the
					// start of the default NV21 preview data is width×height bytes.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
							data, width, height, 0, 0, width, height, false);
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (Exception e) {
					// 本帧没有条码
				} finally {
					// Reset clears the reader's state for the next frame whether or not decoding
					// succeeded.
					reader.reset();
				}
				if (result != null) {
					// The outcome goes to handler so the UI and the decoding flag are changed on
					// the main thread.
					handler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
				} else {
					handler.sendEmptyMessage(R.id.decode_failed);
				}
			}
		}.start();
	}

	/** 解码成功: 提示音, 显示结果窗口 */
	private void handleDecode(Result result) {
		viewfinder.setResult(true);
		// create can return null, in which case no sound plays; otherwise the player releases
		// itself when the sound ends.
		MediaPlayer player = MediaPlayer.create(this, R.raw.scanner);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}

		final String text = result.getText();
		final String type = result.getBarcodeFormat().toString();
		resultDialog = new Dialog(this);
		resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		resultDialog.setContentView(R.layout.barcode);
		// Not cancelable, so the dialog closes only through its three buttons.
		resultDialog.setCancelable(false);
		((TextView) resultDialog.findViewById(R.id.bartype)).setText(type);
		((TextView) resultDialog.findViewById(R.id.barcode)).setText(text);
		resultDialog.findViewById(R.id.bar_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resultDialog.dismiss();
				callBack("1", text, type);
			}
		});
		resultDialog.findViewById(R.id.bar_sm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resultDialog.dismiss();
				// Scanning again goes through handler, which clears the result mask before
				// requesting the next frame.
				handler.sendEmptyMessage(R.id.restart_preview);
			}
		});
		resultDialog.findViewById(R.id.bar_qx).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resultDialog.dismiss();
				callBack("-1", "取消", "");
			}
		});
		resultDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back always reports a cancel through callBack, which also finishes the activity.
		callBack("-1", "取消", "");
	}

	private void callBack(String code, String message, String type) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		IncUtil.JPut(mR, "type", type);
		String jsBack = "window.admsScan__(" + mR.toString() + ")";
		Object object = AdmsApp.mApp.getObject(callUnique);
		AdmsUtil.callJs(object, jsBack);
		// Finishing here ends the scan after every reported result; onDestroy then removes the
		// caller's object from the app registry.
		finish();
	}

	@Override
	public void onDestroy() {
		handler.removeMessages(R.id.auto_focus);
		// The caller's registry entry is removed however the activity ends.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}

	/** 取景框: 框外遮罩、扫描线及可能的定位点; 解码成功后整屏遮罩 */
	public static class ViewfinderView extends View {
		private Paint paint = new Paint();
		private int maskColor, resultColor, frameColor, laserColor, pointColor;
		/**
		 * True after a decode; onDraw then covers the whole view and stops animating.
		 */
		private boolean result = false;
		/**
		 * Offset of the scan line from the frame top, advanced 6 px per draw and wrapped at the
		 * frame height.
		 */
		private int laser = 0;
		private int previewWidth = 0, previewHeight = 0;
		private List<ResultPoint> points = new ArrayList<ResultPoint>();

		public ViewfinderView(Context context, AttributeSet attrs) {
			super(context, attrs);
			maskColor = getResources().getColor(R.color.viewfinder_mask);
			resultColor = getResources().getColor(R.color.result_view);
			frameColor = getResources().getColor(R.color.viewfinder_frame);
			laserColor = getResources().getColor(R.color.viewfinder_laser);
			pointColor = getResources().getColor(R.color.possible_result_points);
		}

		void setPreviewSize(int width, int height) {
			previewWidth = width;
			previewHeight = height;
		}

		/**
		 * Called on the main thread, so invalidate is enough; clearing the points drops any left
		 * from the previous scan.
		 */
		void setResult(boolean result) {
			this.result = result;
			synchronized (points) {
				points.clear();
			}
			invalidate();
		}

		/**
		 * Called from decode threads through the zxing point callback, hence the lock and
		 * postInvalidate instead of invalidate.
		 */
		void addPoint(ResultPoint point) {
			synchronized (points) {
				points.add(point);
			}
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			// The frame is three quarters of the view's width, as tall as it is wide but no more
			// than three quarters of the height, and centred; for example, a 1080x1920 view gives
			// an 810x810 frame at (135, 555).
			int fw = w * 3 / 4;
			int fh = Math.min(h * 3 / 4, fw);
			int left = (w - fw) / 2, top = (h - fh) / 2;
			int right = left + fw, bottom = top + fh;
			// A zero-height frame would make the laser modulo divide by zero, so drawing stops
			// here.
			if (fh <= 0)
				return;

			paint.setColor(result ? resultColor : maskColor);
			if (result) {
				canvas.drawRect(0, 0, w, h, paint);
				return;
			}
			// Four rectangles mask everything outside the frame: the top band, the left side, the
			// right side and the bottom band.
			canvas.drawRect(0, 0, w, top, paint);
			canvas.drawRect(0, top, left, bottom, paint);
			canvas.drawRect(right, top, w, bottom, paint);
			canvas.drawRect(0, bottom, w, h, paint);

			paint.setColor(frameColor);
			canvas.drawRect(left, top, right, top + 2, paint);
			canvas.drawRect(left, top, left + 2, bottom, paint);
			canvas.drawRect(right - 2, top, right, bottom, paint);
			canvas.drawRect(left, bottom - 2, right, bottom, paint);

			paint.setColor(laserColor);
			laser = (laser + 6) % fh;
			canvas.drawRect(left + 2, top + laser, right - 2, top + laser + 2, paint);

			if (previewWidth > 0 && previewHeight > 0) {
				paint.setColor(pointColor);
				synchronized (points) {
					for (ResultPoint p : points) {
						// Points are in preview-frame coordinates and are scaled to the view by
						// the preview size; they are cleared after one draw, so each shows only
						// briefly.
						canvas.drawCircle(p.getX() * w / previewWidth, p.getY() * h / previewHeight, 4, paint);
					}
					points.clear();
				}
			}
			// Redrawing every 80 ms animates the scan line; the result path returns before this
			// line, so the animation stops after a decode.
			postInvalidateDelayed(80);
		}
	}
}
