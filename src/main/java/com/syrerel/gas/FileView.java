package com.syrerel.gas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads or copies a file into the attachment cache, then opens it in a viewer app. Progress
 * and results are passed back through the handler.
 */
public class FileView 
{
	public static final int SHOW_DIALOG=0;
	public static final int READ_FILE=1;
	public static final int OPEN_FILE=2;
	public static final int CLOSE_DIALOG=3;
	public static final int SHOW_CONFIRM=4;
	public static final int SHOW_MESSAGE=9;
	
	private Context context=null;
	private ProgressDialog pd=null;
	private String mUrl="";
	private boolean isfree=false;
	private boolean isNotFind=false;
	private DataInputStream input=null;
	private DataOutputStream output=null;
	private HttpURLConnection connect=null;
	private int total=0;
	private String fileName="";
	
	public String mPix="";
	
	public FileView(Context _context){
		this.context=_context;
	}
	
	public static void instance(Context context,String url){
		instance(context,url,AdmsUtil.getFileTag(url));
	}
	
	public static void instance(Context context,String url,String pix){
		FileView fileview=new FileView(context);
		fileview.mUrl=url;
		fileview.mPix=pix;
		if(url.toLowerCase().startsWith("file:///")){
			fileview.show();
			fileview.readerLocalFile();
		}else{
			fileview.handler.sendEmptyMessage(SHOW_DIALOG);
		}
	}

