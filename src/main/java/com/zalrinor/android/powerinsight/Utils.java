package com.zalrinor.android.powerinsight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.config.BitMapParam;
import com.zalrinor.android.powerinsight.config.Config;
import com.zalrinor.android.powerinsight.config.DecimalMapParam;
import com.zalrinor.android.powerinsight.config.Function;
import com.zalrinor.android.powerinsight.config.Param;
import com.zalrinor.android.powerinsight.config.RunStatusParam;
import com.zalrinor.android.powerinsight.config.StructedDataConfig;
import com.zalrinor.android.powerinsight.device.ConfigurableDeviceBasicInfo;
import com.zalrinor.android.powerinsight.device.Device;
import com.zalrinor.android.powerinsight.device.WifiDevice;
import com.zalrinor.android.powerinsight.device.comm.StructedDataExportModbusFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the charts, views and device screens: sizes, text origins, dates,
 * share text and saving files under the app's external folder.
 */
public final class Utils {
    private static final String PACKAGE_NAME = "com.zalrinor.android.powerinsight";
    // The same folder AppUpgradeUtil downloads into.
    private static final String SAVE_FOLDER = "PowerInsight";
    private static final String LINE_END = "\r\n";

    private Utils() {
    }

    public static float dpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPixel(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }

    /**
     * Baseline origin for drawing left-to-right text (Align.LEFT) whose ink box, as given by
     * Paint.getTextBounds, should have its top-left corner at (left, top).
     */
    public static void getHorizontalTextDrawOrigin(Rect textBounds, float left, float top, PointF origin) {
        origin.x = left - textBounds.left;
        origin.y = top - textBounds.top;
    }

    /**
     * Origin for text drawn on a path running upwards from (origin.x, origin.y + textBounds.width())
     * to (origin.x, origin.y): the rotated ink box then has its top-left corner at (left, top).
     */
    public static void getVerticalTextDrawOrigin(Rect textBounds, float left, float top, PointF origin) {
        origin.x = left - textBounds.top;
        origin.y = top + textBounds.left;
    }

    public static boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /** month is 1-based. */
    public static boolean isDateValid(int year, int month, int day) {
        return month >= 1 && month <= 12 && day >= 1 && day <= getDayCountOfMonth(year, month);
    }

