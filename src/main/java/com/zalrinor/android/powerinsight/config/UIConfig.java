/*
 * Reads an XML layout description from a stream and turns it into one UIConfig: base params, pages
 * with their views, label views, device models, a thumbnail map with a default photo, and menus.
 * loadConfig walks the pull-parser events once. A start tag checks its required attributes and
 * builds a holder object from them; if a check fails it logs the attributes and skips the object
 * instead of throwing. The matching end tag then appends the holder to its parent's list or to the
 * config. Nesting is tracked only through local variables, not a stack, so a child tag attaches to
 * the most recent parent of its kind, for example bar to the last barview. Static helpers parse
 * decimal or 0x-prefixed hex numbers, comma lists and booleans, and return null or a default
 * instead of throwing.
 */
package com.zalrinor.android.powerinsight.config;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zalrinor.android.powerinsight.configurable.BarViewParam;
import com.zalrinor.android.powerinsight.configurable.BarViewParam.BarParam;
import com.zalrinor.android.powerinsight.configurable.CurveViewParam;
import com.zalrinor.android.powerinsight.configurable.DeviceModelParam;
import com.zalrinor.android.powerinsight.configurable.InfoViewParam;
import com.zalrinor.android.powerinsight.configurable.LabelViewParam;
import com.zalrinor.android.powerinsight.configurable.MenuParam;
import com.zalrinor.android.powerinsight.configurable.PageParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam.TableLineParam;
import com.zalrinor.android.powerinsight.configurable.TableViewParam.TableRowParam;
import com.zalrinor.android.powerinsight.configurable.ViewParam;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class UIConfig {
	private static final String TAG = UIConfig.class.getName();
	
	private ArrayList<PageParam> mPageParams = new ArrayList<PageParam>();
	/**
	 * Params in document order, appended at each param end tag; two params with the same id are
	 * both kept.
	 */
	private ArrayList<Param> mBaseParamList = new ArrayList<Param>();
	private ArrayList<LabelViewParam> mLabelViewParams = new ArrayList<LabelViewParam>();
	private ArrayList<DeviceModelParam> mDeviceModelParams = new ArrayList<DeviceModelParam>();
	/**
	 * Keyed by model; a later thumb with the same model replaces the earlier photo name.
	 */
	private HashMap<String, String> mThumbMap = new HashMap<String, String>();
	private String mDefaultPhotoName;
	private String mEnergyParamId;
	private ArrayList<MenuParam> mMenuParams = new ArrayList<MenuParam>();
	
	/**
	 * Returns the live list, not a copy, so changes made by a caller are seen by every other user
	 * of this config.
	 */
	public ArrayList<PageParam> getPageParams() {
		return mPageParams;
	}
	
	public ArrayList<Param> getBaseParamList() {
		return mBaseParamList;
	}
		
	/**
	 * Builds a fresh map on each call, from tag to param id, skipping params whose tag is null or
	 * empty. If two params share a tag, the one later in document order wins because put
	 * overwrites the earlier entry.
	 */
	public HashMap<String,String> getBaseParamNameIdMap() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		for(Param param : this.mBaseParamList) {
			if(param.getTag()!=null && !"".equals(param.getTag())) {
				paramMap.put(param.getTag(), param.getId());
			}
		}
		return paramMap;
	}
	
	public ArrayList<LabelViewParam> getLabelViewParams() {
		return mLabelViewParams;
	}
	
	public ArrayList<DeviceModelParam> getDeviceModelParams() {
		return mDeviceModelParams;
	}
	
	public HashMap<String, String> getThumbMap() {
		return mThumbMap;
	}
	
	public String getDefaultPhotoName() {
		return mDefaultPhotoName;
	}
	
	public ArrayList<MenuParam> getMenuParam() {
		return mMenuParams;
	}
	
	/**
	 * Instances come only from loadConfig, which creates one when the parser reports the start of
	 * the document.
	 */
	private UIConfig() {
	}
	
	/**
	 * Returns null if any exception escapes parsing, including malformed XML, I/O errors and
	 * runtime errors such as a child tag with no parent holder. Single elements with bad
	 * attributes are only logged and dropped. The stream is read but not closed here, so the
	 * caller still owns it.
	 */
	public static UIConfig loadConfig(InputStream in) {
		XmlPullParser parser = null;
		UIConfig uiConfig = null;
		// Each holder keeps the object built by the latest start tag of its kind until the
		// matching end tag consumes it.
		Param param = null;
		LabelViewParam labelViewParam = null;
		PageParam pageParam = null;
		ArrayList<ViewParam> viewParams = null;
		TableViewParam tableViewParam = null;
		BarViewParam barViewParam = null;
		InfoViewParam infoViewParam = null;
		CurveViewParam curveViewParam = null;
		BarParam barParam = null;
		TableLineParam tableLineParam = null;
		TableRowParam tableRowParam = null;
		DeviceModelParam deviceModelParam = null;
		ArrayList<BarParam> barParams = null;
		ArrayList<TableLineParam> tableLineParams = null;
		ArrayList<TableRowParam> tableRowParams = null;
		// Number of lineconfig elements already closed in the current tableview; it is passed as
		// the line index and reset when the table ends.
		int lineIndex = 0;
		try {
			parser = Xml.newPullParser();
			// The explicit encoding makes the parser decode the stream as UTF-8.
			parser.setInput(in,"UTF-8");
			int event_type = parser.getEventType();
			while(event_type != XmlPullParser.END_DOCUMENT) {
				switch(event_type) {
					case XmlPullParser.START_DOCUMENT:
						// Tags such as thumbmap, thumb and menu call methods on uiConfig directly,
						// so they depend on this event coming before any start tag.
						uiConfig = new UIConfig();
						break;
					case XmlPullParser.START_TAG:
						// id, type and startaddr are required; startaddr accepts decimal or hex,
						// so "0x1A" gives 26. If a check or a constructor fails, param stays null
						// and the end tag adds nothing.
						if("param".equalsIgnoreCase(parser.getName())) {
							String paramId = parser.getAttributeValue(null, "id");
							String paramType = parser.getAttributeValue(null, "type");
							String paramNameResname = parser.getAttributeValue(null, "nameresname");
							Integer paramStartAddr = parseInteger(parser.getAttributeValue(null, "startaddr"));
							String paramDescriptionResname = parser.getAttributeValue(null, "descriptionresname");
							String paramTag = parser.getAttributeValue(null, "tag");
							if(paramId==null || paramId.isEmpty() || paramType==null || paramType.isEmpty() || paramStartAddr==null) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse param error:");
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								sb.append(" paramType = "+(paramType==null?"null":paramType));
								sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
								sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
								sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
								Log.e(TAG,sb.toString());
							} else {
								// String types also need addrlen; the two types share validation
								// and logging and differ only in the class built.
								if("asciistring".equalsIgnoreCase(paramType) || "unicodestring".equalsIgnoreCase(paramType)) {
									Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));
									if(addrlen==null) {
										StringBuilder sb = new StringBuilder();
										sb.append("parse " + paramType + " param error:");
										sb.append(" paramId = "+(paramId==null?"null":paramId));
										sb.append(" paramType = "+(paramType==null?"null":paramType));
										sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
										sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
										sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
										sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
										Log.e(TAG,sb.toString());
									} else {
										try {
											if("asciistring".equalsIgnoreCase(paramType)) {
												param = new AsciiStringParam(paramId,paramStartAddr,paramNameResname,addrlen,paramDescriptionResname);
											} else {
												param = new UnicodeStringParam(paramId,paramStartAddr,paramNameResname,addrlen,paramDescriptionResname);
											}
											param.setTag(paramTag);
										} catch(Throwable t) {
											StringBuilder sb = new StringBuilder();
											sb.append("parse " + paramType + " param error:");
											sb.append(" paramId = "+(paramId==null?"null":paramId));
											sb.append(" paramType = "+(paramType==null?"null":paramType));
											sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
											sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
											sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
											sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
											Log.e(TAG,sb.toString(),t);
										}
									}
								} else if("record".equalsIgnoreCase(paramType) || "record_v2".equalsIgnoreCase(paramType)) {
									Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));
									if(addrlen==null) {
										StringBuilder sb = new StringBuilder();
										sb.append("parse record param error:");
										sb.append(" paramId = "+(paramId==null?"null":paramId));
										sb.append(" paramType = "+(paramType==null?"null":paramType));
										sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
										sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
										sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
										sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
										Log.e(TAG,sb.toString());
									} else {
										try {
											// The last argument is true for record_v2, that is,
											// for any type in this branch other than plain record.
											param = new RecordParam(paramId,paramStartAddr,paramNameResname,addrlen,paramDescriptionResname,!"record".equalsIgnoreCase(paramType));
											param.setTag(paramTag);
										} catch(Throwable t) {
											StringBuilder sb = new StringBuilder();
											sb.append("parse record param error:");
											sb.append(" paramId = "+(paramId==null?"null":paramId));
											sb.append(" paramType = "+(paramType==null?"null":paramType));
											sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
											sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
											sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
											sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
											Log.e(TAG,sb.toString(),t);
										}
									}
								} else if("runstatus".equalsIgnoreCase(paramType)) {
									// runstatus needs addrlen and three comma-separated masks.
									// Each item is truncated to a short, so onmask "0x1,0x8000"
									// gives {1, -32768}. One bad item makes that mask null and
									// rejects the whole param.
									Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));
									String onMaskStr = parser.getAttributeValue(null, "onmask");
									String warnMaskStr = parser.getAttributeValue(null, "warnmask");
									String faultMaskStr = parser.getAttributeValue(null, "faultmask");
									short[] onMask = parseMask(onMaskStr);
									short[] warnMask = parseMask(warnMaskStr);
									short[] faultMask = parseMask(faultMaskStr);
									if(addrlen==null || onMask==null || warnMask==null || faultMask==null) {
										StringBuilder sb = new StringBuilder();
										sb.append("parse runstatus param error:");
										sb.append(" paramId = "+(paramId==null?"null":paramId));
										sb.append(" paramType = "+(paramType==null?"null":paramType));
										sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
										sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
										sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
										sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
										sb.append(" onMaskStr = "+(onMaskStr==null?"null":onMaskStr));
										sb.append(" warnMaskStr = "+(warnMaskStr==null?"null":warnMaskStr));
										sb.append(" faultMaskStr = "+(faultMaskStr==null?"null":faultMaskStr));
										Log.e(TAG,sb.toString());
									} else {
										try {
											param = new RunStatusParam(paramId,paramStartAddr,paramNameResname,addrlen,paramDescriptionResname,onMask,warnMask,faultMask);
											param.setTag(paramTag);
										} catch(Throwable t) {
											StringBuilder sb = new StringBuilder();
											sb.append("parse runstatus param error:");
											sb.append(" paramId = "+(paramId==null?"null":paramId));
											sb.append(" paramType = "+(paramType==null?"null":paramType));
											sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
											sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
											sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
											sb.append(" addrlen = "+(addrlen==null?"null":String.valueOf(addrlen)));
											sb.append(" onMaskStr = "+(onMaskStr==null?"null":onMaskStr));
											sb.append(" warnMaskStr = "+(warnMaskStr==null?"null":warnMaskStr));
											sb.append(" faultMaskStr = "+(faultMaskStr==null?"null":faultMaskStr));
											Log.e(TAG,sb.toString(),t);
										}
									}
								} else {
									// Any other type is logged as unsupported and skipped.
									StringBuilder sb = new StringBuilder();
									sb.append("parse param error, unsupported param:");
									sb.append(" paramId = "+(paramId==null?"null":paramId));
									sb.append(" paramType = "+(paramType==null?"null":paramType));
									sb.append(" paramNameResname = "+(paramNameResname==null?"null":paramNameResname));
									sb.append(" paramStartAddr = "+(paramStartAddr==null?"null":String.valueOf(paramStartAddr)));
									sb.append(" paramDescriptionResname = "+(paramDescriptionResname==null?"null":paramDescriptionResname));
									Log.e(TAG,sb.toString());
								}
							}
						} else if("labelview".equalsIgnoreCase(parser.getName())) {
							// title and paramid must be non-empty; unitname only has to be present
							// and may be an empty string.
							String title = parser.getAttributeValue(null, "title");
							String unitName = parser.getAttributeValue(null, "unitname");
							String paramId = parser.getAttributeValue(null, "paramid");
							if(TextUtils.isEmpty(title) || unitName==null || TextUtils.isEmpty(paramId)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse labelview error:");
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								sb.append(" unitName = "+(unitName==null?"null":unitName));
								sb.append(" title = "+(title==null?"null":title));
								Log.e(TAG,sb.toString());
							} else {
								labelViewParam = new LabelViewParam(title,unitName,paramId);
							}
						} else if("page".equalsIgnoreCase(parser.getName())) {
							String title = parser.getAttributeValue(null, "title");
							String mode = parser.getAttributeValue(null, "mode");
							// mode must be mixed, alarm or info, in any letter case; an alarm page
							// also needs a paramid.
							if(TextUtils.isEmpty(title) || TextUtils.isEmpty(mode) || !isDefinedMode(mode)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse page error:");
								sb.append(" title = "+(title==null?"null":title));
								sb.append(" mode = "+(mode==null?"null":mode));
								Log.e(TAG,sb.toString());
							} else {
								String paramId = parser.getAttributeValue(null, "paramid");
								if("alarm".equalsIgnoreCase(mode) && TextUtils.isEmpty(paramId)) {
									StringBuilder sb = new StringBuilder();
									sb.append("parse page error:");
									sb.append(" title = "+(title==null?"null":title));
									sb.append(" mode = "+(mode==null?"null":mode));
									sb.append(" paramId = "+(paramId==null?"null":paramId));
									Log.e(TAG,sb.toString());
								} else {
									// The new list is shared with the PageParam, so views closed
									// later inside this page are appended to it.
									viewParams = new ArrayList<ViewParam>();
									pageParam = new PageParam(title,mode,paramId,viewParams);
								}
							}
						} else if("curveview".equalsIgnoreCase(parser.getName())) {
							String title = parser.getAttributeValue(null, "title");
							String paramId = parser.getAttributeValue(null, "paramid");
							String maxId = parser.getAttributeValue(null, "maxvalueid");
							Integer maxValue = parseInteger(parser.getAttributeValue(null, "maxvalue"));
							// Needs title and paramid, and at least one of maxvalueid or a
							// parseable maxvalue; both are passed on, so either may be null.
							if(TextUtils.isEmpty(title) || TextUtils.isEmpty(paramId) || (TextUtils.isEmpty(maxId) && maxValue==null)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse curveview error:");
								sb.append(" title = "+(title==null?"null":title));
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								sb.append(" maxId = "+(maxId==null?"null":maxId));
								sb.append(" maxValue = "+(maxValue==null?"null":String.valueOf(maxValue)));
								Log.e(TAG,sb.toString());
							} else {
								curveViewParam = new CurveViewParam(title,paramId,maxValue,maxId);
							}
						} else if("barview".equalsIgnoreCase(parser.getName())) {
							String itemTitle = parser.getAttributeValue(null, "itemtitle");
							String barTitle = parser.getAttributeValue(null, "bartitle");
							String maxId = parser.getAttributeValue(null, "maxvalueid");
							Integer maxValue = parseInteger(parser.getAttributeValue(null, "maxvalue"));
							String minId = parser.getAttributeValue(null, "minvalueid");
							Integer minValue = parseInteger(parser.getAttributeValue(null, "minvalue"));
							// itemtitle may be empty but must be present. The maximum and the
							// minimum each need either an id or a parseable literal.
							if(itemTitle==null || TextUtils.isEmpty(barTitle) || (TextUtils.isEmpty(maxId) && maxValue==null) || (TextUtils.isEmpty(minId) && minValue==null)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse barview error:");
								sb.append(" itemTitle = "+(itemTitle==null?"null":itemTitle));
								sb.append(" barTitle = "+(barTitle==null?"null":barTitle));
								sb.append(" maxId = "+(maxId==null?"null":maxId));
								sb.append(" maxValue = "+(maxValue==null?"null":String.valueOf(maxValue)));
								sb.append(" minId = "+(minId==null?"null":minId));
								sb.append(" minValue = "+(minValue==null?"null":String.valueOf(minValue)));
								Log.e(TAG,sb.toString());
							} else {
								// The list is shared with the BarViewParam, so each bar end tag
								// inside this barview fills it.
								barParams = new ArrayList<BarParam>();
								barViewParam = new BarViewParam(itemTitle,barTitle,maxValue,maxId,minValue,minId,barParams);
							}
						} else if("bar".equalsIgnoreCase(parser.getName())) {
							String title = parser.getAttributeValue(null, "title");
							String paramId = parser.getAttributeValue(null, "paramid");
							if(TextUtils.isEmpty(title) || TextUtils.isEmpty(paramId)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse bar error:");
								sb.append(" title = "+(title==null?"null":title));
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								Log.e(TAG,sb.toString());
							} else {
								barParam = new BarParam(title,paramId);
							}
						} else if("tableview".equalsIgnoreCase(parser.getName())) {
							// weight is an optional comma list, so "1,2,1" gives {1,2,1}. A
							// missing or malformed list gives null, and equal weights are filled
							// in when the table closes.
							final String wstr = parser.getAttributeValue(null, "weight");
							final int[] weight = parseWeight(wstr);
							tableLineParams = new ArrayList<TableLineParam>();
							tableViewParam = new TableViewParam(tableLineParams);
							tableViewParam.setRowWeight(weight);
						} else if("lineconfig".equalsIgnoreCase(parser.getName())) {
							// The new row list is shared with the line, and the index counts lines
							// already closed in this table, so the third lineconfig gets 2.
							tableRowParams = new ArrayList<TableRowParam>();
							tableLineParam = new TableLineParam(lineIndex,tableRowParams);
						} else if("rowconfig".equalsIgnoreCase(parser.getName())) {
							String title = parser.getAttributeValue(null, "title");
							String paramId = parser.getAttributeValue(null, "paramid");
							Boolean showUnit = parseBoolean(parser.getAttributeValue(null, "showunit"));
							// parseBoolean gives false for an absent or empty attribute, and this
							// check also turns a null result into false.
							if(showUnit==null) {
								showUnit = false;
							}
							// A row is accepted when at least one of title or paramid is present,
							// even if empty.
							if(title == null && paramId == null) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse rowconfig error:");
								sb.append(" title = "+(title==null?"null":title));
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								Log.e(TAG,sb.toString());
							} else {
								tableRowParam = new TableRowParam(title,paramId,showUnit);
							}
						} else if("infoview".equalsIgnoreCase(parser.getName())) {
							String itemName = parser.getAttributeValue(null, "itemname");
							String paramId = parser.getAttributeValue(null, "paramid");
							if(TextUtils.isEmpty(itemName) || TextUtils.isEmpty(paramId)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse infoview error:");
								sb.append(" itemName = "+(itemName==null?"null":itemName));
								sb.append(" paramId = "+(paramId==null?"null":paramId));
								Log.e(TAG,sb.toString());
							} else {
								infoViewParam = new InfoViewParam(itemName,paramId);
							}
						} else if("devicemodel".equalsIgnoreCase(parser.getName())) {
							// from and to are parsed as longs in decimal or hex, so "0x10203"
							// gives 66051; deviceconfig must be non-empty.
							Long deviceSoftwareVersionFrom = parseLong(parser.getAttributeValue(null,"from"));
							Long deviceSoftwareVersionTo = parseLong(parser.getAttributeValue(null, "to"));
							String deviceConfigFileName = parser.getAttributeValue(null, "deviceconfig");
							if(deviceSoftwareVersionFrom==null || deviceSoftwareVersionTo==null || TextUtils.isEmpty(deviceConfigFileName)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse devicemodel error:");
								sb.append(" deviceSoftwareVersionFrom = "+(deviceSoftwareVersionFrom==null?"null":deviceSoftwareVersionFrom));
								sb.append(" deviceSoftwareVersionTo = "+(deviceSoftwareVersionTo==null?"null":deviceSoftwareVersionTo));
								sb.append(" deviceConfigFileName = "+(deviceConfigFileName==null?"null":deviceConfigFileName));
								Log.e(TAG,sb.toString());
							} else {
								deviceModelParam = new DeviceModelParam(deviceConfigFileName,deviceSoftwareVersionFrom,deviceSoftwareVersionTo);
							}
						} else if("thumbmap".equalsIgnoreCase(parser.getName())) {
							String defaultPhotoName = parser.getAttributeValue(null, "defaultphotoname");
							if(TextUtils.isEmpty(defaultPhotoName)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse thumbmap error:");
								sb.append(" defaultPhotoName = "+(defaultPhotoName==null?"null":defaultPhotoName));
								Log.e(TAG,sb.toString());
							} else {
								// A later valid thumbmap replaces an earlier default photo name.
								uiConfig.setDefaultPhotoName(defaultPhotoName);
							}
						} else if("thumb".equalsIgnoreCase(parser.getName())) {
							String model = parser.getAttributeValue(null, "model");
							String photoName = parser.getAttributeValue(null, "photoname");
							if(TextUtils.isEmpty(model) || TextUtils.isEmpty(photoName)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse thumb error:");
								sb.append(" model = "+(model==null?"null":model));
								sb.append(" photoName = "+(photoName==null?"null":photoName));
								Log.e(TAG,sb.toString());
							} else {
								uiConfig.addThumb(model, photoName);
							}
						}else if("menu".equalsIgnoreCase(parser.getName())) {
							String titleResName = parser.getAttributeValue(null, "title");
							String mode = parser.getAttributeValue(null, "mode");
							String paramId = parser.getAttributeValue(null, "paramid");
							String funcId = parser.getAttributeValue(null, "funcid");
							// Only title and mode are checked; mode is not limited to the page
							// modes, and funcid and paramid may be null.
							if(TextUtils.isEmpty(titleResName) || TextUtils.isEmpty(mode)) {
								StringBuilder sb = new StringBuilder();
								sb.append("parse menu error:");
								sb.append(" titleResName = "+(titleResName==null?"null":titleResName));
								sb.append(" mode = "+(mode==null?"null":mode));
								Log.e(TAG,sb.toString());
							} else {
								MenuParam menuParam = new MenuParam(titleResName,mode,funcId,paramId);
								uiConfig.addMenuParam(menuParam);
							}
						}
						break;
					// End tags append the holder set by the matching start tag. Param, page,
					// curveview, barview and infoview holders are appended only when set, and
					// are cleared after use.
					case XmlPullParser.END_TAG:
						if("param".equalsIgnoreCase(parser.getName())) {
							if(param!=null) {
								uiConfig.addParam(param.getId(),param);
								param = null;
							}
						} else if("labelview".equalsIgnoreCase(parser.getName())) {
							uiConfig.addLabelViewParam(labelViewParam);
						} else if("page".equalsIgnoreCase(parser.getName())) {
							if(pageParam!=null) {
								uiConfig.addPageParam(pageParam);
								pageParam = null;
							}
						} else if("curveview".equalsIgnoreCase(parser.getName())) {
							if(curveViewParam!=null) {
								viewParams.add(curveViewParam);
								curveViewParam = null;
							}
						} else if("barview".equalsIgnoreCase(parser.getName())) {
							if(barViewParam!=null) {
								viewParams.add(barViewParam);
								barViewParam = null;
							}
						} else if("tableview".equalsIgnoreCase(parser.getName())) {
							// Reset so the next table numbers its lines from 0 again.
							lineIndex = 0;
							// Without a parsed weight attribute, every column of the first line
							// gets weight 1, so 3 rowconfig entries give {1,1,1}. A table with no
							// lineconfig throws IndexOutOfBoundsException here, and the outer
							// catch then returns null.
							if(tableViewParam.getRowWeight()==null) {
								final int[] weight = new int[tableViewParam.getTableLines().get(0).getTableRows().size()];
								for(int i=0; i < weight.length; i++) {
									weight[i] = 1;
								}
								tableViewParam.setRowWeight(weight);
							}
							viewParams.add(tableViewParam);
						} else if("infoview".equalsIgnoreCase(parser.getName())) {
							if(infoViewParam!=null) {
								viewParams.add(infoViewParam);
								infoViewParam = null;
							}
						} else if("bar".equalsIgnoreCase(parser.getName())) {
							// Appends to the list of the most recent barview.
							barParams.add(barParam);
						} else if("lineconfig".equalsIgnoreCase(parser.getName())) {
							tableLineParams.add(tableLineParam);
							// Incremented after the add, so the next line gets the next index.
							lineIndex++;
						} else if("rowconfig".equalsIgnoreCase(parser.getName())) {
							tableRowParams.add(tableRowParam);
						} else if("devicemodel".equalsIgnoreCase(parser.getName())) {
							uiConfig.addDeviceModelParam(deviceModelParam);
						}
						break;
					default:
						break;
				}
				// next() can throw on malformed XML or a read error; the catch below handles that.
				event_type = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, "load ui config error", e);
			// Any exception discards everything parsed so far, so callers get either a full config
			// or null.
			uiConfig = null;
		}
		return uiConfig;
	}
	
	private void addDeviceModelParam(DeviceModelParam deviceModelParam) {
		mDeviceModelParams.add(deviceModelParam);		
	}

	private void addPageParam(PageParam pageParam) {
		mPageParams.add(pageParam);
	}
	
	/**
	 * Compared in any letter case, so "Mixed" is accepted.
	 */
	private static boolean isDefinedMode(String mode) {
		return "mixed".equalsIgnoreCase(mode)
				|| "alarm".equalsIgnoreCase(mode)
				|| "info".equalsIgnoreCase(mode);
	}

	private void addLabelViewParam(LabelViewParam labelViewParam) {
		mLabelViewParams.add(labelViewParam);
	}
	
	/**
	 * id is not used; the param is appended to the list only.
	 */
	private void addParam(final String id, final Param param) {
		mBaseParamList.add(param);		
	}
	
	private void addThumb(final String model, final String photoName) {
		mThumbMap.put(model, photoName);	
	}
	
	private void setDefaultPhotoName(final String photoName) {
		mDefaultPhotoName = photoName;
	}
	
    private void addMenuParam(MenuParam menuParam) { 
    	mMenuParams.add(menuParam); 
    }
	
	/**
	 * null or empty gives false. Otherwise Boolean.parseBoolean gives true only for "true" in any
	 * letter case, and false for anything else, including "yes" or "1".
	 */
	private static Boolean parseBoolean(String str) {
		Boolean b = null;
		if(TextUtils.isEmpty(str)) {
			b = false;
		} else {
			try {
				b = Boolean.parseBoolean(str);
			} catch(Exception e) {
				b = null;
			}
		}
		return b;
	}
	
	/**
	 * null or empty gives null. A "0x" or "0X" prefix parses the rest as hex, so "0x10" gives 16;
	 * anything else is decimal with an optional sign, so "-5" gives -5. Surrounding spaces, bad
	 * digits or overflow, such as "0x80000000", give null.
	 */
	private static Integer parseInteger(String str) {
		int i;
		Integer result = null;
		if(str==null || str.isEmpty()) {
			return result;
		} else if(str.startsWith("0x") || str.startsWith("0X")) {
			try {
				i = Integer.parseInt(str.substring(2), 16);
				result = i;
			} catch(Throwable t) {
				result = null;
			}
		} else {
			try {
				i = Integer.parseInt(str);
				result = i;
			} catch(Throwable t) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Same rules as parseInteger but with a 64-bit range, so "0x80000000" gives 2147483648 here.
	 */
	private static Long parseLong(String str) {
		long i;
		Long result = null;
		if(str==null || str.isEmpty()) {
			return result;
		} else if(str.startsWith("0x") || str.startsWith("0X")) {
			try {
				i = Long.parseLong(str.substring(2), 16);
				result = i;
			} catch(Throwable t) {
				result = null;
			}
		} else {
			try {
				i = Long.parseLong(str);
				result = i;
			} catch(Throwable t) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Blank input gives null. Items go through parseInteger without trimming, so "1, 2" gives null
	 * because of the space. split drops trailing empty items, so "1,2," gives {1,2}, while ",1"
	 * gives null because of its empty first item.
	 */
	private static int[] parseWeight(String weight) {
		int[] ret = null;
		if(weight==null || TextUtils.isEmpty(weight.trim())) {
			return ret;
		} else {
			try {
				String[] weightStr = weight.split(",");
				ret = new int[weightStr.length];
				for(int i=0; i< weightStr.length; i++) {
					Integer w = parseInteger(weightStr[i]);
					if(w==null) {
						ret = null;
						break;
					}
					ret[i] = w.intValue();
				}
			} catch(Throwable t) {
				ret = null;
			}
			return ret;
		}
	}
	
	/**
	 * Same list rules as parseWeight, except that each value is narrowed to 16 bits with
	 * shortValue, so "0x10001" becomes 1.
	 */
	private static short[] parseMask(String metricsMaskStr) {
		short[] ret = null;
		if(metricsMaskStr==null || metricsMaskStr.isEmpty()) {
			ret = null;
		} else {
			try {
				String[] maskStrArr = metricsMaskStr.split(",");
				ret = new short[maskStrArr.length];
				for(int i=0; i<maskStrArr.length; i++) {
					final Integer iMask = parseInteger(maskStrArr[i]);
					if(iMask==null) {
						ret = null;
						break;
					}
					ret[i] = iMask.shortValue();
				}
			} catch(Throwable t) {
				ret = null;
			}
		}
		return ret;
	}
	
	public String getEnergyParamId() {
		return mEnergyParamId;
	}
}
