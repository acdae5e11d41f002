/*
 * Builds a table from device-model prefix to UI config file name out of an XML stream, and looks
 * up the file for a model by the longest prefix that matches. The private constructor leaves
 * loadConfig as the only way to get an instance. loadConfig creates the object on the
 * start-of-document event, adds one entry per usable devicemap element, and returns null instead
 * of a partial table if parsing throws.
 */
package com.zalrinor.android.powerinsight.config;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 储存逆变器型号到逆变器UI配置文件的映射。
 */
public class DeviceMapConfig {
    private final static String TAG = DeviceMapConfig.class.getName();
    /**
     * The key is a model prefix and the value a file name; a repeated prefix keeps the last file
     * read.
     */
    private HashMap<String, String> deviceMaps;

    private DeviceMapConfig() {
        deviceMaps = new HashMap<>();
    }

    /**
     * 根据逆变器型号获取对应的UI配置文件的文件名。如果不存在，则返回null。
     * @param deviceModel 逆变器型号
     * @return 对应的UI配置文件的文件名。如果不存在，则返回null。
     */
    public String getUIConfigFileName(String deviceModel) {
        if (deviceModel != null) {
            // 采用map中保存的型号前缀去匹配传入的逆变器型号。
            Map.Entry<String, String> best = null;
            // Prefixes "AB" and "ABC" both match model "ABC-1", and the longer one wins. Two
            // distinct keys of one length cannot both prefix the same model, so HashMap order
            // never changes the result.
            for (Map.Entry<String, String> entry : deviceMaps.entrySet()) {
                if (deviceModel.startsWith(entry.getKey())
                        && (best == null || entry.getKey().length() > best.getKey().length())) {
                    best = entry;
                }
            }
            if (best != null) {
                return best.getValue();
            }
        }

        return null;
    }

    private void addDevice(String deviceModel
            , String deviceConfigFileName) {
        deviceMaps.put(deviceModel, deviceConfigFileName);
    }

    public static DeviceMapConfig loadConfig(InputStream xmlInputStream) {
        DeviceMapConfig dmConfig = null;

        try
        {
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(xmlInputStream, "UTF-8");
            int evtType = pullParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:
                        // A fresh parser reports START_DOCUMENT first, so the instance exists
                        // before any devicemap element is handled.
                        dmConfig = new DeviceMapConfig();
                        break;

                    case XmlPullParser.START_TAG:
                        // The element name is matched ignoring case, and attributes by exact name
                        // with no namespace; other elements are skipped.
                        if ("devicemap".equalsIgnoreCase(pullParser.getName())) {
                            // devicemap节点开始解析
                            String deviceModel = pullParser.getAttributeValue(
                                    null, "devicemodel");
                            String deviceconfigfile = pullParser.getAttributeValue(
                                    null, "deviceconfigfile");
                            // An element that lacks either attribute, or has one empty, is logged
                            // and skipped while parsing goes on.
                            if (!TextUtils.isEmpty(deviceModel)
                                    && !TextUtils.isEmpty(deviceconfigfile)) {
                                dmConfig.addDevice(deviceModel
                                        , deviceconfigfile);
                            } else {
                                StringBuilder strb = new StringBuilder();
                                strb.append("parse devicemap error:");
                                strb.append(" deviceModel = " + (null==deviceModel ? "null" : deviceModel));
                                strb.append(" deviceconfigfile = " + (null==deviceconfigfile ? "null" : deviceconfigfile));
                                Log.e(TAG, strb.toString());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    default:
                        break;
                }

                evtType = pullParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parse devicemapconfig error", e);
            // Drops entries already added, so callers get either a full table or null.
            dmConfig = null;
        }

        return dmConfig;
    }
}