    /** month is 1-based. */
    public static int getDayCountOfMonth(int year, int month) {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Share text of a function's parameters on a BLE device, or null when it is not available yet. */
    public static String getShareText(String functionId, Device device, ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        if (device == null)
            return null;
        synchronized (device.getDataLock()) {
            return getFunctionShareText(functionId, device.getConfig(), basicInfo, res);
        }
    }

    /** Share text of a function's parameters on a Wi-Fi device, or null when it is not available yet. */
    public static String getShareText(String functionId, WifiDevice device, ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        if (device == null)
            return null;
        synchronized (device.getDataLock()) {
            return getFunctionShareText(functionId, device.getConfig(), basicInfo, res);
        }
    }

    /** The device header followed by the given lines. */
    public static String getShareText(Device device, ConfigurableDeviceBasicInfo basicInfo, Resources res, List<String> lines) {
        return getLinesShareText(basicInfo, res, lines);
    }

    public static String getShareText(WifiDevice device, ConfigurableDeviceBasicInfo basicInfo, Resources res, List<String> lines) {
        return getLinesShareText(basicInfo, res, lines);
    }

    /** The device header, ending with a line break, or null when there is no device. */
    public static StringBuilder getShareStringBuilder(Device device, ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        return device == null ? null : getHeader(basicInfo, res);
    }

    public static StringBuilder getShareStringBuilder(WifiDevice device, ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        return device == null ? null : getHeader(basicInfo, res);
    }

    /**
     * Writes text to a new file named after the device, the title and the time, and toasts the
     * result. Returns the file's path, or null when saving failed.
     */
    public static String saveTextToFile(Context context, String text, Resources res, String model, String sn,
                                        String location, String title, String ext) {
        File file = newSaveFile(model, sn, location, title, ext);
        String path = null;
        if (file != null && writeFile(file, text.getBytes(StandardCharsets.UTF_8)))
            path = file.getAbsolutePath();

        if (path == null)
            Toast.makeText(context, res.getString(R.string.devicepovercurvepage_save_error), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, res.getString(R.string.devicepovercurvepage_save_ok, path), Toast.LENGTH_LONG).show();
        return path;
    }

    /** Saves the chart as a PNG at its current size. Returns the file's path, or null on failure. */
    public static String saveChart(Context context, View chart, String model, String sn, String location, boolean flag) {
        File file = newSaveFile(model, sn, location, null, "png");
        if (file == null || chart.getWidth() <= 0 || chart.getHeight() <= 0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        boolean saved = false;
        try (OutputStream os = new FileOutputStream(file)) {
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        return saved ? file.getAbsolutePath() : null;
    }

    /**
     * Saves the data an export frame read as text: the device, the function's additional
     * information, then per structured data its header and its bytes in hex, in the configured byte
     * order. Runs on the communication thread. Returns the file's path, or null on failure.
     */
    public static String saveStructedData(Context context, StructedDataExportModbusFrame frame, String model,
                                          String sn, String location) {
        Resources res = context.getResources();
        StringBuilder sb = new StringBuilder();
        appendHeaderLine(sb, res, R.string.deviceanalogpage_share_model, model);
        appendHeaderLine(sb, res, R.string.deviceanalogpage_share_sn, sn);
        appendHeaderLine(sb, res, R.string.deviceanalogpage_share_location, location);
        for (String info : frame.getAdditionalInformation())
            sb.append(info).append(LINE_END);

        List<StructedDataConfig> configs = frame.getStructedDataExportFunction().getStructDataConfigList();
        List<StructedDataExportModbusFrame.StructedData> dataList = frame.getStructedDataList();
        for (int i = 0; i < dataList.size(); i++) {
            StructedDataExportModbusFrame.StructedData data = dataList.get(i);
            StructedDataConfig config = configs.get(i);
            boolean littleEndian = StructedDataConfig.BYTE_ORDER_LITTLEENDIAN.equalsIgnoreCase(config.getByteorder());

            sb.append(LINE_END).append("[").append(config.getId()).append("]").append(LINE_END);
            sb.append("storage=").append(config.getStorageType()).append(LINE_END);
            sb.append("byteorder=").append(config.getByteorder()).append(LINE_END);
            sb.append("startaddr=").append(data.StartAddr).append(LINE_END);
            sb.append("addrcount=").append(data.AddrCount).append(LINE_END);
            sb.append("datacount=").append(data.CurCount).append(LINE_END);
            sb.append("writeindex=").append(data.CurWrIndex).append(LINE_END);
            if (data.SoftWareVersion != null)
                sb.append("softversion=").append(data.SoftWareVersion).append(LINE_END);

            int byteCount = 0;
            for (short value : data.Data) {
                if (data.ByteCountPerAddr == 1) {
                    byteCount = appendHexByte(sb, value, byteCount);
                } else if (littleEndian) {
                    byteCount = appendHexByte(sb, value, byteCount);
                    byteCount = appendHexByte(sb, value >> 8, byteCount);
                } else {
                    byteCount = appendHexByte(sb, value >> 8, byteCount);
                    byteCount = appendHexByte(sb, value, byteCount);
                }
            }
            sb.append(LINE_END);
        }

        File file = newSaveFile(model, sn, location, null, "txt");
        if (file != null && writeFile(file, sb.toString().getBytes(StandardCharsets.UTF_8)))
            return file.getAbsolutePath();
        return null;
    }

    private static int appendHexByte(StringBuilder sb, int value, int byteCount) {
        if (byteCount > 0)
            sb.append(byteCount % 16 == 0 ? LINE_END : " ");
        sb.append(String.format(Locale.US, "%02X", value & 0xFF));
        return byteCount + 1;
    }

    private static String getFunctionShareText(String functionId, Config config, ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        if (config == null || basicInfo == null)
            return null;
        Function function = config.getFunction(functionId);
        if (function == null)
            return null;

        StringBuilder sb = getHeader(basicInfo, res);
        for (String paramId : function.getRefParamList()) {
            Param param = config.getParamConfig().get(paramId);
            if (param == null)
                continue;
            String value = param.getDisplayStr();
            if (param instanceof RunStatusParam && param.getDisplayValue() != null) {
                // A run status has no text of its own: 1 stopped, 2 running, 3 warning, 4 fault.
                value = getStringByName(res, "param_runstatus_option_" + param.getDisplayValue().intValue());
            } else if (value == null) {
                value = "N/A";
            } else {
                if (param instanceof BitMapParam || param instanceof DecimalMapParam)
                    value = getStringByName(res, value);
                if (param.getUnitResName() != null)
                    value += getStringByName(res, param.getUnitResName());
            }
            sb.append(getStringByName(res, param.getNameResName())).append(": ").append(value).append(LINE_END);
        }
        return sb.toString();
    }

    private static String getLinesShareText(ConfigurableDeviceBasicInfo basicInfo, Resources res, List<String> lines) {
        StringBuilder sb = getHeader(basicInfo, res);
        for (String line : lines)
            sb.append(line).append(LINE_END);
        return sb.toString();
    }

    private static StringBuilder getHeader(ConfigurableDeviceBasicInfo basicInfo, Resources res) {
        StringBuilder sb = new StringBuilder();
        if (basicInfo != null) {
            appendHeaderLine(sb, res, R.string.deviceanalogpage_share_model, basicInfo.getModel());
            appendHeaderLine(sb, res, R.string.deviceanalogpage_share_sn, basicInfo.getSerialNumber());
            appendHeaderLine(sb, res, R.string.deviceanalogpage_share_location, basicInfo.getLocation());
        }
        return sb;
    }

    private static void appendHeaderLine(StringBuilder sb, Resources res, int labelId, String value) {
        if (!isNullOrEmptyString(value))
            sb.append(res.getString(labelId)).append(": ").append(value).append(LINE_END);
    }

    private static String getStringByName(Resources res, String name) {
        return res.getString(res.getIdentifier(name, "string", PACKAGE_NAME));
    }

    /** A new file in the save folder, named model_location (or SN)_title_time.ext; null if the folder cannot be made. */
    private static File newSaveFile(String model, String sn, String location, String title, String ext) {
        File folder = new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs())
            return null;

        StringBuilder name = new StringBuilder();
        name.append(model).append("_").append(isNullOrEmptyString(location) ? sn : location);
        if (!isNullOrEmptyString(title))
            name.append("_").append(title);
        name.append("_").append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        // Location and title are free text; characters a file name cannot hold become '_'.
        String fileName = name.toString().replaceAll("[\\\\/:*?\"<>|\\s]", "_") + "." + ext;
        return new File(folder, fileName);
    }

    private static boolean writeFile(File file, byte[] data) {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
