/*
 * Writes several register blocks one after another, with one FC16ModbusFrame per SparseArray
 * entry, while the sender sees a single frame. getSendData, setCommError and identifyRecvData
 * forward to the child at mExecFrameIndex. The private listener given to every child advances that
 * index on each ERROR_SUCCESS reply. It ends the outer frame after the last child, or at once with
 * a child's Modbus error or failure reason. mSuccExecFrameIndex keeps the last child that
 * succeeded, so the broadcast can list the blocks already written.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.content.Intent;
import android.util.SparseArray;

import com.zalrinor.android.powerinsight.config.ModbusBlock;

import java.util.ArrayList;

/**
* 依次写入多个地址数据块（每块一个FC16数据包）
*
*/
public class MultiFC16ModbusFrame extends ModbusFrame{
    /**
     * 广播参数名：EX_Intent中EXTRA参数（写入成功的地址数据块ModbusBlock[]）.
     */
    public final static String EXTRA_WRITE_SUCCESS_BLOCK
            = "com.zalrinor.android.powerinsight.device.comm.MultiFC16ModbusFrame.EXTRA_WRITE_SUCCESS_BLOCK"; //$NON-NLS-1$

    private int mExecFrameIndex = 0;
    // 成功执行的最后数据包索引项（-1，表示一个都没有成功）
    private int mSuccExecFrameIndex = -1;
    private ArrayList<FC16ModbusFrame> mWaitExecFrameList = new ArrayList<FC16ModbusFrame>();

    /**
     * This is a separate field from the caller's listener passed to super. Field initializers run
     * before the constructor body, so it is set by the time the children are built.
     */
    private OnCompleteListener mOnCompleteListener = new OnCompleteListener()
    {
        public void OnComplete(ModbusFrame modbusFrame, boolean isSuccess, int errorCode, int failureReason)
        {
            if (isSuccess)
            {
                if (errorCode == ModbusFrame.ERROR_SUCCESS)
                {
                    mSuccExecFrameIndex = mExecFrameIndex;
                    mExecFrameIndex++;
                    if (mExecFrameIndex >= mWaitExecFrameList.size())
                        setSuccess(ERROR_SUCCESS);
                }
                else
                {
                    setSuccess(errorCode);
                }
            }
            else
            {
                setFailure(failureReason);
            }
        }
    };

    public MultiFC16ModbusFrame(SparseArray<short[]> writeData, OnCompleteListener onCompleteListener, String requestTag){
        super(onCompleteListener,requestTag);
        for (int i = 0; i < writeData.size(); i++) {
            int id = writeData.keyAt(i);
            short[] daShorts = writeData.valueAt(i);
            // SparseArray keys come out in ascending order, so blocks are written from the lowest
            // start address up; only the outer frame carries the request tag.
            mWaitExecFrameList.add(new FC16ModbusFrame(id,daShorts,mOnCompleteListener,null,0,0));
        }
    }

    @Override
    public int getSendData(byte[] sendBuf) {
        if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size()) {
            return mWaitExecFrameList.get(mExecFrameIndex).getSendData(sendBuf);
        }
        return 0;
    }

    @Override
    public void setCommError(int commError) {
        if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size()) {
            mWaitExecFrameList.get(mExecFrameIndex).setCommError(commError);
        }
    }

    @Override
    public int identifyRecvData(byte[] recvBuf, int recvDataLen) {
        if(!isDone() && mExecFrameIndex < mWaitExecFrameList.size()) {
            return mWaitExecFrameList.get(mExecFrameIndex).identifyRecvData(recvBuf,recvDataLen);
        }
        return IDENTIFY_RECVDATA_NOP;
    }

    @Override
    public void reset() {
        super.reset();
        // Both counters return to their start values and every child is reset, so a resend begins
        // again with the first block.
        mExecFrameIndex = 0;
        mSuccExecFrameIndex = -1;
        for (FC16ModbusFrame f : mWaitExecFrameList){
            f.reset();
        }
    }

    @Override
    public Intent getCompleteBroadcastIntent() {
        ModbusBlock[] tmpBlock = null;
        Intent intent = super.getCompleteBroadcastIntent();
        int tmpId;
        if(intent != null){
            // Holds the blocks at indexes 0 to mSuccExecFrameIndex and is empty when none
            // succeeded; a child at address 100 holding 4 values yields a block from 100 to 103.
            tmpBlock = new ModbusBlock[(mSuccExecFrameIndex + 1)];
            for (int i = 0; i <= mSuccExecFrameIndex; i++) {
                tmpId = mWaitExecFrameList.get(i).getId();
                tmpBlock[i] = new ModbusBlock("adfasdf",
                        mWaitExecFrameList.get(i).getId(),tmpId+mWaitExecFrameList.get(i).getData().length-1,-1);
            }
            intent.putExtra(EXTRA_WRITE_SUCCESS_BLOCK, tmpBlock);
        }
        return intent;
    }

    @Override
    public int getSendTimeoutMills() {
        return 2 * 1000;
    }

    @Override
    public int getRecvTimeoutMills() {
        return 3 * 1000;
    }

    @Override
    public long getCoolingMills() {
        return 25 * 10;
    }
}
