package com.zalrinor.android.powerinsight.device.comm;

import android.util.SparseArray;

/**
 *  data area, data divide into few data segment, one data segment has 
 *  continue storage addresses.
 */
public class DataArea {

	/**
	 * The key is the start address of a run of consecutive addresses, and the value holds their
	 * data. Runs never overlap.
	 */
	private SparseArray<short[]> datas = new SparseArray<short[]>(); // consecutive address

	/**
	 *  set data to data area, automatically assemble into a number of data segment.
	 */
	public void setData(int address, short data) {
		
		// An address already covered by a run is overwritten in place.
		for(int i = 0; i < datas.size(); i++) {
			int startAddress = datas.keyAt(i);
			short[] dataSegment = datas.valueAt(i);
			
			if(address >= startAddress && address - startAddress < dataSegment.length) {
				dataSegment[address - startAddress] = data;
				return;
			}
		}
		
		// address isn't int data segment
		short[] dataSegment = new short[]{
				data
		};
		datas.put(address, dataSegment);
		
		boolean mergeSuc;
		// Each pass merges one adjacent pair and restarts, because removal shifts indices. For
		// example, runs at 10 (length 2) and 13 (length 1), after setting 12, become one run at 10
		// of length 4 over two passes.
		do{
			mergeSuc = false;
			// merge data segment
			for(int i = 0; i < datas.size(); i++){
				int key1 = datas.keyAt(i);
				short[] value1 = datas.valueAt(i);
				int key2 = key1 + value1.length;
				short[] value2 = datas.get(key2);
				// can't merge
				if(value2 == null){
					continue;
				}
				// can merge
				short[] tmp = new short[value1.length + value2.length];
				copy(value1, 0, tmp, 0, value1.length);
				copy(value2, 0, tmp, value1.length, value2.length);
				
				datas.put(key1, tmp);
				datas.remove(key2);
				
				mergeSuc = true;
				
				// merge success
				break;
			}
		}while(mergeSuc);
	}
	
	private void copy(short[] src, int srcIndex, short[] dest, int destInex, int length){
		for(int i = 0; i < length; i++){
			dest[destInex + i] = src[srcIndex + i];
		}
	}
	
	/**
	 * @return null if not exist.
	 */
	public Short getData(int address) {
		// Linear scan. Returns null for any address no run covers.
		for(int i = 0; i < datas.size(); i++) {
			int startAddress = datas.keyAt(i);
			short[] dataSegment = datas.valueAt(i);
			// key overflow occur at crosscutting segment
			if(address >= startAddress && address - startAddress < dataSegment.length) {
				return dataSegment[address - startAddress];
			}
		}

		return null;
	}

	/**
	 *  get data from data area
	 * @return data of consecutive address area, null if data isn't continuous
	 */
	public short[] getData(int startAddress, int length) {
		if(length < 1) {
			throw new IllegalArgumentException("length");
		}
		
		// Returns null as soon as one address in the range is missing. A length below 1 throws.
		short[] data = new short[length];
		for(int i = 0; i < length; i++) {
			Short one = getData(startAddress + i);
			if(one == null) {
				data = null;
				break;
			}
			
			data[i] = one;
		}

		return data;
	}

	/**
	 * This is the live internal map, so changes made through it alter this object.
	 */
	public SparseArray<short[]> getData() {
		return datas;
	}
}