	/**
	 * Created with the default constructor, so it runs on the thread that builds FileView. That
	 * thread needs a Looper, and the dialogs are only touched from here.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message message){
			switch(message.what){
				case SHOW_DIALOG:
					show();
					handler.sendEmptyMessage(READ_FILE);
					break;
				case READ_FILE:
					readerNetFile();
					break;
				case OPEN_FILE:
					if(isNotFind){
						new File(fileName).delete();
						Alert("文件不存在或空文档");
					}else{
						openFile((String)message.obj);
					}
					break;
				case CLOSE_DIALOG:
					String info=(String)message.obj;
					if(!info.equals("")) Alert(info);
					// A failed, cancelled or declined fetch leaves no empty or partial file behind.
					new File(fileName).delete();
					close();
					break;
				case SHOW_CONFIRM:
					confirm();
					break;
				case SHOW_MESSAGE:
					setMessage("正在缓冲..." + ((String)message.obj) + " KB");
					break;
			}
		}
	};
	
	private String getFileDist()
	{
		// The cache name depends only on the URL, so the same URL always maps to the same file. A
		// negative hash has its sign dropped.
		int code=mUrl.hashCode();
		String fileTag=(code>=0?String.valueOf(code):String.valueOf(code*-1))+"."+mPix;
		String attachpath=Apath.getAttach();
		return attachpath+fileTag;
	}

	private void readerNetFile()
	{
		fileName=getFileDist();
		File file=new File(fileName);
		// Existence counts as cached: a fetch that fails, is cancelled or declined deletes its file.
		if(file.exists()){
			sendMessage(OPEN_FILE, fileName);
		}
		else{
			new Thread(){
					public void run(){
						try{
							Logs.d(mUrl);
							URL nurl=new URL(mUrl);
							connect=(HttpURLConnection)nurl.openConnection();
							input=new DataInputStream(connect.getInputStream());
							output=new DataOutputStream(new FileOutputStream(fileName));
							// Length in KB. An unknown length of -1 gives 0, so the file is then
							// read without asking.
							total=connect.getContentLength()/1024;
							// total/1024 is whole MB. 5,242,880 bytes gives 5120 KB and 5, which
							// asks first; 5,000,000 bytes gives 4882 KB and 4, which does not.
							if(total/1024 > 4){//5M及以上先提醒
								sendMessage(SHOW_CONFIRM,fileName);
							}else{
								getStreamContent();
							}
						}catch(Exception e){
							e.printStackTrace();
							if(connect!=null) connect.disconnect();
							sendMessage(CLOSE_DIALOG,"文件读取失败");
						}
					}
				}.start();
		}
	}
	
	private void readerLocalFile()
	{
		new Thread(){
			public void run(){
				try{
					String attachFile=mUrl.startsWith("file:///android_asset")?mUrl.substring(22,mUrl.length()):mUrl;
					fileName=getFileDist();
					if(mUrl.startsWith("file:///android_asset")){
						AssetManager assets = context.getAssets();
						input=new DataInputStream(assets.open(attachFile));
					}else{
						if(mUrl.trim().startsWith("file://")){
							attachFile=mUrl.substring(7);
						}
						input=new DataInputStream(new FileInputStream(attachFile));
					}
					// Local files are also copied into the cache before they are opened.
					output=new DataOutputStream(new FileOutputStream(fileName));
					getStreamContent();
				}catch(Exception e){
					e.printStackTrace();
					sendMessage(CLOSE_DIALOG,"文件读取失败");
				}
			}
		}.start();
	}
	
	private void getStreamContent()
	{
		try{
			byte[] bytes=new byte[8192];
			int s=0;
			int j=0;
			// isfree is set by cancelling the progress dialog, so a cancel stops the copy after
			// the current 8 KB chunk.
			while(!isfree){
				s=input.read(bytes);
				if(s<=0) break;
				output.write(bytes,0,s);
				j+=s;
				// Shows KB read against the expected total. For local files total keeps its prior
				// value, normally 0.
				sendMessage(SHOW_MESSAGE,String.valueOf(j/1024)+"/"+total);
			}
			output.flush();
			output.close();
			input.close();
			if(isfree) new File(fileName).delete();
			// Set before the message is posted: true when nothing was read.
			isNotFind=(j==0?true:false);
			sendMessage(isfree?CLOSE_DIALOG:OPEN_FILE,isfree?"":fileName);
		}catch(FileNotFoundException notfound){
			sendMessage(CLOSE_DIALOG,"文件未找到");
		}catch(Exception e){
			try{output.close();input.close();}catch(Exception c){}
			sendMessage(CLOSE_DIALOG,"文件读取失败");
		}finally{
			if(connect!=null) connect.disconnect();
		}
	}

	private void closeNet() 
	{
		try{
			output.close();
			input.close();
			output=null;
			input=null;
		}catch(Exception e){
		}finally{
			if(connect!=null) connect.disconnect();
			sendMessage(CLOSE_DIALOG, "");
		}
	}

	private void confirm() 
	{
		// Only the progress dialog closes while asking. The streams stay open, so OK continues the
		// same download on a worker thread, and Cancel or the back key closes them and the
		// connection.
		close();
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("文件大于5M,是否继续浏览");
		builder.setIcon(android.R.drawable.presence_busy);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					show();
					new Thread(){
						public void run(){
							getStreamContent();
						}
					}.start();
				}
			});
		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id){
					closeNet();
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					closeNet();
				}
			});
		builder.create();
		builder.show();
	}
	
	private void openFile(String path)
	{
		try {
			openFile(context, path);
		} catch (Exception e) {
			Logs.e(e);
		}
		close();
	}

	public static void openFile(Context context,String path) {
		try{
			File file=new File(path);
			Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
			// NEW_TASK is needed when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.setDataAndType(Uri.fromFile(file), Mime.getMime(path));
			context.startActivity(intent);
		}catch(Exception e){     
            Toast.makeText(context,"打开失败!",Toast.LENGTH_SHORT).show();
        }
	}
	private void close()
	{
		if(pd!=null) pd.dismiss();;
		pd=null;
	}
	
	private void setMessage(String info)
	{
		if(pd!=null) pd.setMessage(info);
	}
	
	private void show()
	{
		try{
			pd=ProgressDialog.show(context,"文件浏览","正在缓冲",false,true,new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						// Cancelling only raises the flag; the copy loop notices it and ends the
						// read.
						isfree=true;
					}
				});
			pd.setIcon(android.R.drawable.stat_sys_download);
			pd.show();
		}catch(Exception e){
			close();
		}
	}
	
	/**
	 * Posts to handler, so worker threads reach the UI through this.
	 */
	private void sendMessage(int messageType,String message)
	{
		Message msg=new Message();
		msg.what=messageType;
		msg.obj=message;
		handler.sendMessage(msg);
	}
	
	private void Alert(Object object)
	{
		Toast.makeText(context,object.toString(),Toast.LENGTH_SHORT).show();
	}
}
