/*
 * A decimal parameter linked by id to a target parameter. Its static helpers keep the ratio
 * between the two values fixed when either one is changed.
 */
package com.zalrinor.android.powerinsight.config;

public class CorrectionParam extends DecimalParam {
	
	private String mTargetParamId;
	
	public CorrectionParam(String id,int startAddress,String nameResName,String targetParamId,String description){
		super(id,startAddress,nameResName,true,null,1.0,0,description);
		if(targetParamId == null || targetParamId.isEmpty()){
			throw new IllegalArgumentException("targetParamId is null or empty");
		}
		mTargetParamId = targetParamId;
	}
	
	public String getTargetParamId(){
		return mTargetParamId;
	}
	
	/**
	 * Scales the correction by the same ratio as the target's change. For example, target 200 to
	 * 220 with correction 1.0 gives 1.1. Any null input, or a current target of zero, gives null.
	 */
	public static Double getCorrectionParamNewValue(Double correctionParamCurValue,
			Double targetParamCurValue,Double targetParamNewValue){
		Double result = null;
		if(correctionParamCurValue == null || targetParamCurValue == null ||
			targetParamNewValue == null || targetParamCurValue == 0){
			result = null;
		}else{
			result = (targetParamNewValue / targetParamCurValue) * correctionParamCurValue;
		}
		return result;
	}
	
	/**
	 * The inverse calculation: correction 1.0 to 1.1 with target 200 gives 220. Returns null on
	 * any null input or a current correction of zero.
	 */
	public static Double getTargetParamNewValue(Double correctionParamCurValue,
			Double targetParamCurValue,Double correctionParamNewValue){
		Double result = null;
		if(correctionParamCurValue == null || targetParamCurValue == null ||
			correctionParamNewValue == null || correctionParamCurValue == 0){
			result = null;
		}else{
			result = (correctionParamNewValue / correctionParamCurValue) * targetParamCurValue;
		}
		return result;
	}
	
	@Override
	public int getParamValueInputType() {
		return 1;
	}
}
