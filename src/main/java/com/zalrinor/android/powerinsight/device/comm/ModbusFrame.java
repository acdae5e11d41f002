/*
 * Base class for one Modbus request and reply exchange: a subclass builds the request bytes in
 * getSendData, judges the reply in identifyRecvData or takes a link error in setCommError, and
 * those paths end the frame through setSuccess or setFailure. Both record the outcome in volatile
 * fields that other threads read through the getters, then call the OnCompleteListener on the same
 * thread. reset puts the fields back before the frame is sent again. getCompleteBroadcastIntent
 * turns the outcome into an Intent when a request tag was given, and getCrc16 gives subclasses a
 * table-driven checksum.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.content.Intent;
import android.util.Log;

import com.zalrinor.android.powerinsight.Consts;

public abstract class ModbusFrame {
	protected final static String TAG = ModbusFrame.class.getName();
	// 广播Action ： Modbus Frame执行完成
	public final static String ACTION_MODBUS_FRAME_COMPLETED = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED";
	// 广播参数名：EX_Intent中EXTRA参数（Modbus功能码请求TAG）
	public final static String EXTRA_REQUEST_TAG = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_REQUEST_TAG";
	// 广播参数名：EX_Intent中EXTRA参数（是否请求是否完成）
	public final static String EXTRA_ISDONE = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ISDONE";
	// 广播参数名：EX_Intent中EXTRA参数（发送信息是否成功）
	public final static String EXTRA_ISSUCCESS = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ISSUCCESS";
	// 广播参数名：EX_Intent中EXTRA参数（错误码）
	public final static String EXTRA_ERRORCODE = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_ERRORCODE";
	// 广播参数名：EX_Intent中EXTRA参数（失败原因）
	public final static String EXTRA_FAILUREREASON = "com.zalrinor.android.powerinsight.device.comm.ModbusFrame.EXTRA_FAILUREREASON";
	
	/**
	 * Called from setSuccess and setFailure; the wrapping frames in this package register their
	 * own instance on each child frame to step through the children.
	 */
	public interface OnCompleteListener {
		public void OnComplete(ModbusFrame modbusFrame, boolean isSuccess, int errorCode, int failureReason);
	}
	
	// 错误码（Modbus的errorCode）
	public static final int ERROR_SUCCESS = 0;	// 成功
	/**
	 * Modbus error codes here lie between 0 and 0x100 while the failure reasons below start at
	 * 0x101, so one int can carry either kind and still be told apart, as EXTRA_ERRORCODE does.
	 */
	public static final int ERROR_FUN = 0X01;	// 功能码错误（不支持的功能码）
	public static final int ERROR_ID = 0X02; 	// ID参数错误
	public static final int ERROR_DATA = 0X03;	// 数据参数错误
	public static final int ERROR_BUSSY = 0X06;	// 从机忙
	public static final int ERROR_PERMISSION_DENIED = 0XFD;	// 权限不足
	public static final int ERROR_UPDATE_DENIED = 0XFB;		// 禁止更新
	public static final int ERROR_HISTORY_EMPTY = 0XFC;		// 无历史记录
	public static final int ERROR_UNKNOWN = 0X100;	// 未知错误
	
	// 失败原因（非Modbus的errorCode）
	public static final int FAILURE_TIMEOUT = 0X101;		// 超时失败
	public static final int FAILURE_MODBUS_SLAVE_ID_MISMATCH = 0X102;	// 回复的MODBUS从设备ID不匹配
	public static final int FAILURE_FUN_MISMATCH = 0X103;	// 回复的MODBUS功能号不匹配
	public static final int FAILURE_CRC_MISMATCH = 0X104;	// 回复的MODBUS数据CRC检验不匹配
	public static final int FAILURE_DATALEN_MISMATCH = 0X105;		// 回复的MODBUS读取到的数据长度不匹配
	public static final int FAILURE_MODBUS_DATA_ID_MISMATCH	= 0X106;	// 回复的MODBUS数据起始ID不匹配
	public static final int FAILURE_SEND_FAILED = 0X107;	// 发送数剧失败
	public static final int FAILURE_RECV_FAILED = 0X108;	// 接收数据失败
	public static final int FAILURE_DISCONNECTED = 0X109;	// 连接已断开
	public static final int FAILURE_CLOSED = 0X10A;			// 连接已关闭
	public static final int FAILURE_ILLSTATUS = 0X10B;		// 错误状态
	public static final int FAILURE_CANCELED = 0X10C;		// 被用户取消的
	public static final int FAILURE_UNKNOWN = 0X200;		// 未知原因
	
	
	/** *************************************************************
	 *  
	 * 基础发送包接收数据时的返回代码
	 * 
	 * **************************************************************/
	// 无操作
	public static final int IDENTIFY_RECVDATA_NOP = 0;
	// 发送成功
	public static final int IDENTIFY_RECVDATA_OK_SUCCESS = 1;
	// 发送失败（数据包错误），失败原因保存在getFailureReason中
	public static final int IDENTIFY_RECVDATA_OK_FAILED = 2;
	
	/** *************************************************************
	 *  
	 * 基础发送包发送数据和接收错误错误码,由setCommError设置
	 * 
	 * **************************************************************/
	public static final int COMMERROR_SEND = 0;
	/**
	 * Passed to setCommError to say whether the link failed while writing the request or while
	 * reading the reply.
	 */
	public static final int COMMERROR_RECV = 1;
	
	// 默认的Modbus 设备ID
	public static final short MODBUS_ID = (short) 0XFE;
	
	// 异步通知
	protected OnCompleteListener mOnCompleteListener;
	
	// 数据发送是否完成（包括发送成功和失败）
	protected volatile boolean mIsDone = false; 
	protected volatile boolean mIsSuccess = false;		// 发送信息是否成功
	/**
	 * A frame that is not finished reads as ERROR_UNKNOWN and FAILURE_UNKNOWN, the same values
	 * reset restores.
	 */
	protected volatile int mErrorCode = ERROR_UNKNOWN;			// Modbus错误码
	protected volatile int mFailureReason = FAILURE_UNKNOWN;	// 失败原因（非Modbus错误码）
	/**
	 * A null tag makes getCompleteBroadcastIntent return null.
	 */
	private String mRequestTag = null;
	
	public ModbusFrame(OnCompleteListener onCompleteListener, String requestTag) {
		mOnCompleteListener = onCompleteListener;
		mRequestTag = requestTag;
	}
	
	// Frame数据是否发送完成（包括发送成功和失败）
	public boolean isDone() {return mIsDone;}
	// 发送信息是否成功
	public boolean isSuccess() {return mIsSuccess;}
	// 获得modbus错误码
	public int getErrorCode() {return mErrorCode;}
	// 获得失败的原因（非Modbus的错误码）
	public int getFailureReason() {return mFailureReason;}
	// 获取Modbus请求TAG（用以区分请求是由什么原因引起的，默认为空）
	public String getRequestTag() {return mRequestTag;}
	
	/**
	 * 返回发送包执行完成的广播（如果requestTag是空则不通知，返回空）
	 * 广播Action ： ModbusFrame.ACTION_MODBUS_FRAME_COMPLETED
	 * 广播参数名：
	 * EX_Intent中EXTRA参数（Modbus功能码请求TAG）: ModbusFrame.EXTRA_REQUEST_TAG
	 * EX_Intent中EXTRA参数（错误码，发送失败时为mFailureReason）：ModbusFrame.EXTRA_ERRORCODE
	 */
	public Intent getCompleteBroadcastIntent() {
		Intent intent = null;
		if (mRequestTag != null) {
			intent = new Intent(ACTION_MODBUS_FRAME_COMPLETED);
			intent.putExtra(EXTRA_REQUEST_TAG, mRequestTag);
			// On success this carries mErrorCode, which can still be a slave error such as 0x06;
			// on failure it carries mFailureReason, e.g. 0x101 after setFailure(FAILURE_TIMEOUT).
			intent.putExtra(EXTRA_ERRORCODE, mIsSuccess ? mErrorCode : mFailureReason);
		}
		
		return intent;
	}
	
	private void sendNotification() {
		if (mOnCompleteListener != null) {
			try {
				// Runs after the state fields are set, so the listener can read them back;
				// anything it throws is swallowed so setSuccess or setFailure still returns
				// normally.
				mOnCompleteListener.OnComplete(this, mIsSuccess, mErrorCode, mFailureReason);
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * 根据Modbus发送包的特点，每个Modbus数据发送包发送前不需要初始化操作（子类一般不需要覆盖）
	 */
	public void setSuspend(){};
	
	/**
	 * 整个数据包发送失败，调用该接口
	 * @param failureReason ：失败的原因
	 */
	public void setFailure(int failureReason) 
	{ 
		// The error code is forced to ERROR_UNKNOWN so that only mFailureReason describes a failed
		// frame.
		mIsDone = true;
		mIsSuccess = false;
		mErrorCode = ERROR_UNKNOWN;
		mFailureReason = failureReason;
		sendNotification();
		Log.e(TAG, mErrorCode +	" " + mFailureReason);
	}
	
	/**
	 * 整个数据包发送成功，调用该接口
	 * @param errorCode ：成功返回的errorCode
	 */
	public void setSuccess(int errorCode) 
	{
		// Success means a reply was accepted; errorCode may still be a Modbus exception code,
		// which the wrapping frames take as final instead of moving to the next child.
		mIsDone = true;
		mIsSuccess = true;
		mErrorCode = errorCode;
		mFailureReason = FAILURE_UNKNOWN;
		sendNotification();
	}
	
	/**
	 * 数据包重新初始化(准备发送前，或者暂停再重发前)
	 */
	public void reset()
	{
		mIsDone = false;
		mIsSuccess = false;
		mErrorCode = ERROR_UNKNOWN;
		mFailureReason = FAILURE_UNKNOWN;
	}
	
	/**
	 * 获得CRC16校验码
	 * @param inBuf 数据缓冲区
	 * @param offset 起始位置
	 * @param len 数据长度
	 * @return CRC16校验码
	 */
	public short getCrc16(byte inBuf[], int offset, int len) 
	{
		// Rejects ranges that start before the buffer or run past its end; with len 0 the loop is
		// skipped and the untouched seed comes back as 0xFFFF (-1).
		if (offset < 0 || offset + len > inBuf.length)
			throw new IndexOutOfBoundsException();
		
		// Both halves start at 0xFF; each input byte is XORed with the high half to pick a table
		// index, the old low half folds into the new high half, and the low half is reloaded from
		// the second table.
		byte vCrcHi = (byte) 0xFF;
		byte vCrcLo = (byte) 0xFF;
		int vIndex;
		for (int i = offset; i < offset + len; i++) 
		{
			vIndex = (vCrcHi ^ inBuf[i]) & 0XFF;
			vCrcHi = (byte) (vCrcLo ^ (byte) Consts.CRC_HI_TABLE[vIndex]);
			vCrcLo = (byte) Consts.CRC_LO_TABLE[vIndex];
		}
		
		// The low byte is masked because a byte above 0x7F sign-extends: without the mask, high
		// 0x12 and low 0x84 would give 0xFF84 instead of 0x1284. The outer cast drops the bits
		// above 16 left by a sign-extended high byte.
		return (short) ((short) vCrcHi << 8 | vCrcLo & 0XFF);
	}
	/**
	 * 发送请求下达过程中可能出现的ERROR_BUSSY，如设备忙，内容更新等
	 * 此时可能会出现移交下一个请求或者当前请求执行失败等情况
	 * 是否需要下达多次请求的设置
	 */
	public boolean isExecForeverUntilDone() 
	{
		return false;
	}
	/**
	 * 该数据包是否等待其它数据包发送完成后再发送
	 */
	public boolean isHoldExecute() 
	{
		return false;
	}
	/**
	 * 该数据包发送完成后的冷却时间
	 */
	public long getCoolingMills() 
	{
		// Default cooling time of 150 ms; MultiFC16ModbusFrame overrides it with 250 ms.
		return 150;
	}
	/**
	 * 获得发送超时时间
	 * @return 发送超时时间（单位ms）
	 */
	public abstract int getSendTimeoutMills();
	/**
	 * 获得接收超时时间
	 * @return 接收超时时间（单位ms）
	 */
	public abstract int getRecvTimeoutMills();
	/**
	 * 获得发送数据
	 * @param sendBuf（返回的发送数据）
	 * @return 发送数据的长度
	 */
	public abstract int getSendData(byte sendBuf[]);
	/**
	 * 设置通信错误
	 * @param commError  发送数据和接收错误错误码（COMMERROR_SEND,COMMERROR_RECV）
	 * 可以根据通信错误的情况，设置成相应的失败状态
	 */
	public abstract void setCommError(int commError);
	/**
	 * 鉴别数据是否成功
	 * @param recvBuf（接收的数据缓冲区）
	 * @param recvDataLen（接收的有效数据长度）
	 * @return 无操作、成功或者失败（IDENTIFY_RECVDATA_NOP,IDENTIFY_RECVDATA_OK_SUCCESS,IDENTIFY_RECVDATA_OK_FAILED）
	 * 结果通过setSuccess()或者setFailure()设置
	 */
	public abstract int identifyRecvData(byte recvBuf[], int recvDataLen);
}
