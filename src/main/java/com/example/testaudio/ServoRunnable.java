/*
 * Loads per-device audio settings by phone model and sets the music stream volume. It then starts
 * a playback thread and a record thread and runs a Looper whose Handler turns byte arrays sent as
 * "LEFT_data" messages into audio frames for playback. A frame is handed over by storing it in
 * playBackRunnable.audioData and then raising bCanSendData, and frames are dropped while playback
 * is not ready or still busy. When the looper is quit, the volume is restored and both worker
 * threads are told to stop.
 */
package com.example.testaudio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ServoRunnable implements Runnable{
	private static int receiveAlgoIndex = 0;
	private static boolean leftAudioChannelSendNormalUARTWave = true;
	private static boolean micGotNormalUARTWave = true;
	/**
	 * Shared with RecordRunnable, which reads it for the receive timeout and sets it back to 0; 0
	 * means no timeout is pending.
	 */
	public static long timeStartSend = 0;
	
	/**
	 * Receive timeout in seconds, read by RecordRunnable.
	 */
	public static int recvTimeOut = 10;
	
	public static String phoneName = "";

	private Listener ltn = null;
	
	public Handler servoMsgQueenHandler = null;
	public Looper servoLooper = null;
	
	private int sendAlgoIndex = 0;
	private double workAudioVolum = 1;
	private int recordThreshold = -12000;
	private int sharpThreshold = 5000;
	private int startLowLevelPoints = 12;
	
	private PlayBackRunnable playBackRunnable = null;
	private Thread playBackThread = null;
	
	public RecordRunnable recordRunnable = null;
	private Thread recordThread = null;
	
	private Context context = null;
	
	public ServoRunnable(Listener l){
		ltn = l;
	}
	
	public void setContext(Context c){
		context = c;
	}
	
	/**
	 * Clamps to 1..10 seconds, so 0 becomes 1 and 15 becomes 10.
	 */
	public void setRecvTimeout(int recvTimeOut2) {
		if(recvTimeOut2 < 1){
			recvTimeOut2 = 1;
		}
		
		if(recvTimeOut2 > 10){
			recvTimeOut2 = 10;
		}
		
		recvTimeOut = recvTimeOut2;
	}
	
	@SuppressLint("HandlerLeak") @Override
	public void run() {
	    //记载配置
	    ltn.OnNotice("Servo Thread Start!");
	    String myCellphoneName = Build.MODEL;
	    // The new instance is replaced at once by the lookup result; null keeps the field
	    // defaults, and a malformed number in a found entry throws before any thread starts.
	    CellPhoneConfiguration c = new CellPhoneConfiguration();
	    CellPhoneConfigurationParse cp = new CellPhoneConfigurationParse();
	    c = cp.findMyCellPhoneVersion(myCellphoneName);
	    if(c != null){
	    	sendAlgoIndex = Integer.parseInt(c.sendAlgoIndex);
	    	receiveAlgoIndex = Integer.parseInt(c.receiveAlgoIndex);
	    	workAudioVolum = Double.parseDouble(c.workAudioVolum);
	    	leftAudioChannelSendNormalUARTWave = Boolean.parseBoolean(c.leftAudioChannelSendNormalUARTWave);
	    	micGotNormalUARTWave = Boolean.parseBoolean(c.micGotNormalUARTWave);
	    	recordThreshold = Integer.parseInt(c.recordThreshold);
	    	sharpThreshold = Integer.parseInt(c.sharpThreshold);
	    	startLowLevelPoints = Integer.parseInt(c.startLowLevelPoints);
	    	phoneName = myCellphoneName;
	    	ltn.OnNotice(myCellphoneName+"性能测试模式:已找到该机配置，使用该机配置");
	    }else{
	    	ltn.OnNotice(myCellphoneName+"性能测试模式:未找到该机配置，使用默认配置");
	    }
	    //拼接配置参数
	    ltn.OnNotice("\r\n"+
    		"sendAlgoIndex="+sendAlgoIndex+"\r\n"+
    		"receiveAlgoIndex="+receiveAlgoIndex+"\r\n"+
    		"workAudioVolum="+workAudioVolum+"\r\n"+
    		"leftAudioChannelSendNormalUARTWave="+leftAudioChannelSendNormalUARTWave+"\r\n"+
    		"micGotNormalUARTWave="+micGotNormalUARTWave+"\r\n"+
	    	"recordThreshold="+recordThreshold+"\r\n"+
    		"sharpThreshold="+sharpThreshold+"\r\n"+
	    	"startLowLevelPoints="+startLowLevelPoints+"\r\n");
	    
		AudioManager am = null;
		int oriVol = 0;
		
		if(context != null){
		        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    	     
		    	    // Saved so the stream volume can be restored after the looper ends.
		    	    oriVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    	    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
		    	     
		    	    // Steps down from maximum, so a workAudioVolum of 0.5 gives 5 lower steps and
		    	    // 1 gives none.
		    	    int cnt = (int) ((1-workAudioVolum)*10);
		    	    for(int i=0;i<cnt;i++){
		    	    	am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		    	    }
		}
	    
	    playBackRunnable = new PlayBackRunnable(ltn,sendAlgoIndex);
	    playBackRunnable.setContext(context);
	    playBackThread = new Thread(playBackRunnable);
	    // Cleared before the thread starts so the playback thread sees no pending frame at first.
	    playBackRunnable.bCanSendData = false;
	    playBackThread.start();
	    recordRunnable = new RecordRunnable(ltn,receiveAlgoIndex,recordThreshold,sharpThreshold,micGotNormalUARTWave,startLowLevelPoints);
	    recordThread = new Thread(recordRunnable);
	    recordThread.start();
	    
	    // The Handler below binds to this thread's queue, so prepare must come first;
	    // Looper.loop() returns only once this looper is quit, which servoLooper being public
	    // allows.
	    Looper.prepare();
	    this.servoLooper = Looper.myLooper();
	
	    servoMsgQueenHandler = new Handler(){
			
			@SuppressLint("HandlerLeak") @Override
			public void handleMessage(Message msg) {
				if(playBackRunnable.m_out_buf_size == 0){
					Log.d("Servo Thread", "(playBackRunnable.m_out_buf_size == 0)");
					//此时还没初始化完成，丢弃此帧数据
					return;
				}
				
				if(playBackRunnable.bCanSendData == true){
					Log.d("Servo Thread", "(PlayBackRunnable.bCanSendData == true)");
					//上一帧数据未发送完成，丢弃此帧数据
					return;
				}
				
                // Only the "LEFT_data" byte array of the message's Bundle is sent.
                byte[] msgData = msg.getData().getByteArray("LEFT_data");
                    
                //数据长度如果太大，则不发送
                if(msgData.length > SendAlgo.MAXSENDMSGSIZE){
				  Log.d("Servo Thread", "(msgData.length > SendAlgo.MAXSENDMSGSIZE)");
                  return;
                }
                        
                Log.d("Servo Thread", "Send Data");
                
                //发送声波制作
                short[] dataWave = SendAlgo.makeDataWave(sendAlgoIndex,msgData,leftAudioChannelSendNormalUARTWave,1);
                // Pads the wave to whole blocks of m_out_buf_size/2: with a size of 4000 and a
                // 4500-sample wave, 4500 % 2000 is 500, the tail is 3500, and the 8000 total is
                // four blocks.
                int tailLength = playBackRunnable.m_out_buf_size-(dataWave.length)%(playBackRunnable.m_out_buf_size/2);
                short[] tailDataWave = SendAlgo.makeIdleWave(sendAlgoIndex,tailLength);
                
                //已经对齐读写缓冲？
        	    if((dataWave.length+tailDataWave.length) % (playBackRunnable.m_out_buf_size/2) != 0){
        	    	//未对齐
        	    	Log.d("Servo Thread", "((dataWave.length+tailDataWave.length)%(playBackRunnable.m_out_buf_size/2) != 0)");
        	  	}
        	  	else{
        	  		//已经对齐
        	  		short[] audioData = new short[dataWave.length+tailDataWave.length];
        	  		System.arraycopy(dataWave,0,audioData,0,dataWave.length);
        	  		System.arraycopy(tailDataWave,0,audioData,dataWave.length,tailDataWave.length);
        	  		// The frame is stored before bCanSendData is raised, so the flag only goes up
        	  		// once the data is in place.
        	  		playBackRunnable.audioData = audioData;
                	    
                	Log.d("Servo Thread","dataWave.length/tailDataWave.length="+Integer.toString(dataWave.length)+"/"+Integer.toString(tailDataWave.length));
        	  		playBackRunnable.bCanSendData = true;
        	  	}
            }
	    };
	    
	    Looper.loop();
    
        if(am != null){
	    	    am.setStreamVolume(AudioManager.STREAM_MUSIC, oriVol, 0);
        }
        // Both workers are only signalled through their flags and are not joined, so they may
        // still be running when this method returns.
        playBackRunnable.enableRunFlag = false;
        playBackRunnable = null;
        playBackThread = null;
        recordRunnable.enableRunFlag = false;
        recordRunnable = null;
        recordThread = null;
    
        ltn.OnNotice("Servo Thread Stop!");
	}
}
