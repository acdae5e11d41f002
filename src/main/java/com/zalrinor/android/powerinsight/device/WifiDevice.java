/*
 * Drives Modbus reads and writes to a device over a Wi-Fi TCP socket, and copies the periodic read
 * results into the config's Param objects. The owner calls connect with a Context, then calls
 * doWifiWork repeatedly; each call advances a small send/receive/cooling state machine by one
 * step. Broadcast receivers update mConnectState from network changes and pick up the socket from
 * the hosting service; frames only run while both say connected. One-off frames queued through
 * writeFrame take priority over the periodic FC03 block reads. mCommLock guards the communication
 * state and mDataLock guards the Param data written by the completion listener.
 */
package com.zalrinor.android.powerinsight.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.ModbusBlock;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.ReadonlyFunction;
import com.zalrinor.android.powerinsight.device.comm.ModbusFrame;
import com.zalrinor.android.powerinsight.device.comm.PeriodExecFC03ModbusFrame;
import com.zalrinor.android.powerinsight.wifi.FC04ModbusTCPFrame;
import com.zalrinor.android.powerinsight.wifi.FC04ModbusTCPFrameHeader;
import com.zalrinor.android.powerinsight.wifi.WiFiAdmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.Net;

public class WifiDevice {
	
	private static final String TAG = "com.zalrinor.android.powerinsight.device.WifiDevice";
	
	/**
	 * Connection states; within this class only WAIT_CONNECT, CONNECTED and DISCONNECTED are
	 * assigned, and any other value can only arrive through setConnectState.
	 */
	public static final int CONNECT_STATE_WAIT_CONNECT                 = 1;
	public static final int CONNECT_STATE_CONNECTING                   = 2;
	public static final int CONNECT_STATE_DISCOVER_SERVICE             = 3;
	public static final int CONNECT_STATE_DISCOVERING_SERVICE          = 4;
	public static final int CONNECT_STATE_SET_NOTIFICATION             = 5;
	public static final int CONNECT_STATE_SETTING_NOTIFICATION         = 6;
	public static final int CONNECT_STATE_NOSERVICE_WAIT_FOR_CLOSE     = 7;
	public static final int CONNECT_STATE_CONNECTED                    = 8;
	public static final int CONNECT_STATE_DISCONNECTING                = 9;
	public static final int CONNECT_STATE_DISCONNECTED                 = 10;
	
	/**
	 * Scan entry for the target network; the getters read its "SSID", "BSSID" and "LEVEL" keys.
	 */
	private HashMap<String, String> currentWifiInfo;
	private volatile int mConnectState;
	
	private Context mContext ;
	
	/**
	 * Modbus TCP wrapper for the frame being sent; writeWifiRecvData parses the reply with it, so
	 * it must be built by generateTcpFrameData before receiving.
	 */
	private FC04ModbusTCPFrame  mCurrentModbusTcpFrame;

	private boolean mIsOpen;
	private WiFiAdmin mWiFiAdmin;
	
	/**
	 * One periodic read frame per ModbusBlock, built in the constructor; only their read modes
	 * change afterwards.
	 */
	private ArrayList<PeriodExecFC03ModbusFrame> mPeriodReadFrameList;
	//last frame of PeriodExecFC03ModbusFrame for foreground
	private PeriodExecFC03ModbusFrame mLastForegroundPeriodExecFrame;
	//all control command piority higher than PeriodExecFC03ModbusFrame
	//when excuting PeriodExecFC03ModbusFrame ,if control command inserted, should wait PeriodExecFC03ModbusFrame done
	private volatile ModbusFrame mWaitForInterruptExecFrame;
	/**
	 * Frame that owns the state machine; while it is non-null no new frame is picked.
	 */
	private ModbusFrame mCurrentExecFrame;
	/**
	 * Most recent hold-execute frame accepted by writeFrame, kept until clearLastHoldExecuteFrame
	 * even after it finishes.
	 */
	private ModbusFrame mLastHoldExecuteFrame;
	//0:send frame;1:sending ; 2:sendfailed; 3:recving ; 4:cooling
	private volatile int mFrameExecStep;
	private static final int FRAME_EXEC_STEP_SEND = 0;
	private static final int FRAME_EXEC_STEP_SENDING = 1;
	private static final int FRAME_EXEC_STEP_SENDFAILED = 2;
	private static final int FRAME_EXEC_STEP_RECVING = 3;
	private static final int FRAME_EXEC_STEP_COOLING = 4;
	private byte[] mSendBuf;
	private byte[] mRecvBuf;
	private long mStartRecvTime;
	private long mStartCoolingTime;
	private static final long COOLING_TIMEOUT_MILLS_ERROR = 500L;
	
