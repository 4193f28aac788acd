/*
 * Dialog that lets the user walk the file system and pick one file, reporting the choice or the
 * cancellation to the page as window.<callBack>(json). show builds the dialog and opens external
 * storage when it is mounted, or the root otherwise. openDir refills items and clears the
 * selection; tapping a folder enters it, and tapping a file selects it. The select button reports
 * code 1 with path, name and size, while the cancel button or backing out cancels the dialog,
 * whose cancel listener reports code -1.
 */
package com.syrerel.gas.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 文件选择对话框
 * 
 * 参数为回调函数名(空时为 openFileDialog__), 结果:
 * window.<callBack>({code:1,path,name,size}) 选中文件; {code:-1,path:"",name:"",size:0} 取消
 */
public class FileExplorer {
	private Activity mActivity = null;
	private String callBack = "";
	private Dialog dialog = null;
	private TextView pathLine = null;
	private File curDir = null;
	private File curFile = null;
	private List<File> items = new ArrayList<File>();
	private FileAdapter adapter = new FileAdapter();

	/**
	 * Each call makes a new explorer with its own state and shows its dialog at once.
	 */
	public static void showFileDialog(Activity activity, String callBack) {
		new FileExplorer(activity, callBack).show();
	}

	private FileExplorer(Activity activity, String callBack) {
		this.mActivity = activity;
		// A null or blank name falls back to openFileDialog__.
		this.callBack = (callBack == null || callBack.trim().equals("")) ? "openFileDialog__" : callBack;
	}

	private void show() {
		dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.filedialog);
		((TextView) dialog.findViewById(R.id.dialogTitle)).setText("选择文件");
		pathLine = (TextView) dialog.findViewById(R.id.dialogLine);

		ListView list = (ListView) dialog.findViewById(R.id.listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = items.get(position);
				if (f.isDirectory()) {
					openDir(f);
				} else {
					curFile = f;
					pathLine.setText(f.getAbsolutePath());
					adapter.notifyDataSetChanged();
				}
			}
		});

		dialog.findViewById(R.id.option).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel rather than dismiss so the cancel listener sends the -1 result.
				dialog.cancel();
			}
		});
		dialog.findViewById(R.id.dialogSelect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curFile == null) {
					Toast.makeText(mActivity, "请选择文件", Toast.LENGTH_SHORT).show();
				} else {
					// The result is sent first and the dialog is then dismissed rather than
					// cancelled, so the cancel listener does not also report -1.
					callBack(1);
					dialog.dismiss();
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callBack(-1);
			}
		});

		File root = new File("/");
		// Without mounted external storage, the dialog starts at the file system root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory();
		}
		openDir(root);
		dialog.show();
		// Set after show, so the dialog fills the whole screen instead of wrapping its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** 列出目录: 上一级(..), 目录在前, 文件在后 */
	private void openDir(File dir) {
		curDir = dir;
		// Entering a folder clears the selection, so the select button needs a file picked in the
		// folder now shown.
		curFile = null;
		pathLine.setText(dir.getAbsolutePath());
		items.clear();
		// The parent goes first as the up entry; the root has no parent, so it has no up entry.
		if (dir.getParentFile() != null) {
			items.add(dir.getParentFile());
		}
		// listFiles is null for an unreadable folder, which then shows only the up entry.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Folders sort before files, and names within each group compare without case;
					// for example: Docs, music, a.txt, B.txt.
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			items.addAll(Arrays.asList(files));
		}
		adapter.notifyDataSetChanged();
	}

	private void callBack(int code) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		// code 1 is sent only with a file selected, because the select button checks curFile
		// first.
		IncUtil.JPut(mR, "path", code == 1 ? curFile.getAbsolutePath() : "");
		IncUtil.JPut(mR, "name", code == 1 ? curFile.getName() : "");
		IncUtil.JPut(mR, "size", code == 1 ? curFile.length() : 0);
		String jsBack = "window." + callBack + "(" + mR.toString() + ")";
		AdmsUtil.callJs(mActivity, jsBack);
	}

	class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TextView row = (TextView) view;
			if (row == null) {
				row = new TextView(mActivity);
				row.setPadding(10, 16, 10, 16);
				row.setCompoundDrawablePadding(10);
			}
			File f = items.get(position);
			// Position 0 is shown as ".." only when it equals the current folder's parent.
			boolean up = position == 0 && f.equals(curDir.getParentFile());
			row.setText(up ? ".." : f.getName());
			row.setCompoundDrawablesWithIntrinsicBounds(
					f.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
			// Light grey marks the selected file; any other row gets a transparent background,
			// which also clears the highlight on a reused row.
			row.setBackgroundColor(f.equals(curFile) ? 0xffdddddd : 0x00000000);
			return row;
		}
	}
}
