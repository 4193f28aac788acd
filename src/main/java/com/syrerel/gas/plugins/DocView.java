/*
 * Activity that lists documents and shows the chosen one either in its own WebView or through
 * FileView in an outside app. onCreate builds docs from the opts extra, or from the attachment
 * folder when opts is absent, adds the toolbar, and stacks the list and the WebView in one frame,
 * showing one at a time. current indexes the chosen document; it drives the highlighted row and
 * every toolbar action. When the activity is destroyed, the page found by call.unique gets
 * window.docView__ with the last chosen name, at most once, because callBack clears callUnique.
 */
package com.syrerel.gas.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.FileView;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Mime;
import com.syrerel.gas.R;
import com.syrerel.gas.lib.Sac;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文档列表及浏览
 * 
 * 参数 opts(可无): {index, files:[{name,url}]} 或单个文档 {name,url}, 打开后显示第 index 个;
 * 无参数时(下载通知)列出附件目录中已下载的文档.
 * 工具栏: 列表 / 网页(本窗口中显示) / 打开(FileView 缓存后用外部程序打开) / 下载(存入附件目录) / 退出.
 * 关闭时按 call.unique 回调 window.docView__({code:1,message:最后浏览的文档名}), 参数错误时 {code:-1,message}
 */
public class DocView extends Activity {
	private String callUnique = null;
	private List<String[]> docs = new ArrayList<String[]>(); // {name, url}
	/**
	 * Stays -1 until a document is chosen; while it is -1, hasCurrent blocks every toolbar action.
	 */
	private int current = -1;
	/**
	 * True when the list comes from the attachment folder; in that case there is no download tool
	 * and no document is opened automatically.
	 */
	private boolean local = false;
	private ListView list = null;
	private WebView web = null;
	private DocAdapter adapter = new DocAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.docview);

		callUnique = getIntent().getStringExtra("call.unique");
		String opts = getIntent().getStringExtra("opts");
		int index = 0;
		try {
			if (opts == null || opts.trim().equals("")) {
				readAttach();
			} else {
				JSONObject mOpt = new JSONObject(opts);
				JSONArray files = mOpt.optJSONArray("files");
				// A single {name,url} option without a files array is treated as a one-element
				// list.
				if (files == null) {
					files = new JSONArray();
					files.put(mOpt);
				}
				for (int i = 0; i < files.length(); i++) {
					JSONObject f = files.getJSONObject(i);
					String url = f.getString("url");
					String lower = url.toLowerCase();
					if (!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("file://")) {
						// Only http, https and file urls, matched without regard to case, are kept
						// as given; for a host H, both "doc/a.pdf" and "/doc/a.pdf" become
						// H/doc/a.pdf.
						url = AdmsApp.getHost() + (url.startsWith("/") ? "" : "/") + url; // 相对地址为服务器地址
					}
					// The name defaults to the file name taken from the url.
					docs.add(new String[] { IncUtil.JGet(f, "name", IncUtil.getFileName(url)), url });
				}
				index = mOpt.optInt("index", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Bad options end the activity at once after reporting -1 to the caller; the later
			// callBack in onDestroy then does nothing, because callUnique has been cleared.
			AdmsApp.mApp.Alert("读取参数错误");
			callBack("-1", "读取参数错误");
			finish();
			return;
		}

		LinearLayout bar = (LinearLayout) findViewById(R.id.docTopBar);
		addTool(bar, R.drawable.doc_list, "列表", new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
		addTool(bar, R.drawable.doc_view_html, "网页", new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHtml();
			}
		});
		addTool(bar, R.drawable.doc_view_page, "打开", new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDoc();
			}
		});
		if (!local) {
			addTool(bar, R.drawable.doc_view_download, "下载", new OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
				}
			});
		}
		addTool(bar, R.drawable.doc_view_exit, "退出", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FrameLayout content = (FrameLayout) findViewById(R.id.view_content);
		list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		content.addView(list);
		web = new WebView(this);
		web.setVisibility(View.GONE);
		content.addView(web);

		// An out-of-range index falls back to the first document; an empty list selects nothing.
		if (!local && docs.size() > 0) {
			select(index >= 0 && index < docs.size() ? index : 0);
		}
	}

	/** 选中文档: 网页类在本窗口显示, 其它文档用外部程序打开 */
	private void select(int position) {
		current = position;
		// Refreshes the list so getView moves the highlight to the new row.
		adapter.notifyDataSetChanged();
		// A url that Mime.isMime accepts goes to openDoc; any other url loads in the WebView.
		if (Mime.isMime(docs.get(current)[1])) {
			openDoc();
		} else {
			showHtml();
		}
	}

	/** 附件目录中的文件 */
	private void readAttach() {
		local = true;
		// listFiles gives null when the folder is missing or unreadable, which leaves the list
		// empty.
		File[] files = new File(Apath.getAttach()).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Subfolders are skipped, so only plain files are listed.
			if (f.isFile()) {
				docs.add(new String[] { f.getName(), "file://" + f.getAbsolutePath() });
			}
		}
	}

	private void addTool(LinearLayout bar, int icon, String name, OnClickListener l) {
		TextView tool = new TextView(this);
		tool.setText(name);
		tool.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		tool.setPadding(16, 4, 16, 4);
		tool.setClickable(true);
		tool.setOnClickListener(l);
		bar.addView(tool);
	}

	private boolean hasCurrent() {
		if (current < 0) {
			Toast.makeText(this, "请选择文档", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void showList() {
		web.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
	}

	private void showHtml() {
		if (!hasCurrent())
			return;
		list.setVisibility(View.GONE);
		web.setVisibility(View.VISIBLE);
		web.loadUrl(docs.get(current)[1]);
	}

	private void openDoc() {
		if (!hasCurrent())
			return;
		String url = docs.get(current)[1];
		if (url.startsWith("file://")) {
			FileView.openFile(this, url.substring(7));
		} else {
			FileView.instance(this, url);
		}
	}

	/** 后台下载到附件目录(HandlerDownload 通知进度) */
	private void download() {
		if (!hasCurrent())
			return;
		JSONObject mOpt = new JSONObject();
		IncUtil.JPut(mOpt, "url", docs.get(current)[1]);
		IncUtil.JPut(mOpt, "name", docs.get(current)[0]);
		// setPackage keeps the intent inside this app; the service receives the event name and the
		// url and name as JSON.
		Intent intent = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName());
		intent.putExtra("event", "download");
		intent.putExtra("option", mOpt.toString());
		startService(intent);
		Toast.makeText(this, "开始下载: " + docs.get(current)[0], Toast.LENGTH_SHORT).show();
	}

	private void callBack(String code, String message) {
		if (callUnique == null)
			return;
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		String jsBack = "window.docView__(" + mR.toString() + ")";
		// The calling page's object is looked up by call.unique, then removed from the app
		// registry, and callUnique is cleared, so any further call does nothing.
		Object object = AdmsApp.mApp.getObject(callUnique);
		AdmsUtil.callJs(object, jsBack);
		AdmsApp.mApp.removeObject(callUnique);
		callUnique = null;
	}

	@Override
	public void onDestroy() {
		// Reports the last chosen document's name, or an empty string if none was chosen.
		callBack("1", current < 0 ? "" : docs.get(current)[0]);
		if (web != null)
			web.destroy();
		super.onDestroy();
	}

	class DocAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return docs.size();
		}

		@Override
		public Object getItem(int position) {
			return docs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are reused TextViews: padding and icon are set only when a row is first made,
			// while the text and highlight are set on every bind.
			TextView row = (TextView) view;
			if (row == null) {
				row = new TextView(DocView.this);
				row.setPadding(10, 16, 10, 16);
				row.setCompoundDrawablePadding(10);
				row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.doc_list_icon, 0, 0, 0);
			}
			row.setText(docs.get(position)[0]);
			if (position == current) {
				row.setBackgroundResource(R.drawable.doc_list_selected);
			} else {
				row.setBackgroundResource(0);
			}
			return row;
		}
	}
}