	private Object mCommLock;
	private Object mDataLock;
	
	/**
	 * Completion handler given only to the periodic frames, which is what makes the cast to
	 * PeriodExecFC03ModbusFrame hold; it does nothing when isSuccess is false.
	 */
	private ModbusFrame.OnCompleteListener mFrameCompletedListener =
			new ModbusFrame.OnCompleteListener(){
				@Override
				public void OnComplete(ModbusFrame frame, boolean isSuccess, int errCode, int failReason) {
					if(isSuccess){
						if(errCode == ModbusFrame.ERROR_SUCCESS ){
							//success,
							//here writeData
							synchronized(mDataLock){
								PeriodExecFC03ModbusFrame fc03ModbusFrame=(PeriodExecFC03ModbusFrame)frame;
								// The frame id is the block's first register address, so each
								// param's data sits at its start address minus this; for a block
								// at 100 and a param starting at 104 the offset is 4.
								int addressStart=fc03ModbusFrame.getId();
								Map<String, Param> allParam=mConfig.getParamConfig();
								List<String> paramids=fc03ModbusFrame.getModbusBlock().getRelatedParamList();
								for(String id:paramids){
									Param param=allParam.get(id);
									if(param!=null)
										param.setData(fc03ModbusFrame.getData(), param.getStartAddress()-addressStart);
								}
							
							}
						}else{
							//error
							//here writeData
	
							synchronized(mDataLock){
								// A completed frame with an error code clears every related param
								// with null data, so readers see no stale values.
								PeriodExecFC03ModbusFrame fc03ModbusFrame=(PeriodExecFC03ModbusFrame)frame;
								Map<String, Param> allParam=mConfig.getParamConfig();
								List<String> paramids=fc03ModbusFrame.getModbusBlock().getRelatedParamList();
								for(String id:paramids){
									Param param=allParam.get(id);
									if(param!=null)
										param.setData(null,0);
	
								}
										
						
							}
						
						}
					}
				}
			};	
			
	private Config mConfig;
	/**
	 * Builds one periodic frame per ModbusBlock and, if the config has the reserved basic-data
	 * function, marks that function's blocks foreground so they are read first; a null config
	 * leaves the list empty, so only frames queued through writeFrame run.
	 */
	public WifiDevice(HashMap<String, String> targetWifiInfo,Config config){
		currentWifiInfo=targetWifiInfo;
		
		mConnectState = CONNECT_STATE_WAIT_CONNECT;
		mContext = null ;
		mCommLock=new Object();
		mIsOpen = false ;
		mPeriodReadFrameList = new ArrayList<PeriodExecFC03ModbusFrame>() ;
		mLastForegroundPeriodExecFrame = null;
		mWaitForInterruptExecFrame = null;
		mCurrentExecFrame = null;
		mLastHoldExecuteFrame = null;
		mFrameExecStep = FRAME_EXEC_STEP_SEND;
		mSendBuf = new byte[256];
		mRecvBuf = new byte[256];
		mStartRecvTime = 0L;
		mStartCoolingTime = 0L;
		mDataLock=new Object ();
		
		mConfig=config;
		if(config!=null){
			List<ModbusBlock> blocks = config.getModbusBlcokConfig() ;
			
			for(ModbusBlock mobusBlock : blocks)
			{
				// Passes 2 * 1000 and 3 * 1000 to every block frame.
				PeriodExecFC03ModbusFrame frame = new PeriodExecFC03ModbusFrame(mobusBlock,
																				 mFrameCompletedListener,
																				 2 * 1000,
																				 3 * 1000) ;
				mPeriodReadFrameList.add(frame) ;
			}
			
			Function basicFun=config.getFunction("rsvd_device_basic_data_fun");
			if(basicFun!=null){
				// Assumes the reserved function is a ReadonlyFunction; any other Function type
				// would throw ClassCastException here.
				ReadonlyFunction readOnlyFunction=(ReadonlyFunction)basicFun;
				List<String> blockids=readOnlyFunction.getRelatedBlockList();
				setForegroundModbusBlock(blockids) ;
			}
		}
	
	}
	
