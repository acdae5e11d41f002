/*
 * Pairs a horizontal and a vertical placement for drawing text, nine combinations in all.
 */
package com.zalrinor.android.powerinsight.chart;

public enum TextAlignment {
	HLEFT_VTOP,
	HCENTER_VTOP,
	HRIGHT_VTOP,
	HLEFT_VCENTER,
	HCENTER_VCENTER,
	HRIGHT_VCENTER,
	HLEFT_VBOTTOM,
	HCENTER_VBOTTOM,
	HRIGHT_VBOTTOM
}
