/*
 * Captures microphone audio at 44100 Hz mono in a loop and, once receiving is enabled, cuts a
 * received signal out of the stream and passes it to ReceiveAlgos for parsing. Each chunk read
 * goes into waveRecord for optional text dumps. It also goes through recordingWave, which appends
 * it to wave only if some sample crosses recordThreshold. A chunk that adds nothing after
 * recording has begun closes the wave, which is then optimized, parsed and reported to the
 * Listener. Results, errors and timeouts clear bCanReceiveData and ServoRunnable.timeStartSend,
 * which both classes share as static state.
 */
package com.example.testaudio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordRunnable implements Runnable{
	/**
	 * Twelve seconds of samples at 44100 Hz, 529200 shorts, which bounds both waveRecord and wave.
	 */
	private static final int MAXWAVELENGTH = 44100*12;
	private static int receiveAlgoIndex = 0;
	private static boolean micGotNormalUARTWave = true;
	/**
	 * Raw log of every chunk read while receiving is on, used only for the "All-" dumps; once a
	 * chunk no longer fits it is skipped and the log stops growing.
	 */
	private static short[] waveRecord = new short[MAXWAVELENGTH];
	public static int waveRecordOffset = 0;
	public static boolean enableRecordingWave = false;
	/**
	 * Gate for capture: chunks read while it is false are thrown away, and this class clears it
	 * after every result, error or timeout.
	 */
	public static volatile boolean bCanReceiveData = false;
	private Listener ltn = null;
	public volatile boolean enableRunFlag = true;
	private int recordThreshold = -12000;
	private int sharpThreshold = -1000;
	private int startLowLevelPoints = 10;
	private int m_in_buf_size = 0;
	private AudioRecord audioRecord = null;
	private int putWave_offset = 0;
	/**
	 * Holds only the chunks judged to carry signal, from index 0 up to putWave_offset.
	 */
	private short[] wave = new short[MAXWAVELENGTH*1*1];
	public boolean recordingFlag = false;
	public int currentSysWaveOffset = 0;
	public short[] reservedForSysWave = null;
	
	public RecordRunnable(Listener l,int sAlgoIndex,int recordThreshold,int sharpThreshold,boolean ioSameLevel,int startLowLevelPoints){
		ltn = l;
		// These two fields are static, so building another instance changes them for every
		// instance.
		receiveAlgoIndex = sAlgoIndex;
		micGotNormalUARTWave = ioSameLevel;
		this.recordThreshold = recordThreshold;
		this.sharpThreshold = sharpThreshold;
		this.startLowLevelPoints = 	startLowLevelPoints;
	}
	
	/**
	 * Writes the first offset samples as text, one per line, to a file in the external storage
	 * root named prefix plus a second-resolution timestamp; two dumps with the same prefix in the
	 * same second land in one file because it is opened in append mode. Any exception is only
	 * logged.
	 */
	@SuppressLint("SimpleDateFormat") 
	private static void recordAllData(String fileInHead,short waveAllTmp[],int offset){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	    Date curDate = new Date(System.currentTimeMillis());
	    String  strCurTime = formatter.format(curDate);
		
		String State = Environment.getExternalStorageState();
		Log.d("","外部存储状态  =  "+State);

		String SDPath;
		SDPath = Environment.getExternalStorageDirectory() + "/";
		File file = new File(SDPath+fileInHead+strCurTime+".txt");
		OutputStream output = null;
		StringBuffer sb=new StringBuffer();
		try{
			boolean creatOk = file.createNewFile();
			Log.d("","创建文件  = "+creatOk+"\n"+"波形文件存放路径  = "+file.getPath());
			output = new FileOutputStream(file,true);
			for(int i=0;i<offset;i++){
				sb.append(waveAllTmp[i]+"\r\n");
			}
			output.write(sb.toString().getBytes());
			output.close();
		}
		catch(Exception e){
			Log.d("","录制波形异常："+e.getMessage().toString()+"\n"+e.toString());
		}
	}
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public void run(){	    
	    ltn.OnNotice("Record Thread Start!");
		// 开启录音            
        m_in_buf_size = AudioRecord.getMinBufferSize(44100,
        		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
        		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
        // getMinBufferSize counts bytes, and each 16-bit sample is two bytes, so the short buffer
        // holds half as many entries.
        short[] audiodata = new short[m_in_buf_size/2];
           
        audioRecord.startRecording();
        
        while(true){
        	// Length of the wave before this chunk; comparing it with the new offset later shows
        	// whether this chunk extended the wave.
        	int waveValidSize = putWave_offset;
        	
	    	if(enableRunFlag == false){
	    		break;
	    	}
	    	
            //从mic读取声波数据    
            int size_read = audioRecord.read(audiodata, 0, m_in_buf_size/2);
            // A negative count is an error code from AudioRecord; the loop just reads again.
            if(size_read < 0){    
                Log.d("Record Thread", "(size_read < 0)");
                continue;
            }
            
            if(bCanReceiveData == false){
                continue;
            }
            
          //将声波数据加入录音容器
          if(waveRecordOffset+size_read < waveRecord.length){
        	  System.arraycopy(audiodata,0,waveRecord,waveRecordOffset,size_read);
        	  waveRecordOffset += size_read;
          }
          
          //因为录音过程可能由于声波数据中的某个值与平静状态很接近而造成声波数据的截断，
          //所以在已录音、再读入新的声波数据后、进行判断，以实现对从开头到尾部整个完整声波的录音。
          
          //录制声波
          putWave_offset = recordingWave(receiveAlgoIndex,putWave_offset,audiodata,size_read,micGotNormalUARTWave,recordThreshold);
          // Three outcomes: 0 means no signal yet, or a wave dropped on overflow; a changed offset
          // means this chunk was appended and recording goes on; an unchanged nonzero offset means
          // this chunk held no crossing, so the wave is complete.
          if(putWave_offset == 0){
        	  //无声波
        	  
        		//录音最长无数据判断       
                if(ServoRunnable.timeStartSend != 0){       
    	            // The timeout is in seconds, so with recvTimeOut 10 it fires once more than
    	            // 10000 ms have passed since timeStartSend while no signal has started.
    	            if(System.currentTimeMillis() - ServoRunnable.timeStartSend > ServoRunnable.recvTimeOut*1000){
                		ServoRunnable.timeStartSend = 0;
                		if(recordingFlag){
                			recordAllData("All-",waveRecord,waveRecordOffset);
                		}
                		
    	                bCanReceiveData = false;  
    	                ltn.OnReceivedData(null);
    	                ltn.OnTimeout();                
                	}      
                }
                continue;
          }
          else if(putWave_offset != waveValidSize){
        	  //进入录制，仍然在录制过程中
        	  Log.d("Record Thread", "(putWave_offset != waveValidSize)");
        	  continue;
          }
          else{
        	  //进入录制，已录制完成
	          short[] waveTmp = new short[putWave_offset];
	          // wave is reused across receptions, so only the first putWave_offset samples belong
	          // to this one.
	          System.arraycopy(wave,0,waveTmp,0,waveTmp.length);
	          Log.d("Record Thread", "recordAllData");
	          if(recordingFlag){
	        	  recordAllData("All-",waveRecord,waveRecordOffset);
	          }
	          if(recordingFlag){
	        	  recordAllData("Valid-",waveTmp,waveTmp.length);
	          }
	          
	          //波形优化
	          waveTmp = ReceiveAlgos.optimizeWave(receiveAlgoIndex,waveTmp,sharpThreshold,micGotNormalUARTWave);
	          
	          //录制优化后的逆差分波
	          if(recordingFlag){
	        	  recordAllData("Sharp-",waveTmp,waveTmp.length);
	          }
	          
	          //对录制的声波进行解析
	          byte[] msg = ReceiveAlgos.parseData(receiveAlgoIndex,waveTmp,startLowLevelPoints,recordThreshold,ltn);
	          
	          // A null result from parseData is reported as a data error, after first sending a
	          // null OnReceivedData.
	          if(msg != null){
	        	  ServoRunnable.timeStartSend = 0;
	      	      bCanReceiveData = false;
	              ltn.OnReceivedData(msg);
	          }else{
	        	  ServoRunnable.timeStartSend = 0;

		          if(recordingFlag){
		        	  recordAllData("All-",waveRecord,waveRecordOffset);
		          }
	              
	              bCanReceiveData = false;

	              ltn.OnReceivedData(null);
	              ltn.OnDataError();
	          }
	          // Reset so the next reception fills wave from index 0.
	          putWave_offset = 0;
          }
        }
        
        // Reached only after enableRunFlag is cleared, which ends the loop.
        audioRecord.stop();
        audioRecord.release();
        ltn.OnNotice("Record Thread Stop!");
    }
	
	private int recordingWave(int sAlgoIndex,int putWave_offset,short currentWave[],int currentWaveShortSize,boolean ioSameLevel,int recordThreshold){
    	// The next chunk would not fit. The wave is given up and reported as a timeout, and the
    	// offset returns to 0 so that run() does not also parse it.
    	if(putWave_offset > MAXWAVELENGTH-currentWaveShortSize){
            Log.d("Record Thread", "(putWave_offset > MAXWAVELENGTH - currentWaveShortSize)");
            ltn.OnNotice("Record Thread recordingWave unexpect full!!!");
            
    		ServoRunnable.timeStartSend = 0;
            if(recordingFlag){
          	  recordAllData("All-",waveRecord,waveRecordOffset);
            }
            
            bCanReceiveData = false;
            ltn.OnReceivedData(null);
            ltn.OnTimeout();
            putWave_offset = 0;
    	}
    	else{
            // Indexes 0 to 3 share the low-level detector; any other index leaves the offset as it
            // was, so nothing is ever captured.
            switch(sAlgoIndex){
	            case 0:
	            case 1:
	            case 2:
	            case 3:
	       			putWave_offset = recordingWaveUseJustLowLevel(putWave_offset,currentWave,currentWaveShortSize,ioSameLevel,recordThreshold);
		        	break;
	            default:
	            	break;
            }
    	}
		return putWave_offset;
	}
		
	private int recordingWaveUseJustLowLevel(int putWave_offset,short currentWave[],int currentWaveShortSize,boolean ioSameLevel,int recordThreshold){
		// recordingWave already handles this case, so coming from there this branch never runs.
		if(putWave_offset > MAXWAVELENGTH-currentWaveShortSize){
			return putWave_offset;
		}
		else{
        	boolean lowVoiceIn = false;
        	
        	   // With the default threshold of -12000, same-level input counts a sample below
        	   // -12000 as signal, while opposite-level input counts a sample above 12000.
        	   if(ioSameLevel == true){
            	//相同低电平输入，声音大则绝对值变大
                for(int i=0;i<currentWaveShortSize;i++){
                	if(currentWave[i] < recordThreshold){
	                	    lowVoiceIn = true;
	                	    break;
	                }
                }
            }
            else{
            	//相反电平输入，高电平变低，低电平变高，声音大则绝对值变小
            	for(int i=0;i<currentWaveShortSize;i++){
                	if(currentWave[i] > -recordThreshold){
	            	    lowVoiceIn = true;
	            	    break;
	                }
            	}
            }

            // The whole chunk is kept if any one sample crossed, so a wave is stored in
            // chunk-sized steps.
            if(lowVoiceIn == true){
            	System.arraycopy(currentWave,0,wave,putWave_offset,currentWaveShortSize);
            	putWave_offset += currentWaveShortSize;
        	}
        	
        	return putWave_offset;
		}
	}
}