	public HashMap<String, String> getWifiInfo(){
		return currentWifiInfo;
	}
	
	//设置前台读取的modbusblock列表
	public void setForegroundModbusBlock(List<String> blocks){
		synchronized (mCommLock){			
			for(PeriodExecFC03ModbusFrame frame : mPeriodReadFrameList){
				if(blocks.contains(frame.getModbusBlock().getId())){
					frame.setReadMode(PeriodExecFC03ModbusFrame.READ_MODE_FOREGROUND);
				}else{
					frame.setReadMode(PeriodExecFC03ModbusFrame.READ_MODE_BACKGROUND);
				}
			}
			mLastForegroundPeriodExecFrame = null ;
		}
	}
	
	public int getDeviceRssi()
	{
		// Throws NumberFormatException if "LEVEL" is missing or not an integer.
		return Integer.parseInt(currentWifiInfo.get("LEVEL"));
	}

	
	public String getDeviceAddress(){
		return currentWifiInfo.get("BSSID");
	}
	
	public String getDeviceSSIDwithQuotation(){
		// Wrapped in double quotes to match the quoted form in which Android can report an SSID.
		return "\""+currentWifiInfo.get("SSID")+"\"";
	}
	public String getDeviceSSID(){
		return currentWifiInfo.get("SSID");
	}
	
