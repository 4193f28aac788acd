/*
 * Fetches a URL on a background thread with Apache HttpClient and returns either the page text or
 * a file saved to disk through the HttpInterface callbacks. getContent and getFile build an
 * instance, set its mode fields and start run on a new thread. run configures timeouts, the APN
 * proxy and compression, then hands the response stream to saveResult or saveFile. Those write
 * mResult or mErrorMessage. close then releases the streams and the client and reports the outcome
 * through the Handler. Because the Handler is created when the object is constructed, callbacks
 * arrive on the constructing thread's Looper, not on the worker thread.
 */
package com.syrerel.gas.plugins;

import android.os.Handler;
import android.os.Message;

import com.syrerel.gas.AdmsApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Http3 implements Runnable{

	/**
	 * Callbacks run on the Handler's thread: mInfos gets download progress text, mError gets a
	 * failure message, and mBack gets the page text or the saved file path.
	 */
	public interface HttpInterface
	{
		void mWrite(OutputStream outStream);
		
		void mBack(String string);
		
		void mError(String error);
		
		void mInfos(String string);
	}
	
	/**
	 * mResult holds the page text in mode 0 and the save path in mode 1; mErrorMessage staying
	 * empty is what close reads as success.
	 */
	private String mUrl = "",mResult,mErrorMessage;
	
	private String mPassword = null;//本应用服务器的密码, 放在请求头 admsPassword 里, 不进地址
	
	private HttpInterface mHtface = null;
	
	/**
	 * 0 reads the body as text through saveResult, 1 streams it to a file through saveFile;
	 * getFile sets 1.
	 */
	private int mType = 0;
	
	private OutputStream   os = null;
	
	private InputStream    is = null;
	
	/**
	 * Cancel flag polled once per chunk by the saveFile loop.
	 */
	private boolean isclean = false;
	
	private final static int HTTP_INFO = 1;
	
	private final static int HTTP_ERROR = 2;
	
	private final static int HTTP_BACK = 3;
	
	private final static int HTTP_WRITE = 4;
	
	/**
	 * Divisor that turns byte counts into the kilobyte figures shown in progress messages.
	 */
	private final int cacheBuffer = 1024;
	
	private DefaultHttpClient client = null;
	
	private HttpEntity entity = null;
	
	public Http3(String url,HttpInterface htface)
	{
		mUrl = url;
		mResult = "";
		mErrorMessage = "";
		mHtface = htface;
	}
	
	/**启动一个线程获取网页内容
	 * @param url 网页地址
	 * @param hf  Http通讯接口
	 */
	public static void getContent(String url,HttpInterface hf)
	{
		//线程启动一个Http
		new Thread(new Http3(url, hf)).start();
	}
	
	/**获取网络的文件
	 * @param url   文件地址
	 * @param hf    Http通讯接口
	 * @param save  保存到的文件
	 * @param password  请求头 admsPassword 的内容, 为 null 时不带
	 */
	public static Http3 getFile(String url,HttpInterface hf,String save,String password)
	{
		// All fields are set before the thread starts, so run sees the mode, path and password.
		Http3 gasHttp = new Http3(url, hf);
		gasHttp.mType = 1;
		gasHttp.mResult = save;
		gasHttp.mPassword = password;
		new Thread(gasHttp).start();
		return gasHttp;
	}

	/**
	 * Only stops the download loop between chunks; a read that is already blocked keeps waiting.
	 */
	public void clean()
	{
		isclean = true;
	}
	
	/**
	 * Shutting down the connection manager makes a blocked read fail, so run falls into its catch
	 * blocks and then close.
	 */
	public void stop()
	{
		clean();
		if (client != null && mDoing)
			client.getConnectionManager().shutdown();
	}
	
	/**
	 * True from construction until close runs at the end of run.
	 */
	private boolean mDoing = true;
	
	public boolean isDoing()
	{
		return mDoing;
	}
	
	@Override
	public void run() {
		try{
			HttpParams httpParameters = new BasicHttpParams();  
	        
	        // A read that exceeds the 30-second socket timeout raises SocketTimeoutException and
	        // is reported as 超时连接.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        
	        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        
	        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
	        
	        HttpGet method = new HttpGet(mUrl);
	        
	        if( mPassword != null )
	        	method.setHeader("admsPassword", mPassword);
	        
	        // No headers or proxy are added on uniwap or 3gwap. On ctwap requests go through the
	        // carrier proxy. On any other APN gzip/deflate is requested. A null mApn throws inside
	        // the try and is reported as 请求失败.
	        String APNName = AdmsApp.mApn;
	        
	        if( !APNName.equals("uniwap") && !APNName.equals("3gwap") ){
	        	if( APNName.equals("ctwap")){
		        	//电信     
		        	HttpHost proxy = new HttpHost("10.0.0.200", 80);
		        	httpParameters.setParameter("http.route.default-proxy", proxy);
		        }
	        	else
	        		//开启GZIP
		        	method.setHeader("Accept-Encoding", "gzip,deflate");
	        }
	        
	        client = new DefaultHttpClient(httpParameters);
			
			HttpResponse response = client.execute(method);

			int HttpCode = response.getStatusLine().getStatusCode();

			// Only status 200 is read; for example a 404 aborts the request and reports 连接失败【404】.
			if( HttpCode == 200 ){
					
				entity = response.getEntity();

				is = entity.getContent();
				
				//解决GZIP化解
				Header header = entity.getContentEncoding();
				
				// The match is exact, so any other encoding value leaves the raw stream in place.
				if (header != null) {
					if(header.getValue().equals("gzip")){
						is = new GZIPInputStream(is);
					}else if(header.getValue().equals("deflate")){
						is = new InflaterInputStream(is);
					}
				}
				
				switch( mType )
				{
					case 0:
					{
						saveResult();
						break;
					}
					case 1:
					{
						saveFile();
						break;
					}
				}
			}else{
				method.abort();
				mResult = "";
				mErrorMessage = "连接失败【" + HttpCode + "】";	
			}
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "超时连接";
		}catch(SocketException e){
			mResult = "";
			mErrorMessage = "请求已中断";	
		}catch (Exception e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "请求失败";
		}
		
		// close runs after whichever catch fired, so the caller receives either mBack or mError.
		close();
	}
	
	private void saveResult()
	{
		//将内容保存到StringBuffer
		StringBuffer sb = new StringBuffer();
		
		try{
			
			InputStreamReader isr = new InputStreamReader(is);
			
			BufferedReader rd = new BufferedReader(isr);
			
			String temp; 
			
			// readLine drops line terminators, so a body of "a\nb" becomes "ab"; bytes are decoded
			// with the platform default charset.
			while ((temp = rd.readLine()) != null){ 
				sb.append(temp); 
			}
			
			rd.close();
			
			isr.close();
		        
			mResult = sb.toString();

		}catch(SocketException e){
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "连接超时";
		}catch (Exception e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "[错误]" + e.getMessage();
		}		
	}
	
	private void saveFile() 
	{
		FileOutputStream fos = null;
		try 
		{
			//定义输出文件
			File file = new File(mResult);
			
			// Missing directories are created first; if mkdirs fails, the save aborts with
			// 文件目录不可以访问.
			if( !file.getParentFile().exists() ){
				if( !file.getParentFile().mkdirs() )
					throw new Exception("文件目录不可以访问");
			}
			
			fos = new FileOutputStream(file);
			
			byte[] bs = new byte[1024];
	        int len = 0;
	        //读写进度
	        int number = 0;
	        
	        // Integer division: a 5000-byte body gives a total of 4. An unknown length of -1 gives
	        // 0.
	        long mTotal = (entity.getContentLength() / cacheBuffer);
	        
	        // Ends when read returns -1 or 0 at end of stream, or when clean or stop set isclean.
	        while(!isclean)
	        { 
	        	len = is.read(bs); 
	        	
	        	if( len > 0 ){
	        	
		        	fos.write(bs, 0, len);
		        	
		        	number += len;
		        	
		        	// Posts one progress message per chunk, e.g. after 2048 bytes of 5000 it reads
		        	// 正在下载[2/4].
		        	sendMessage(HTTP_INFO,"正在下载[" + (number / cacheBuffer) + "/" + mTotal + "]");
	        	}else{
	        		break;
	        	}
	        }
	        
	        fos.flush();
	        
	        fos.close();
	        
	        // A cancelled download leaves the partial file on disk but reports an error instead of
	        // the path.
	        if( isclean )
	        	mErrorMessage = "请求已中断";
	        
		} catch(FileNotFoundException e){
			e.printStackTrace();
			mErrorMessage = "文件不存在:" + mResult;
		} catch(Exception e){
			// fos is closed here because the normal close above was skipped by the exception.
			try { if( fos != null)fos.close(); } catch (Exception e1) {}
			e.printStackTrace();
			mErrorMessage = "保存失败 [" + e.getMessage() + "]";
		}
	}
	
	private void close()
	{
		mDoing = false;
		// Each release is in its own try so one failing close does not skip the rest.
		try { if( is != null)is.close(); is = null; } catch (Exception e) {				} 
		try { if( os != null)os.close(); os = null; } catch (Exception e) {				} 
		try { if( client != null)client.getConnectionManager().shutdown(); client = null; } catch (Exception e) {				} 
		
		// In file mode success passes the save path, since mResult was never overwritten.
		if( mErrorMessage.equals("") )
		{
			sendMessage(HTTP_BACK,mResult);
		}else{
			sendMessage(HTTP_ERROR,mErrorMessage);
		}
	}
	
	private void sendMessage(final int type,final String msg)
	{
		Message message = new Message();
		
		message.what = type;
		
		message.obj = msg;
		
		// Queued rather than called directly so the interface methods run on the Handler's thread,
		// not the worker thread.
		handler.sendMessage(message);
	}
	
	/**
	 * Maps each message code to its interface method; msg.obj is always the String given to
	 * sendMessage.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case HTTP_INFO:
				{
					mHtface.mInfos(msg.obj.toString());
					break;
				}
				case HTTP_ERROR:
				{
					mHtface.mError(msg.obj.toString());
					break;
				}
				case HTTP_BACK:
				{
					mHtface.mBack(msg.obj.toString());
					break;
				}
			}
		}
	};
	
	public static void d(Object ob)
	{
		System.out.println("[Http]:" + ob.toString());
	}
}