	public boolean isOpen(){
		synchronized (mCommLock){
			return mIsOpen;
		}
	}
	

	
	/**
	 * Idempotent while open: the first call registers both receivers, enables Wi-Fi through
	 * WiFiAdmin and requests a connection to the target network; later calls only log. Always
	 * returns true, and the connection itself is confirmed later by mWifiStateChangeReceiver.
	 */
	boolean connect(Context context){
		synchronized (mCommLock){
			if (!mIsOpen){
				mConnectState=CONNECT_STATE_WAIT_CONNECT;
				mContext = context;
				mWiFiAdmin=new WiFiAdmin(context,"WIFI");
				mWiFiAdmin.openNetCard();
				IntentFilter intentFilter=WiFiAdmin.getWifiIntentFilter();
				context.registerReceiver(mWifiStateChangeReceiver, intentFilter);
				context.registerReceiver(mSocketChangedReceiver, new IntentFilter(WifiDevice.ACTION_SOCKET_CHNANGED_RECEIVER));
				mWiFiAdmin.connectEnhanced(currentWifiInfo, "12345678");
				mIsOpen = true;
	            Log.i(TAG, "connect() | request connect success, init connecting, address:");
			}else{
	            Log.i(TAG, "connect() | request connect success, already connecting, address:");
			}
	
			return true; 
		}

	}

	
	/**
	 * Caller must hold mCommLock. Pending and unfinished frames get FAILURE_CLOSED and their
	 * broadcasts are sent before mContext is nulled, because sendModbusFrameCompleteBroadcast
	 * needs the context.
	 */
	private void close_inner(){
			if (mIsOpen){
				//do close
				if( mWaitForInterruptExecFrame != null){
					mWaitForInterruptExecFrame.setFailure(ModbusFrame.FAILURE_CLOSED);
					sendModbusFrameCompleteBroadcast(mWaitForInterruptExecFrame);
					mWaitForInterruptExecFrame = null;
				}	
				//an unfinished current frame fails with a complete broadcast
				if( mCurrentExecFrame != null){
					if(!mCurrentExecFrame.isDone()){
						mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_CLOSED);
						sendModbusFrameCompleteBroadcast(mCurrentExecFrame);						
					}
					mCurrentExecFrame = null;
				}	
				
			
				mIsOpen = false ;
				mFrameExecStep=FRAME_EXEC_STEP_SEND;
				
				mStartRecvTime=0L;
				mStartCoolingTime=0L;
				mSocketInputStream=null;
				mSocketOutputStream=null;
				
				mWiFiAdmin.disconnect(getDeviceSSID());
				// unregisterReceiver throws if the receiver was not registered, so failures are
				// logged rather than aborting the close.
				try{
					mContext.unregisterReceiver(mWifiStateChangeReceiver);
					mContext.unregisterReceiver(mSocketChangedReceiver);
				}catch(Exception nbe){
					Log.e(TAG, "wifi state broadcast not register ,so unregister error",nbe);
				}
				mContext = null;
			}

		
	}
	
	void close(){
		synchronized (mCommLock){	
			close_inner();
		}
	}
	
	
	private static final int SOCKET_SEND_FAILED_MAX = 2 ;
	
	/**
	 * Advances one step per call under mCommLock, so the caller's polling rate sets the timing
	 * granularity; receive and cooling timeouts are measured against elapsedRealtime between
	 * calls.
	 */
	void doWifiWork(){
		synchronized(mCommLock)
		{
		
			if(!mIsOpen){
				return;
			}		

			// On disconnect, a done current frame is dropped, a forever-until-done frame is
			// suspended and kept for retry, and any other frame fails with FAILURE_DISCONNECTED;
			// the queued frame is failed the same way unless it is forever-until-done.
			if ( mConnectState != CONNECT_STATE_CONNECTED || !isSocketEnabled()){
				if(mCurrentExecFrame != null){
					if(mCurrentExecFrame.isDone()){
						mCurrentExecFrame = null;
					}else{
						if(mCurrentExecFrame.isExecForeverUntilDone()){
							//update need exec state
							mCurrentExecFrame.setSuspend();
						}else{
							//error
							mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_DISCONNECTED);
							sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
							mCurrentExecFrame = null;
						}
					}
				}
				//set waitfor frame to fail, because service is disconnected
				if( mWaitForInterruptExecFrame != null)
				{
					if(!mWaitForInterruptExecFrame.isExecForeverUntilDone()){
						mWaitForInterruptExecFrame.setFailure(ModbusFrame.FAILURE_DISCONNECTED);
						sendModbusFrameCompleteBroadcast(mWaitForInterruptExecFrame);
						mWaitForInterruptExecFrame = null;
					}
					
				}
				mFrameExecStep = FRAME_EXEC_STEP_SEND ;
			}
			
		
			if (mConnectState != CONNECT_STATE_CONNECTED || !isSocketEnabled() )
			{
				return;
			}
			
			boolean frameerror=false;
			long needCoolingMills;
			int frameLength, recvDataResult = 0;
			if(mFrameExecStep == FRAME_EXEC_STEP_SEND){
				if(mCurrentExecFrame == null ){
					//has interrupt exec frame?
					//in queue has key backgroup period exec? max wait time
					//in queue has forground period exec ? max wait time
					if(mWaitForInterruptExecFrame == null){
						PeriodExecFC03ModbusFrame tmpBGModbusFrame = null;
						PeriodExecFC03ModbusFrame tmpFGModbusFrame = null;
						PeriodExecFC03ModbusFrame tmpFGFixedPeriodModbusFrame = null;
						// Starting at Long.MIN_VALUE lets any due frame win its category; within
						// each category the due frame with the largest wait timeout is picked.
						long maxBGWaitMills = Long.MIN_VALUE;
						long maxFGWaitMills = Long.MIN_VALUE;
						long maxFGFixedPeriodWaitMills = Long.MIN_VALUE;
						
						long waitMills;
						long cursys = System.currentTimeMillis();
						for(PeriodExecFC03ModbusFrame frame : mPeriodReadFrameList)
						{
							if(frame.getReadMode() == PeriodExecFC03ModbusFrame.READ_MODE_BACKGROUND ){
								
																
								if( frame.isNeedExec(cursys) ){
									waitMills = frame.getExecWaitTimeoutMills(cursys);
									if(waitMills > maxBGWaitMills){
										maxBGWaitMills = waitMills;
										tmpBGModbusFrame = frame;
									}
								}
								
							}else if(frame.getReadMode() == PeriodExecFC03ModbusFrame.READ_MODE_FOREGROUND){
								if( frame.isNeedExec(cursys) ){
									if(frame.hasFixedReadPeriod()){
										//fixed perioid
										waitMills = frame.getExecWaitTimeoutMills(cursys);
										if(waitMills > maxFGFixedPeriodWaitMills){
											maxFGFixedPeriodWaitMills = waitMills;
											tmpFGFixedPeriodModbusFrame = frame;
										}										
									}else{
										waitMills = frame.getExecWaitTimeoutMills(cursys);
										if(waitMills > maxFGWaitMills){
											maxFGWaitMills = waitMills;
											tmpFGModbusFrame = frame;
										}
									}
								}
							}
						}
						// Priority is a queued frame, then foreground, then background. When both
						// fixed-period and non-fixed foreground frames are due they alternate:
						// after a fixed one runs, the next pick is the non-fixed one, then fixed
						// again.
						mCurrentExecFrame = null;
						boolean isSelected = false;
						if( !isSelected && tmpFGFixedPeriodModbusFrame != null  &&
							(  mLastForegroundPeriodExecFrame == null || 	
							   !mLastForegroundPeriodExecFrame.hasFixedReadPeriod() ||
							   tmpFGModbusFrame == null ) ){
							//fixed period foreground frame first, unless the last foreground frame had a fixed period and another foreground frame is due
							mCurrentExecFrame = tmpFGFixedPeriodModbusFrame;
							mCurrentExecFrame.reset();
							mLastForegroundPeriodExecFrame = tmpFGFixedPeriodModbusFrame;
							isSelected = true;
						}else if (!isSelected && tmpFGModbusFrame != null){
							//then Foreground exec
							mCurrentExecFrame = tmpFGModbusFrame;
							mCurrentExecFrame.reset();
							mLastForegroundPeriodExecFrame = tmpFGModbusFrame;
							isSelected = true;
						}

						if( !isSelected && tmpBGModbusFrame != null)	{	
							//background exec
							mCurrentExecFrame = tmpBGModbusFrame;
							mCurrentExecFrame.reset();
						}						
							
					}else{
						// A queued frame is taken only when no frame is current, so a running
						// periodic frame finishes first.
						mCurrentExecFrame = mWaitForInterruptExecFrame;
						mWaitForInterruptExecFrame = null;
					}
						
				}
			
				if(mCurrentExecFrame != null){
					mFrameExecStep = FRAME_EXEC_STEP_SENDING;
					mStartRecvTime = 0L;
					// sendWifiFrame may move the step to SENDFAILED or clear the socket flag;
					// otherwise the next call starts the receive timer.
					sendWifiFrame();
				}
				
			}else if(mFrameExecStep == FRAME_EXEC_STEP_SENDING){
				mStartRecvTime = SystemClock.elapsedRealtime();
				mFrameExecStep = FRAME_EXEC_STEP_RECVING;
				
			}else if(mFrameExecStep == FRAME_EXEC_STEP_SENDFAILED){
				//modbustcp frame, send frame failed
				mCurrentExecFrame.setCommError(ModbusFrame.COMMERROR_SEND);
				//then sleep a time cooling
				mFrameExecStep = FRAME_EXEC_STEP_COOLING;
				//record start cooling timestamp
				mStartCoolingTime = SystemClock.elapsedRealtime();				
			}
			else if(mFrameExecStep == FRAME_EXEC_STEP_RECVING){
				// The receive timeout comes from the current frame and is counted from the
				// SENDING-to-RECVING transition.
				if(SystemClock.elapsedRealtime() - mStartRecvTime > mCurrentExecFrame.getRecvTimeoutMills()){
					//receive timeout
					mCurrentExecFrame.setCommError(ModbusFrame.COMMERROR_RECV);
					//then sleep a time cooling
					mFrameExecStep = FRAME_EXEC_STEP_COOLING;
					//record start cooling timestamp
					mStartCoolingTime = SystemClock.elapsedRealtime();
				}else{
					// writeWifiRecvData can block up to 2000 ms itself; results other than the OK
					// or NOP codes leave the step at receiving, so the read is retried on later
					// calls until the frame's receive timeout.
					recvDataResult = writeWifiRecvData();	
					if(recvDataResult == ModbusFrame.IDENTIFY_RECVDATA_OK_SUCCESS ||
					   recvDataResult == ModbusFrame.IDENTIFY_RECVDATA_OK_FAILED){
							//receive done ,sleep a time cooling, send FRAME_EXEC_STEP_COOLING
							mFrameExecStep = FRAME_EXEC_STEP_COOLING;
							//record start cooling timestamp
							mStartCoolingTime = SystemClock.elapsedRealtime();	
					}else if(recvDataResult == ModbusFrame.IDENTIFY_RECVDATA_NOP){
						//fail, no valid data received
						mCurrentExecFrame.setCommError(ModbusFrame.COMMERROR_RECV);
						//then sleep a time cooling
						mFrameExecStep = FRAME_EXEC_STEP_COOLING;	
						//record start cooling timestamp
						mStartCoolingTime = SystemClock.elapsedRealtime();							
					}
				}
									
			}else if(mFrameExecStep == FRAME_EXEC_STEP_COOLING){

				if(frameerror)
					needCoolingMills =  COOLING_TIMEOUT_MILLS_ERROR;
				else
					needCoolingMills = mCurrentExecFrame.getCoolingMills();
				
				//cooling done
				if(SystemClock.elapsedRealtime() - mStartCoolingTime >= needCoolingMills)
				{
					// After cooling, a done frame is broadcast and released; otherwise the same
					// frame is resent, relying on the frame to track its own retries.
					if(mCurrentExecFrame.isDone()){
						//send broadcast
						sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
						mCurrentExecFrame = null;		
						//reset exec step
						mFrameExecStep=FRAME_EXEC_STEP_SEND;
					}else{
						//reexcute
						//get modbus frame
						frameLength = mCurrentExecFrame.getSendData(mSendBuf);
						if(frameLength > 0){
							//send frame
							mFrameExecStep=FRAME_EXEC_STEP_SENDING;
							mStartRecvTime = 0L;					//init receive timeout
							sendWifiFrame();
						}else{
							//driver error
							mCurrentExecFrame.setFailure(ModbusFrame.FAILURE_ILLSTATUS);
							sendModbusFrameCompleteBroadcast(mCurrentExecFrame);
							mCurrentExecFrame = null;
							//reset exec step
							mFrameExecStep = FRAME_EXEC_STEP_SEND;
						}
					}
				}

			}else{
				//error
	            Log.e(TAG, String.format("doWork() | invalid mFrameExecStep %d", mFrameExecStep));
				// Unknown step values are reset so the machine recovers instead of stalling.
				mFrameExecStep = FRAME_EXEC_STEP_SEND;
			}
		}
	}
	
	/**
	 * Requires both the flag kept by the receivers and send/receive paths and a live socket that
	 * is connected and not closed.
	 */
	private boolean isSocketEnabled(){
		return (mSocketConnected && mCurrentSocket != null && mCurrentSocket.isConnected() && !mCurrentSocket.isClosed());
	}
	
	private void sendModbusFrameCompleteBroadcast(ModbusFrame frame){
		// A frame with no completion intent completes silently; otherwise mContext must still be
		// set.
		Intent intent = frame.getCompleteBroadcastIntent();
		if(intent != null)
			mContext.sendBroadcast(intent);
	}
	

	
	private void sendWifiFrame(){
		// Without a usable socket the step stays at SENDING and the cleared flag sends the next
		// doWifiWork call into the disconnect handling.
		if ( !isSocketEnabled() || mSocketOutputStream == null) {
			
			mSocketConnected = false;
			return;

		}
		byte[] modbusTcpFrameData=generateTcpFrameData(mCurrentExecFrame);
		
		try {
			mSocketOutputStream.write(modbusTcpFrameData,0,modbusTcpFrameData.length);
			mSocketOutputStream.flush();
			Log.e(TAG, "send frame data = "+Net.byte2HexStrSpace(modbusTcpFrameData));
			mSocketSendFailedTimes=0;
			mSocketConnected=true;
		} catch (IOException e) {
			Log.e(TAG, "socket send data error...",e);
			mFrameExecStep=FRAME_EXEC_STEP_SENDFAILED;
			setSocketStateDisabled();
		}catch(Exception e){
			Log.e(TAG, "socket send data other error ...",e);
			mFrameExecStep=FRAME_EXEC_STEP_SENDFAILED;
			setSocketStateDisabled();
		}
		
	}

	public void setSocketStateEnabled(){
		mSocketConnected = true ;
	}
	
	public void setSocketStateDisabled(){
		mSocketConnected = false ;
	}
	
	//wraps the modbus body of the frame into a modbus tcp frame
	private byte[] generateTcpFrameData(ModbusFrame modbusFrame){
		// The body must fit in 256 bytes. The header length is the body length plus 2 and the
		// transaction id is always 1, so a 6-byte body gives a length of 8.
		final byte[] modbusBody=new byte[256];
		int bodyLength= modbusFrame.getSendData(modbusBody);
		int len=bodyLength+2;
		short transactionId=1;
		final FC04ModbusTCPFrameHeader header=new FC04ModbusTCPFrameHeader(transactionId, (short)len);
		mCurrentModbusTcpFrame=new FC04ModbusTCPFrame(header,modbusBody,bodyLength);
		return mCurrentModbusTcpFrame.getSendData();
		
	}
	/**
	 * Called with mCommLock held from doWifiWork. Polls available() in a busy loop for up to 2000
	 * ms, then does a single read of up to 256 bytes, so a reply split across reads is only partly
	 * seen.
	 */
	private int writeWifiRecvData(){
		int result=0;
		try {
			int needRecv=0;
			long startReceiveTime=SystemClock.elapsedRealtime();
			while((needRecv=mSocketInputStream.available()) == 0){
				if((SystemClock.elapsedRealtime()-startReceiveTime)>2000){
					Log.e(TAG, "receive data wait timeout... ");
					setSocketStateDisabled();
					// On wait timeout the socket flag is cleared and 0 is returned, so the next
					// doWifiWork call takes the disconnect path.
					return result;
				}
			}
			int recvedLength=mSocketInputStream.read(mRecvBuf);
	
			if(recvedLength != -1){					
				// Copies exactly the bytes read so the TCP frame parser never sees leftovers from
				// an earlier reply in mRecvBuf.
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				baos.write(mRecvBuf, 0, recvedLength);
				baos.close();
				
				// Strips the TCP wrapper; the remaining Modbus body is what the current frame
				// checks, and its result decides the next step.
				mCurrentModbusTcpFrame.identifyReceiveData(baos.toByteArray(),recvedLength);
						
				final byte[] recvData=mCurrentModbusTcpFrame.getData();
				Log.e(TAG, "receive data= "+Net.byte2HexStrSpace(recvData));
				
				result=mCurrentExecFrame.identifyRecvData(recvData, recvData.length);

				
			}

		} catch (IOException e) {
			Log.e(TAG, "write receive data io error...",e);
			setSocketStateDisabled();
		}catch(Exception e){
			Log.e(TAG, "write receive data other error ...",e);
			setSocketStateDisabled();
		}
		return result;
	}
	

	public int getConnectState() {
		return mConnectState;
	}

	public void setConnectState(int connectState) {
		this.mConnectState = connectState;
	}

	public boolean isSocketConnected() {
		return mSocketConnected;
	}
	
	/**
	 * True for every state except CONNECTED, including DISCONNECTED.
	 */
	public boolean isConnecting(){
		return mConnectState != CONNECT_STATE_CONNECTED ;
	}

	/**
	 * Single-slot queue: returns false while closed or while another frame is still waiting, so
	 * callers must retry later.
	 */
	public boolean writeFrame(ModbusFrame frame){
		synchronized(mCommLock){
			if(!mIsOpen || mWaitForInterruptExecFrame != null){
				return false;
			}
			mWaitForInterruptExecFrame = frame;
			if(mWaitForInterruptExecFrame.isHoldExecute()){
				mLastHoldExecuteFrame = mWaitForInterruptExecFrame;
			}
			return true;
		}
		
	}
	
	public Object getDataLock(){
		return mDataLock;
	}
	
	public Config getConfig(){
		return mConfig;
	}
	

	
	public boolean isHoldExecutingFrame() {
		// Reads the field once into a local without the lock so all three checks see the same
		// frame.
		ModbusFrame frame = mCurrentExecFrame;
		return frame != null && 
				 !frame.isDone() &&
				 frame.isHoldExecute();
	}

	public ModbusFrame getLastHoldExecuteFrame() {
		return mLastHoldExecuteFrame;
	}
	
	public void clearLastHoldExecuteFrame(){
		mLastHoldExecuteFrame = null;
	}
	/**
	 * Marks the device connected only when the current network's SSID matches the target, ignoring
	 * case; any other network or state marks it disconnected. It writes the volatile state without
	 * mCommLock, and doWifiWork reacts on its next call.
	 */
	private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
	
			String action = intent.getAction();
			
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					State networkState = networkInfo.getState();
					
					if(networkState==State.CONNECTED){
						//check if the wifi is device wifi
						
						WifiInfo wifiinfo=mWiFiAdmin.getCurrentInfo();
						
						String SSID = wifiinfo.getSSID();
						String neededSSIDwithquotation = getDeviceSSID();
						// Android may report the SSID wrapped in quotes, so the quoted form is
						// compared whenever the reported SSID contains one.
						if(SSID!=null&&SSID.contains("\""))
							neededSSIDwithquotation = getDeviceSSIDwithQuotation();
	
						Log.e(TAG,String.format("current wifi ssid = %s;device need ssid=%s",SSID,neededSSIDwithquotation));
						if (SSID != null && SSID.equalsIgnoreCase(neededSSIDwithquotation)) {
							mConnectState = CONNECT_STATE_CONNECTED;
							Log.e(TAG,String.format("wifi device connect state connected! current ssid=%s deviceSSID=%s",
									SSID,neededSSIDwithquotation));
						}else{
							mConnectState=CONNECT_STATE_DISCONNECTED;

						}			
	
					}else{
						Log.e(TAG,(new StringBuilder(String.format("wifi device connect state disconnected!current wifi state:"))).append(networkState).toString());
						mConnectState = CONNECT_STATE_DISCONNECTED;
						mSocketConnected=false;
	
					}				

				}			
				
			}
			
		}
	
	};
	
	/**
	 * Triggered by the socket-accepted action and runs under mCommLock so streams are not swapped
	 * mid-step of doWifiWork.
	 */
	private BroadcastReceiver mSocketChangedReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_SOCKET_CHNANGED_RECEIVER.equals(action)){
				synchronized(mCommLock){
					updateSocket();
					Log.e(TAG,"wifi device socket receiver update...");
				}					

			
			}
		}
	};	
	private InputStream mSocketInputStream;
	private OutputStream mSocketOutputStream;
	private volatile int mSocketSendFailedTimes;
	private volatile int mSocketRecevieFailedTimes;
	private boolean mSocketConnected;
	private Socket mCurrentSocket;
	public static final String ACTION_SOCKET_CHNANGED_RECEIVER = "com.zalrinor.android.powerinsight.device.WifiDevice.socketAccepted";

	/**
	 * Takes the socket from the hosting service; a context of any other type leaves the previous
	 * socket in place. The flag is enabled only if both streams are obtained.
	 */
	private void updateSocket() {
		if(mContext!=null){
			if(mContext instanceof ConfigurableDeviceScanService ){
				mCurrentSocket = ((ConfigurableDeviceScanService)mContext).getSocket();
			}else if(mContext instanceof ConfigurableWifiDeviceViewService) {
				mCurrentSocket = ((ConfigurableWifiDeviceViewService)mContext).getSocket();
			}
			
			try{
				if(mCurrentSocket != null){
					mSocketInputStream=mCurrentSocket.getInputStream();	
					mSocketOutputStream=mCurrentSocket.getOutputStream();
					setSocketStateEnabled();
				}else{
					Log.e(TAG, "update Socket result: socket current null ...");
					setSocketStateDisabled();
				}
	
				
			}catch (IOException e) {
				Log.e(TAG, "socket update streams error ...",e);
				setSocketStateDisabled();
			}
			
		}
	}
}
