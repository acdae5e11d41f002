/*
 * Reads a device configuration XML stream and builds a Config from it. The stream holds records,
 * params with nested validation rules, modbus address blocks, permission-filtered functions with
 * their param references, structured-data export entries and communication settings. loadConfig
 * walks the pull-parser events once. Between tags it carries three pieces of state: the param
 * being built, the current function and a stack of validation rules. A malformed element is logged
 * and skipped, but an exception that escapes its branch ends parsing with null. After the walk it
 * drops references to undefined params, puts each param into the blocks that hold its address
 * span, and links readable functions to the blocks they need.
 */
package com.zalrinor.android.powerinsight.config;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.zalrinor.android.powerinsight.util.PublicClass;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    /**
     * Log tag passed to every Log.e call in this class, so parse errors from any branch can be
     * filtered together.
     */
    private static final String TAG = Config.class.getName();

    //====================================================================
    //以rsvd_开头的function为保留function，不加入只读/只写function列表。
    //====================================================================
    public static final String FUN_ID_RSVD_PREFIX = "rsvd_";

    //====================================================================
    //用户登录密码验证函数。
    //设备基本数据读取函数。
    //====================================================================
    public static final String FUN_ID_RSVD_PASSWORD_CHECk = FUN_ID_RSVD_PREFIX + "password_check_fun";
    /**
     * Reserved ids are still stored in the id map by addFunction, so getFunction can return these
     * functions even though the readonly and writeonly lists leave them out.
     */
    public static final String FUN_ID_RSVD_DEVICE_BASIC_DATA = FUN_ID_RSVD_PREFIX + "device_basic_data_fun";
    public static final String FUN_ID_RSVD_DEVICE_SAVE_BASIC_DATA = FUN_ID_RSVD_PREFIX + "device_save_basic_data_fun";

    //====================================================================
    //电量导出函数
    //====================================================================
    public static final String FUN_ID_RSVD_ENERGY_EXPORT = FUN_ID_RSVD_PREFIX + "energy_export_fun";

    /**
     * Record settings keyed by their integer record id; a later record with the same id replaces
     * the earlier one.
     */
    private SparseArray<RecordConfig> mRecordConfig = new SparseArray<RecordConfig>();
    /**
     * Params keyed by id in the order they first appear; a param is only added when its closing
     * tag is reached, so one that failed to build never lands here.
     */
    private LinkedHashMap<String, Param> mParamConfig = new LinkedHashMap<String, Param>();
    /**
     * Modbus blocks in document order; each block's related param ids are filled in after the
     * whole document is read.
     */
    private ArrayList<ModbusBlock> mModbusBlockConfig = new ArrayList<ModbusBlock>();
    /**
     * Every function that passed the permission check, keyed by id, including reserved ones and
     * types that none of the typed lists below receive.
     */
    private LinkedHashMap<String, Function> mFunctionConfig = new LinkedHashMap<String, Function>();

    /**
     * Readonly and writeonly lists skip ids with the reserved prefix, so only user-visible
     * functions are pruned and listed here.
     */
    private ArrayList<Function> mReadonlyFunctionConfigList = new ArrayList<Function>();
    private ArrayList<Function> mWriteonlyFunctionConfigList = new ArrayList<Function>();

    /**
     * Every ReadableFunction is listed here whatever its id, so reserved readable functions still
     * take part in block linking; the read-write list has no prefix filter.
     */
    private ArrayList<Function> mReadableFunctionConfigList = new ArrayList<Function>();
    private ArrayList<Function> mReadWriteFunctionConfigList = new ArrayList<Function>();

    /**
     * Functions of the structured-data export type, the only type that can receive structeddata
     * entries during parsing.
     */
    private ArrayList<Function> mStructDataExportFunctionConfigList = new ArrayList<Function>();

    /**
     * Default communication settings, kept until a commconfig tag replaces them, and also kept
     * when building the replacement throws.
     */
    private CommSupportInfo mCommSupportInfo = new CommSupportInfo(6, 8100,5020,5015);

    /**
     * Builds the param part of a rule error message, starting with a space so it can be appended
     * to the text before it. A null param gives a fixed note instead, which happens when a rule
     * appears before any param has been built.
     */
    private static String getParamInfoForLog(Param param) {
        String logInfo = "";
        if (param == null) {
            logInfo += " current param is null";
        } else {
            logInfo += " current param:";
            logInfo += " paramId = " + param.getId();
            logInfo += " paramType = " + param.getParamType();
            logInfo += " paramNameResname = " + (param.getNameResName() == null ? "null" : param.getNameResName());
            logInfo += " paramStartAddr = " + String.valueOf(param.getStartAddress());
        }

        return logInfo;
    }

    /**
     * Builds the function part of refparam and structeddata error messages; a null function, left
     * behind by a failed or denied function tag, is reported as such rather than dereferenced.
     */
    private static String getFunctionInfoForLog(Function function) {
        String logInfo = "";
        if (function == null) {
            logInfo += " current function is null";
        } else {
            logInfo += " current function:";
            logInfo += " functionId = " + function.getId();
            logInfo += " functionNameResname = " + (function.getNameResName() == null ? "null" : function.getNameResName());
        }

        return logInfo;
    }

    /**
     * Parses the whole stream and returns the built Config, or null when an exception escapes a
     * branch or the parser itself fails. permission is a bit mask tested against the five-bit
     * value parserPermission derives from each function and refparam tag; a function whose bits do
     * not overlap it is left out. The stream is read but not closed here.
     */
    public static Config loadConfig(InputStream is, int permission) {
        try {
            // getEventType on a freshly set input reports START_DOCUMENT first, so config is
            // created before any START_TAG branch dereferences it.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();

            Config config = null;
            // param, validationStack and f are the cross-event state: rules attach to the last
            // param built, and refparam and structeddata tags attach to the last function opened.
            Param param = null;
            Stack<IValidationRule> validationStack = new Stack<IValidationRule>();
            Function f = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                // Each branch below catches its own construction errors and only logs them;
                // anything that still escapes lands in the catch at the end of this try and makes
                // the whole load return null.
                try {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT: {
                            config = new Config();
                            break;
                        }

                        case XmlPullParser.START_TAG:
                            // A record needs an id, a non-empty name resource and a level; the
                            // reason resource is optional and passed through even when null.
                            if ("record".equalsIgnoreCase(parser.getName())) {
                                Integer recodeId = parseInteger(parser.getAttributeValue(null, "id"));
                                String nameResName = parser.getAttributeValue(null, "nameresname");
                                String reasonResName = parser.getAttributeValue(null, "reasonresname");
                                Integer recordLevel = parseInteger(parser.getAttributeValue(null, "level"));

                                // Both id and level go through parseInteger, so a value such as
                                // 0x0A is read as 10 and an unparsable one counts as missing.
                                if (recodeId != null && nameResName != null && !nameResName.isEmpty()
                                        && recordLevel != null) {
                                    try {
                                        RecordConfig config_temp = new RecordConfig(recodeId, nameResName,
                                                reasonResName, recordLevel);
                                        config.addRecordConfig(config_temp.getId(), config_temp);
                                    } catch (Throwable e) {
                                        String logInfo = "parse record error:";
                                        logInfo += " recodeId = " + (recodeId == null ? "null" : String.valueOf(recodeId));
                                        logInfo += " nameResName = " + (nameResName == null ? "null" : nameResName);
                                        logInfo += " recordLevel = " + (recordLevel == null ? "null" : String.valueOf(recordLevel));
                                        Log.e(TAG, logInfo, e);
                                    }
                                } else {
                                    String logInfo = "parse record error:";
                                    logInfo += " recodeId = " + (recodeId == null ? "null" : String.valueOf(recodeId));
                                    logInfo += " nameResName = " + (nameResName == null ? "null" : nameResName);
                                    logInfo += " recordLevel = " + (recordLevel == null ? "null" : String.valueOf(recordLevel));
                                    Log.e(TAG, logInfo);
                                }
                            } else if ("modbusblock".equalsIgnoreCase(parser.getName())) {
                                // A modbusblock needs a non-empty id and parsable start and end
                                // addresses; the read period is optional and becomes -1 when
                                // absent or unparsable.
                                String modbusblockId = parser.getAttributeValue(null, "id");
                                Integer startAddr = parseInteger(parser.getAttributeValue(null, "startaddr"));
                                Integer endAddr = parseInteger(parser.getAttributeValue(null, "endaddr"));
                                Integer readPeriodSeconds = parseInteger(parser.getAttributeValue(null, "readperiodseconds"));

                                if (startAddr != null && endAddr != null && modbusblockId != null
                                        && !modbusblockId.isEmpty()) {
                                    try {
                                        ModbusBlock blk = new ModbusBlock(modbusblockId, startAddr, endAddr,
                                                readPeriodSeconds == null ? -1 : readPeriodSeconds.intValue());
                                        // Blocks are appended without an id check, so two blocks
                                        // with the same id both stay in the list.
                                        config.addModbusBlock(blk);
                                    } catch (Throwable e) {
                                        String logInfo = "parse modbusblock error:";
                                        logInfo += " startAddress = " + (startAddr == null ? "null" : String.valueOf(startAddr));
                                        logInfo += " endAddress = " + (endAddr == null ? "null" : String.valueOf(endAddr));
                                        logInfo += " readPeriodSeconds = " + (readPeriodSeconds == null ? "null" : String.valueOf(readPeriodSeconds));
                                        Log.e(TAG, logInfo, e);
                                    }
                                } else {
                                    String logInfo = "parse modbusblock error:";
                                    logInfo += " modbusblockId = " + (modbusblockId == null ? "null" : modbusblockId);
                                    logInfo += " startAddress = " + (startAddr == null ? "null" : String.valueOf(startAddr));
                                    logInfo += " endAddress = " + (endAddr == null ? "null" : String.valueOf(endAddr));
                                    logInfo += " readPeriodSeconds = " + (readPeriodSeconds == null ? "null" : String.valueOf(readPeriodSeconds));
                                    Log.e(TAG, logInfo);
                                }
                            } else if ("validtion".equalsIgnoreCase(parser.getName())) {
                                // Opening a validtion group empties the stack, so an entry left
                                // behind by an earlier unbalanced group cannot become the parent
                                // of the new rules.
                                validationStack.clear();
                            } else if ("rule".equalsIgnoreCase(parser.getName())) {
                                String ruleType = parser.getAttributeValue(null, "type");
                                // The depth before this rule is recorded so the check after the
                                // type branches can tell whether a rule was pushed.
                                int ruleDepth = validationStack.size();

                                if (ruleType != null && !ruleType.isEmpty()) {
                                    // or and and rules are composites with no attributes; they sit
                                    // on the stack and collect the rules nested inside them as
                                    // those rules close.
                                    if ("or".equalsIgnoreCase(ruleType)) {
                                        validationStack.push(new OrValidationRule());
                                    } else if ("and".equalsIgnoreCase(ruleType)) {
                                        validationStack.push(new AndValidationRule());
                                    } else if ("charlenrange".equalsIgnoreCase(ruleType)) {
                                        // A charlenrange rule needs both bounds as integers; if
                                        // either is missing or the constructor throws, nothing is
                                        // pushed here and the placeholder below takes its slot.
                                        Integer charLenFrom = parseInteger(parser.getAttributeValue(null, "from"));
                                        Integer charLenTo = parseInteger(parser.getAttributeValue(null, "to"));

                                        if (charLenFrom != null && charLenTo != null) {
                                            try {
                                                validationStack.push(new CharLenRangeValidationRule(charLenFrom,
                                                        charLenTo));
                                            } catch (Throwable e) {
                                                String logInfo = "parse charlenrange rule error:";
                                                logInfo += " charLenFrom = " + (charLenFrom == null ? "null" : String.valueOf(charLenFrom));
                                                logInfo += " charLenTo = " + (charLenTo == null ? "null" : String.valueOf(charLenTo));
                                                logInfo += getParamInfoForLog(param);
                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse charlenrange rule error:";
                                            logInfo += " charLenFrom = " + (charLenFrom == null ? "null" : String.valueOf(charLenFrom));
                                            logInfo += " charLenTo = " + (charLenTo == null ? "null" : String.valueOf(charLenTo));
                                            logInfo += getParamInfoForLog(param);
                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("rangevalue".equalsIgnoreCase(ruleType)) {
                                        // Range bounds go through parseDouble, so decimals such as
                                        // 0.5 and hex such as 0x10, read as 16.0, are both
                                        // accepted.
                                        Double rangFrom = parseDouble(parser.getAttributeValue(null, "from"));
                                        Double rangTo = parseDouble(parser.getAttributeValue(null, "to"));

                                        if (rangFrom != null && rangTo != null) {
                                            try {
                                                validationStack.push(new RangeValidationRule(rangFrom, rangTo));
                                            } catch (Throwable e) {
                                                String logInfo = "parse rangevalue rule error:";
                                                logInfo += " rangFrom = " + (rangFrom == null ? "null" : String.valueOf(rangFrom));
                                                logInfo += " rangTo = " + (rangTo == null ? "null" : String.valueOf(rangTo));
                                                logInfo += getParamInfoForLog(param);
                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse rangevalue rule error:";
                                            logInfo += " rangFrom = " + (rangFrom == null ? "null" : String.valueOf(rangFrom));
                                            logInfo += " rangTo = " + (rangTo == null ? "null" : String.valueOf(rangTo));
                                            logInfo += getParamInfoForLog(param);
                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("discretevalue".equalsIgnoreCase(ruleType)) {
                                        // The value attribute is a comma list; with "1,2,x" the
                                        // rule receives 1.0 and 2.0, the x entry is logged and
                                        // skipped, and the rule is still pushed.
                                        String discretevalue = parser.getAttributeValue(null, "value");

                                        if (discretevalue != null && !discretevalue.isEmpty()) {
                                            try {
                                                DiscreteValueValidationRule tempRule = new DiscreteValueValidationRule();
                                                String[] validValues = discretevalue.split(",");

                                                for (String s : validValues) {
                                                    Double d = parseDouble(s);
                                                    if (d == null) {
                                                        String logInfo = "parse discretevalue rule error:";
                                                        logInfo += " discretevalue = "
                                                                + (discretevalue == null ? "null" : discretevalue);
                                                        logInfo += getParamInfoForLog(param);
                                                        Log.e(TAG, logInfo);
                                                    } else {
                                                        tempRule.AddValidValue(d.doubleValue());
                                                    }
                                                }

                                                validationStack.push(tempRule);
                                            } catch (Throwable e) {
                                                String logInfo = "parse discretevalue rule error:";
                                                logInfo += " discretevalue = "
                                                        + (discretevalue == null ? "null" : discretevalue);
                                                logInfo += getParamInfoForLog(param);
                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse discretevalue rule error:";
                                            logInfo += " discretevalue = " + (discretevalue == null ? "null" : discretevalue);
                                            logInfo += getParamInfoForLog(param);
                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("discretecharvalue".equalsIgnoreCase(ruleType)) {
                                        String discretecharvalue = parser.getAttributeValue(null, "value");

                                        if (discretecharvalue != null && !discretecharvalue.isEmpty()) {
                                            try {
                                                // The whole value string is handed to the rule
                                                // unsplit, so how it is divided into allowed
                                                // characters is left to
                                                // DiscreteCharValueValidationRule.
                                                validationStack.push(new DiscreteCharValueValidationRule(
                                                        discretecharvalue));
                                            } catch (Throwable e) {
                                                String logInfo = "parse discretecharvalue rule error:";
                                                logInfo += "discretecharvalue = "
                                                        + (discretecharvalue == null ? "null" : discretecharvalue);
                                                logInfo += getParamInfoForLog(param);

                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse discretecharvalue rule error:";
                                            logInfo += "discretecharvalue = "
                                                    + (discretecharvalue == null ? "null" : discretecharvalue);
                                            logInfo += getParamInfoForLog(param);

                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("intergervalue".equalsIgnoreCase(ruleType)) {
                                        // intergervalue takes no attributes. A type that matches
                                        // none of these names pushes nothing and falls through to
                                        // the placeholder.
                                        validationStack.push(new IntergerValidationRule());
                                    }
                                } else {
                                    // A missing or empty type attribute is logged with the param
                                    // the rule belongs to; the placeholder below still keeps the
                                    // stack balanced for the matching end tag.
                                    String logInfo = "parse rule error:";
                                    logInfo += " ruleType = " + (ruleType == null ? "null" : ruleType);
                                    logInfo += getParamInfoForLog(param);
                                    Log.e(TAG, logInfo);
                                }
                                // A rule that was not built is held as null so its end tag stays
                                // paired with it.
                                if (validationStack.size() == ruleDepth) {
                                    validationStack.push(null);
                                }
                            } else if ("param".equalsIgnoreCase(parser.getName())) {
                                // a param that fails to parse stays null
                                param = null;
                                // Every param type needs a non-empty id, a non-empty type and a
                                // parsable start address; the name and description resources are
                                // optional and may be passed on as null.
                                String paramId = parser.getAttributeValue(null, "id");
                                String paramType = parser.getAttributeValue(null, "type");
                                String nameResName = parser.getAttributeValue(null, "nameresname");
                                Integer paramStartAddr = parseInteger(parser.getAttributeValue(null, "startaddr"));
                                String descriptionResname = parser.getAttributeValue(null, "descriptionresname");

                                if (paramId != null && !paramId.isEmpty() && paramType != null && !paramType.isEmpty()
                                        && paramStartAddr != null) {
                                    // The hex, longhex, time, date, datetime, doubleworddatetime
                                    // and worddate types take only the common attributes and
                                    // differ just in the class constructed.
                                    if ("hex".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new HexParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse hex param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("longhex".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new LongHexParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse longhex param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("time".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new TimeParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse time param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("date".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new DateParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse date param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("datetime".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new DateTimeParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse datetime param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("doubleworddatetime".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new DoubleWordDateTimeParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse doubleworddatetime param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("worddate".equalsIgnoreCase(paramType)) {
                                        try {
                                            param = new WordDateParam(paramId, paramStartAddr, nameResName, descriptionResname);
                                        } catch (Throwable e) {
                                            String logInfo = "parse doubleworddatetime param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("const".equalsIgnoreCase(paramType)) {
                                        // The const value is parsed as an int and narrowed with
                                        // shortValue, so only its low 16 bits are kept: 70000
                                        // becomes 4464 and 0xFFFF becomes -1.
                                        Integer constParamValue = parseInteger(parser.getAttributeValue(null, "value"));

                                        if (constParamValue == null) {
                                            String logInfo = "parse const param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " constParamValue = "
                                                    + (constParamValue == null ? "null" : String.valueOf(constParamValue));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                param = new ConstParam(paramId, paramStartAddr, nameResName,
                                                        constParamValue.shortValue(), descriptionResname);
                                            } catch (Throwable e) {
                                                String logInfo = "parse const param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " constParamValue = "
                                                        + (constParamValue == null ? "null" : String.valueOf(constParamValue));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        }
                                    } else if ("correction".equalsIgnoreCase(paramType)) {
                                        // A correction param stores the id of the param it
                                        // targets; the linking stage after parsing uses that id to
                                        // pull the target's block into each readable function that
                                        // references the correction.
                                        String targetParamId = parser.getAttributeValue(null, "targetparamid");

                                        if (targetParamId != null && !targetParamId.isEmpty()) {
                                            try {
                                                param = new CorrectionParam(paramId, paramStartAddr, nameResName,
                                                        targetParamId, descriptionResname);
                                            } catch (Throwable e) {
                                                String logInfo = "parse correction param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " targetParamId = " + (targetParamId == null ? "null" : targetParamId);

                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse correction param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " targetParamId = " + (targetParamId == null ? "null" : targetParamId);

                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("decimalmap".equalsIgnoreCase(paramType)) {
                                        // The map string is parsed before the param is created, so
                                        // a map that fails to parse leaves param null. If
                                        // addMapItem throws later, the inner catch logs it and the
                                        // param is kept with the items added so far.
                                        String decimalMapOptionMap = parser.getAttributeValue(null, "map");

                                        if (decimalMapOptionMap != null && !decimalMapOptionMap.isEmpty()) {
                                            try {
                                                LinkedHashMap<Integer, String> options = parseMap(decimalMapOptionMap);
                                                param = new DecimalMapParam(paramId, paramStartAddr, nameResName,
                                                        descriptionResname);
                                                try {
                                                    for (Integer option : options.keySet()) {
                                                        ((DecimalMapParam) param).addMapItem(option, options.get(option));
                                                    }
                                                } catch (Throwable e) {
                                                    String logInfo = "parse decimalmap param error:";
                                                    logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                    logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                    logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                    logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                    logInfo += " paramDescriptionResname = "
                                                            + (descriptionResname == null ? "null" : descriptionResname);
                                                    logInfo += " decimalMapOptionMap = "
                                                            + (decimalMapOptionMap == null ? "null" : decimalMapOptionMap);
                                                    Log.e(TAG, logInfo, e);
                                                }
                                            } catch (Throwable e) {
                                                String logInfo = "parse decimalmap param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " decimalMapOptionMap = "
                                                        + (decimalMapOptionMap == null ? "null" : decimalMapOptionMap);
                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse decimalmap param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " decimalMapOptionMap = "
                                                    + (decimalMapOptionMap == null ? "null" : decimalMapOptionMap);
                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("bitmap".equalsIgnoreCase(paramType)) {
                                        // A bitmap param needs a non-empty map plus startbitindex
                                        // and bitlen; its items go through the same parse-then-add
                                        // steps as decimalmap.
                                        String bitmapMapOptionMap = parser.getAttributeValue(null, "map");
                                        Integer startBitIndex = parseInteger(parser.getAttributeValue(null, "startbitindex"));
                                        Integer bitLen = parseInteger(parser.getAttributeValue(null, "bitlen"));

                                        if (bitmapMapOptionMap != null && !bitmapMapOptionMap.isEmpty()
                                                && startBitIndex != null && bitLen != null) {
                                            try {
                                                LinkedHashMap<Integer, String> options = parseMap(bitmapMapOptionMap);
                                                param = new BitMapParam(paramId, paramStartAddr, nameResName,
                                                        startBitIndex, bitLen, descriptionResname);
                                                try {
                                                    for (Integer option : options.keySet()) {
                                                        ((BitMapParam) param).addMapItem(option, options.get(option));
                                                    }
                                                } catch (Throwable e) {
                                                    String logInfo = "parse bitmap param error:";
                                                    logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                    logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                    logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                    logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                    logInfo += " paramDescriptionResname = "
                                                            + (descriptionResname == null ? "null" : descriptionResname);
                                                    logInfo += " bitmapMapOptionMap = "
                                                            + (bitmapMapOptionMap == null ? "null" : bitmapMapOptionMap);
                                                    logInfo += " startBitIndex = "
                                                            + (startBitIndex == null ? "null" : String.valueOf(startBitIndex));
                                                    logInfo += " bitLen = " + (bitLen == null ? "null" : String.valueOf(bitLen));
                                                    Log.e(TAG, logInfo, e);
                                                }
                                            } catch (Throwable e) {
                                                String logInfo = "parse bitmap param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " bitmapMapOptionMap = "
                                                        + (bitmapMapOptionMap == null ? "null" : bitmapMapOptionMap);
                                                logInfo += " startBitIndex = " + (startBitIndex == null ? "null" : String.valueOf(startBitIndex));
                                                logInfo += " bitLen = " + (bitLen == null ? "null" : String.valueOf(bitLen));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse bitmap param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " bitmapMapOptionMap = "
                                                    + (bitmapMapOptionMap == null ? "null" : bitmapMapOptionMap);
                                            logInfo += " startBitIndex = " + (startBitIndex == null ? "null" : String.valueOf(startBitIndex));
                                            logInfo += " bitLen = " + (bitLen == null ? "null" : String.valueOf(bitLen));
                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("float".equalsIgnoreCase(paramType)) {
                                        // A float param needs digits; the unit resource is
                                        // optional and passed on as null when absent.
                                        String unitResName = parser.getAttributeValue(null, "unitresname");
                                        Integer digits = parseInteger(parser.getAttributeValue(null, "digits"));

                                        if (digits == null) {
                                            String logInfo = "parse float param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " unitResName = " + (unitResName == null ? "null" : unitResName);
                                            logInfo += " digits = " + (digits == null ? "null" : String.valueOf(digits));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                param = new FloatParam(paramId, paramStartAddr, nameResName,
                                                        unitResName, digits, descriptionResname);
                                            } catch (Throwable e) {
                                                String logInfo = "parse float param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " unitResName = " + (unitResName == null ? "null" : unitResName);
                                                logInfo += " digits = " + (digits == null ? "null" : String.valueOf(digits));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        }
                                    } else if ("longdecimal".equalsIgnoreCase(paramType)
                                            || "decimal".equalsIgnoreCase(paramType)) {
                                        // decimal and longdecimal share the same attributes and
                                        // checks. parseBoolean returns false for any non-empty
                                        // value other than true in any case, so isunsigned="yes"
                                        // counts as false rather than missing.
                                        Boolean isUnsigned = parseBoolean(parser.getAttributeValue(null, "isunsigned"));
                                        Double mufactor = parseDouble(parser.getAttributeValue(null, "mufactor"));
                                        String unitResName = parser.getAttributeValue(null, "unitresname");
                                        Integer digits = parseInteger(parser.getAttributeValue(null, "digits"));

                                        if (isUnsigned == null || mufactor == null || digits == null) {
                                            String logInfo = "parse " + paramType + " param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " isUnsigned = " + (isUnsigned == null ? "null" : String.valueOf(isUnsigned));
                                            logInfo += " mufactor = " + (mufactor == null ? "null" : String.valueOf(mufactor));
                                            logInfo += " unitResName = " + (unitResName == null ? "null" : unitResName);
                                            logInfo += " digits = " + (digits == null ? "null" : String.valueOf(digits));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                if ("longdecimal".equalsIgnoreCase(paramType)) {
                                                    param = new LongDecimalParam(paramId, paramStartAddr, nameResName,
                                                            isUnsigned, unitResName, mufactor, digits,
                                                            descriptionResname);
                                                } else {
                                                    param = new DecimalParam(paramId, paramStartAddr, nameResName,
                                                            isUnsigned, unitResName, mufactor, digits,
                                                            descriptionResname);
                                                }
                                            } catch (Throwable e) {
                                                String logInfo = "parse " + paramType + " param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " isUnsigned = " + (isUnsigned == null ? "null" : String.valueOf(isUnsigned));
                                                logInfo += " mufactor = " + (mufactor == null ? "null" : String.valueOf(mufactor));
                                                logInfo += " unitResName = " + (unitResName == null ? "null" : unitResName);
                                                logInfo += " digits = " + (digits == null ? "null" : String.valueOf(digits));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        }
                                    } else if ("asciistring".equalsIgnoreCase(paramType)
                                            || "unicodestring".equalsIgnoreCase(paramType)) {
                                        // Both string types need addrlen and take the same
                                        // attributes; only the class built differs.
                                        Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));

                                        if (addrlen == null) {
                                            String logInfo = "parse " + paramType + " param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                if ("asciistring".equalsIgnoreCase(paramType)) {
                                                    param = new AsciiStringParam(paramId, paramStartAddr, nameResName,
                                                            addrlen, descriptionResname);
                                                } else {
                                                    param = new UnicodeStringParam(paramId, paramStartAddr,
                                                            nameResName, addrlen, descriptionResname);
                                                }
                                            } catch (Throwable e) {
                                                String logInfo = "parse " + paramType + " param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        }
                                    } else if ("runstatus".equalsIgnoreCase(paramType)) {
                                        // runstatus needs addrlen and all three masks; parseMask
                                        // turns a mask into null when any of its entries fails,
                                        // which fails the whole param.
                                        Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));
                                        String onMaskStr = parser.getAttributeValue(null, "onmask");
                                        String warnMaskStr = parser.getAttributeValue(null, "warnmask");
                                        String faultMaskStr = parser.getAttributeValue(null, "faultmask");

                                        short[] onMask = parseMask(onMaskStr);
                                        short[] warnMask = parseMask(warnMaskStr);
                                        short[] faultMask = parseMask(faultMaskStr);

                                        if (addrlen != null && onMask != null && warnMask != null
                                                && faultMask != null) {
                                            try {
                                                param = new RunStatusParam(paramId, paramStartAddr, nameResName,
                                                        addrlen, descriptionResname, onMask, warnMask, faultMask);
                                            } catch (Throwable e) {
                                                String logInfo = "parse runstatus param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                                logInfo += " onMaskStr = " + (onMaskStr == null ? "null" : onMaskStr);
                                                logInfo += " warnMaskStr = " + (warnMaskStr == null ? "null" : warnMaskStr);
                                                logInfo += " faultMaskStr = " + (faultMaskStr == null ? "null" : faultMaskStr);

                                                Log.e(TAG, logInfo, e);
                                            }
                                        } else {
                                            String logInfo = "parse runstatus param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                            logInfo += " onMaskStr = " + (onMaskStr == null ? "null" : onMaskStr);
                                            logInfo += " warnMaskStr = " + (warnMaskStr == null ? "null" : warnMaskStr);
                                            logInfo += " faultMaskStr = " + (faultMaskStr == null ? "null" : faultMaskStr);

                                            Log.e(TAG, logInfo);
                                        }
                                    } else if ("record".equalsIgnoreCase(paramType)
                                            || "record_v2".equalsIgnoreCase(paramType)) {
                                        // record and record_v2 share one class; the last
                                        // constructor argument is true only for record_v2, because
                                        // the check is against the exact text record in any case.
                                        Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));

                                        if (addrlen == null) {
                                            String logInfo = "parse record param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                param = new RecordParam(paramId, paramStartAddr, nameResName, addrlen,
                                                        descriptionResname, !"record".equalsIgnoreCase(paramType));
                                            } catch (Throwable e) {
                                                String logInfo = "parse record param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                                Log.e(TAG, logInfo, e);
                                            }
                                        }
                                    } else if ("powercurve".equalsIgnoreCase(paramType)) {
                                        // powercurve needs addrlen, isunsigned and mufactor;
                                        // mufactor is parsed as a double and narrowed to float for
                                        // the constructor.
                                        Integer addrlen = parseInteger(parser.getAttributeValue(null, "addrlen"));
                                        Boolean isUnsigned = parseBoolean(parser.getAttributeValue(null, "isunsigned"));
                                        Double mufactor = parseDouble(parser.getAttributeValue(null, "mufactor"));

                                        if (addrlen == null || isUnsigned == null || mufactor == null) {
                                            String logInfo = "parse powercurve param error:";
                                            logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                            logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                            logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                            logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                            logInfo += " paramDescriptionResname = "
                                                    + (descriptionResname == null ? "null" : descriptionResname);
                                            logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                            logInfo += " isUnsigned = " + (isUnsigned == null ? "null" : String.valueOf(isUnsigned));
                                            logInfo += " mufactor = " + (mufactor == null ? "null" : String.valueOf(mufactor));
                                            Log.e(TAG, logInfo);
                                        } else {
                                            try {
                                                param = new PowerCurveParam(paramId, paramStartAddr, nameResName,
                                                        descriptionResname, addrlen.intValue(), isUnsigned.booleanValue(),
                                                        mufactor.floatValue());
                                            } catch (Throwable e) {
                                                String logInfo = "parse powercurve param error:";
                                                logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                                logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                                logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                                logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                                logInfo += " paramDescriptionResname = "
                                                        + (descriptionResname == null ? "null" : descriptionResname);
                                                logInfo += " addrlen = " + (addrlen == null ? "null" : String.valueOf(addrlen));
                                                logInfo += " isUnsigned = " + (isUnsigned == null ? "null" : String.valueOf(isUnsigned));
                                                logInfo += " mufactor = " + (mufactor == null ? "null" : String.valueOf(mufactor));
                                                Log.e(TAG, logInfo);
                                            }
                                        }
                                    } else {
                                        // An unknown type leaves param null, so nothing is added
                                        // at its end tag and any rules inside it reach no param.
                                        String logInfo = "parse param error, unsupported param:";
                                        logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                        logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                        logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                        logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                        logInfo += " paramDescriptionResname = "
                                                + (descriptionResname == null ? "null" : descriptionResname);
                                        Log.e(TAG, logInfo);
                                    }
                                } else {
                                    // A param missing a required attribute is logged and left
                                    // null.
                                    String logInfo = "parse param error:";
                                    logInfo += " paramId = " + (paramId == null ? "null" : paramId);
                                    logInfo += " paramType = " + (paramType == null ? "null" : paramType);
                                    logInfo += " paramNameResname = " + (nameResName == null ? "null" : nameResName);
                                    logInfo += " paramStartAddr = " + (paramStartAddr == null ? "null" : String.valueOf(paramStartAddr));
                                    logInfo += " paramDescriptionResname = "
                                            + (descriptionResname == null ? "null" : descriptionResname);
                                    Log.e(TAG, logInfo);
                                }
                            } else if ("function".equalsIgnoreCase(parser.getName())) {
                                // Clearing f first means refparam and structeddata tags inside a
                                // failed or denied function are reported instead of being attached
                                // to the function before it.
                                f = null;
                                String functionId = parser.getAttributeValue(null, "id");
                                String functionType = parser.getAttributeValue(null, "type");
                                String functionNameResName = parser.getAttributeValue(null, "nameresname");
                                // A missing permission attribute is treated as engineer|service by
                                // parserPermission.
                                String funcPermission = parserPermission(parser.getAttributeValue(null,
                                        "permission"));

                                // The five-character bit string is read as binary and ANDed with
                                // the caller's mask; for example "01010" is 10, which passes with
                                // a mask of 2 but is denied with a mask of 4.
                                if (functionType != null && !functionType.isEmpty()
                                        && (Integer.parseInt(funcPermission, 2) & permission) != 0) {
                                    if ("readonly".equalsIgnoreCase(functionType)) {
                                        try {
                                            // addFunction throws on null only; a constructor
                                            // failure is caught here, so f stays null for the tags
                                            // that follow.
                                            f = new ReadonlyFunction(functionId, functionNameResName);
                                            config.addFunction(f);
                                        } catch (Throwable e) {
                                            String logInfo = "parse function error:";
                                            logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                            logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                            logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("writeonly".equalsIgnoreCase(functionType)) {
                                        try {
                                            f = new WriteonlyFunction(functionId, functionNameResName);
                                            config.addFunction(f);
                                        } catch (Throwable e) {
                                            String logInfo = "parse function error:";
                                            logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                            logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                            logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("readwrite".equalsIgnoreCase(functionType)) {
                                        try {
                                            f = new ReadWriteFunction(functionId, functionNameResName);
                                            config.addFunction(f);
                                        } catch (Throwable e) {
                                            String logInfo = "parse function error:";
                                            logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                            logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                            logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("structeddataexport".equalsIgnoreCase(functionType)) {
                                        try {
                                            // This is the only function type that later receives
                                            // structeddata entries.
                                            f = new StructedDataExportFunction(functionId, functionNameResName);
                                            config.addFunction(f);
                                        } catch (Throwable e) {
                                            String logInfo = "parse function error:";
                                            logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                            logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                            logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else if ("energydataexport".equalsIgnoreCase(functionType)) {
                                        try {
                                            // The energy export type is stored in the id map;
                                            // which typed lists it joins depends on its class
                                            // hierarchy in addFunction.
                                            f = new EnergyDataExportFunction(functionId, functionNameResName);
                                            config.addFunction(f);
                                        } catch (Throwable e) {
                                            String logInfo = "parse function error:";
                                            logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                            logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                            logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                            Log.e(TAG, logInfo, e);
                                        }
                                    } else {
                                        // An unknown function type leaves f null, so its nested
                                        // refparam tags are logged as errors.
                                        String logInfo = "parse function error, unsupported function:";
                                        logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                        logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                        logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);
                                        Log.e(TAG, logInfo);
                                    }
                                } else {
                                    // The same message covers a missing type and a permission
                                    // mismatch, so the logged permission string shows which of the
                                    // two applied.
                                    String logInfo = "parse function error or permission denied:";
                                    logInfo += " functionId = " + (functionId == null ? "null" : functionId);
                                    logInfo += " functionType = " + (functionType == null ? "null" : functionType);
                                    logInfo += " funcPermission = " + (funcPermission == null ? "null" : funcPermission);
                                    logInfo += " functionNameResName = " + (functionNameResName == null ? "null" : functionNameResName);

                                    Log.e(TAG, logInfo);
                                }

                            } else if ("refparam".equalsIgnoreCase(parser.getName())) {
                                // A refparam adds a param id to the current function; the id need
                                // not exist yet, since undefined ids are only pruned after the
                                // whole document is read.
                                final String refParamId = parser.getAttributeValue(null, "id");
                                String paramPermission = parserPermission(parser.getAttributeValue(
                                        null,
                                        "permission"));

                                if (refParamId != null && !refParamId.isEmpty()) {
                                    try {
                                        // For readable functions each refparam also carries its
                                        // own permission, defaulting to engineer|service; with no
                                        // bit in common with the caller's mask, the break leaves
                                        // the switch, the reference is skipped without a log, and
                                        // parsing moves to the next event. Other function types
                                        // ignore refparam permission.
                                        if (f != null) {
                                            if (f instanceof ReadableFunction
                                                    && (Integer.parseInt(paramPermission, 2) & permission) == 0) {
                                                break;
                                            }
                                            f.addRefParam(refParamId);
                                        } else {
                                            String logInfo = "parse refparam error:";
                                            logInfo += " refParamId = " + (refParamId == null ? "null" : refParamId);
                                            logInfo += getFunctionInfoForLog(f);
                                            Log.e(TAG, logInfo);
                                        }
                                    } catch (Throwable e) {
                                        String logInfo = "parse refparam error:";
                                        logInfo += " refParamId = " + (refParamId == null ? "null" : refParamId);
                                        logInfo += getFunctionInfoForLog(f);
                                        Log.e(TAG, logInfo, e);
                                    }
                                } else {
                                    String logInfo = "parse refparam error:";
                                    logInfo += " refParamId = " + (refParamId == null ? "null" : refParamId);
                                    logInfo += getFunctionInfoForLog(f);
                                    Log.e(TAG, logInfo);
                                }
                            } else if ("structeddata".equalsIgnoreCase(parser.getName())) {
                                // The structeddata attributes are read without any check and
                                // passed to StructedDataConfig as they are, so missing or
                                // unparsable numbers arrive as null.
                                String structedDataId = parser.getAttributeValue(null, "id");
                                String structedDataNameResName = parser.getAttributeValue(null, "nameresname");
                                String structedDataStorageType = parser.getAttributeValue(null, "storagetype");
                                String structedDataByteOrder = parser.getAttributeValue(null, "byteorder");
                                Integer structedDataStartAddrModbusId = parseInteger(parser.getAttributeValue(null, "startaddrmodbusid"));
                                Integer structedDataAddrCountModbusId = parseInteger(parser.getAttributeValue(null, "addrcountmodbusid"));
                                Integer structedDataDataCountModbusId = parseInteger(parser.getAttributeValue(null, "datacountmodbusid"));
                                Integer structedDataWriteIndexModbusId = parseInteger(parser.getAttributeValue(null, "writeindexmodbusid"));
                                Integer structedDataSoftVersionModbusId = parseInteger(parser.getAttributeValue(null, "softversionmodbusid"));

                                // Entries are only accepted inside a structured-data export
                                // function; under any other function, or none, they are logged and
                                // dropped.
                                if (f != null && f instanceof StructedDataExportFunction) {
                                    try {
                                        ((StructedDataExportFunction) f).addStructedDataConfig(
                                                new StructedDataConfig(structedDataId, structedDataNameResName,
                                                        structedDataStorageType, structedDataByteOrder,
                                                        structedDataStartAddrModbusId, structedDataAddrCountModbusId,
                                                        structedDataDataCountModbusId, structedDataWriteIndexModbusId,
                                                        structedDataSoftVersionModbusId));
                                    } catch (Throwable e) {
                                        String logInfo = "parse structeddata error:";
                                        logInfo += " structedDataId = " + (structedDataId == null ? "null" : structedDataId);
                                        logInfo += " structedDataNameResName = "
                                                + (structedDataNameResName == null ? "null" : structedDataNameResName);
                                        logInfo += " structedDataStorageType = "
                                                + (structedDataStorageType == null ? "null" : structedDataStorageType);
                                        logInfo += " structedDataByteOrder = "
                                                + (structedDataByteOrder == null ? "null" : structedDataByteOrder);
                                        logInfo += " structedDataStartAddrModbusId = "
                                                + (structedDataStartAddrModbusId == null ? "null" : String
                                                .valueOf(structedDataStartAddrModbusId));
                                        logInfo += " structedDataAddrCountModbusId = "
                                                + (structedDataAddrCountModbusId == null ? "null" : String
                                                .valueOf(structedDataAddrCountModbusId));
                                        logInfo += " structedDataDataCountModbusId = "
                                                + (structedDataDataCountModbusId == null ? "null" : String
                                                .valueOf(structedDataDataCountModbusId));
                                        logInfo += " structedDataWriteIndexModbusId = "
                                                + (structedDataWriteIndexModbusId == null ? "null" : String
                                                .valueOf(structedDataWriteIndexModbusId));
                                        logInfo += " structedDataSoftVersionModbusId = "
                                                + (structedDataSoftVersionModbusId == null ? "null" : String
                                                .valueOf(structedDataSoftVersionModbusId));
                                        logInfo += getFunctionInfoForLog(f);
                                        Log.e(TAG, logInfo, e);
                                    }
                                } else {
                                    String logInfo = "parse structeddata error:";
                                    logInfo += " structedDataId = " + (structedDataId == null ? "null" : structedDataId);
                                    logInfo += " structedDataNameResName = "
                                            + (structedDataNameResName == null ? "null" : structedDataNameResName);
                                    logInfo += " structedDataStorageType = "
                                            + (structedDataStorageType == null ? "null" : structedDataStorageType);
                                    logInfo += " structedDataByteOrder = "
                                            + (structedDataByteOrder == null ? "null" : structedDataByteOrder);
                                    logInfo += " structedDataStartAddrModbusId = "
                                            + (structedDataStartAddrModbusId == null ? "null" : String
                                            .valueOf(structedDataStartAddrModbusId));
                                    logInfo += " structedDataAddrCountModbusId = "
                                            + (structedDataAddrCountModbusId == null ? "null" : String
                                            .valueOf(structedDataAddrCountModbusId));
                                    logInfo += " structedDataDataCountModbusId = "
                                            + (structedDataDataCountModbusId == null ? "null" : String
                                            .valueOf(structedDataDataCountModbusId));
                                    logInfo += " structedDataWriteIndexModbusId = "
                                            + (structedDataWriteIndexModbusId == null ? "null" : String
                                            .valueOf(structedDataWriteIndexModbusId));
                                    logInfo += " structedDataSoftVersionModbusId = "
                                            + (structedDataSoftVersionModbusId == null ? "null" : String
                                            .valueOf(structedDataSoftVersionModbusId));
                                    logInfo += getFunctionInfoForLog(f);
                                    Log.e(TAG, logInfo);
                                }

                            } else if ("commconfig".equalsIgnoreCase(parser.getName())) {
                                // All four commconfig values are optional here and arrive as null
                                // when missing or unparsable; if the constructor throws, the
                                // earlier settings, by default the ones set on the field, stay in
                                // place.
                                Integer maxOnceWriteAddrCount = parseInteger(parser.getAttributeValue(null, "maxoncewriteaddrcount"));
                                Integer passwordCheckAddr = parseInteger(parser.getAttributeValue(null, "passwordcheckaddr"));
                                Integer commonDataReadCmdAddr = parseInteger(parser.getAttributeValue(null, "commondatareadcmdaddr"));
                                Integer energyDataReadCmdAddr = parseInteger(parser.getAttributeValue(null, "energydatareadcmdaddr"));

                                try {
                                    config.setCommSupportInfo(new CommSupportInfo(maxOnceWriteAddrCount, passwordCheckAddr,commonDataReadCmdAddr,energyDataReadCmdAddr));
                                } catch (Throwable e) {
                                    String logInfo = "parse commconfig error:";
                                    logInfo += " maxOnceWriteAddrCount = "
                                            + (maxOnceWriteAddrCount == null ? "null" : String.valueOf(maxOnceWriteAddrCount));
                                    logInfo += " passwordCheckAddr = "
                                            + (passwordCheckAddr == null ? "null" : String.valueOf(passwordCheckAddr));
                                    logInfo += " commonDataReadCmdAddr = "
                                            + (commonDataReadCmdAddr == null ? "null" : String.valueOf(commonDataReadCmdAddr));
                                    logInfo += " energyDataReadCmdAddr = "
                                            + (energyDataReadCmdAddr == null ? "null" : String.valueOf(energyDataReadCmdAddr));
                                    Log.e(TAG, logInfo, e);

                                }
                            }
                            // Tags that match none of the names above, including the outer
                            // document elements, are ignored.
                            break;
                        case XmlPullParser.END_TAG: {
                            // The param is registered only at its end tag, after its nested rules
                            // have been attached. A second param with the same id replaces the
                            // first's value but keeps the first's position in the map.
                            if ("param".equalsIgnoreCase(parser.getName()) && config != null && param != null) {
                                config.addParam(param.getId(), param);
                            } else if ("rule".equalsIgnoreCase(parser.getName())) {
                                if (validationStack.size() > 0) {
                                    IValidationRule tempRule = validationStack.pop();

                                    // A null entry is the placeholder for a rule that failed to
                                    // build; popping it keeps later pops paired with their own
                                    // start tags.
                                    if (tempRule == null) {
                                        // A rule that was not built is dropped here.
                                    } else if (validationStack.size() > 0) {
                                        // A child of a rule that was not built is dropped with it.
                                        if (validationStack.peek() != null) {
                                            // When the parent is a placeholder, the child is
                                            // discarded together with it instead of being promoted
                                            // to the param.
                                            validationStack.peek().addChildRule(tempRule);
                                        }
                                    } else {
                                        // An empty stack after the pop means this was the
                                        // outermost rule, so it is set on the param being built; a
                                        // second top-level rule in the same param replaces the
                                        // first.
                                        if (param != null) {
                                            param.setValidationRule(tempRule);
                                        } else {
                                            Log.e(TAG, "param is null for validation rule.");
                                        }
                                    }
                                } else {
                                    // An end tag with nothing to pop means the rule tags were
                                    // unbalanced, for example a validtion group opened between a
                                    // rule's start and end.
                                    String logInfo = "validationStack is empty when paser rule endtag. ";
                                    logInfo += getParamInfoForLog(param);
                                    Log.e(TAG, logInfo);
                                }
                            }
                            break;
                        }
                    }
                } catch (Throwable err) {
                    // Any failure that escaped the branch handlers discards everything parsed so
                    // far.
                    Log.e(TAG, "load config error", err);
                    return null;
                }

                // next is outside the inner try, so malformed XML reported here goes to the outer
                // catch and also yields null.
                event = parser.next();
            }

            // The linking stage has its own catch: a failure here is logged and the partly linked
            // config is still returned.
            try {
                // References to ids that never became a registered param are dropped from these
                // four lists. Reserved readonly and writeonly functions are in none of them, so
                // their references are not pruned.
                for (Function fun : config.getReadonlyFunction()) {
                    checkAndRemoveInvalidParam(config, fun);
                }

                for (Function fun : config.getWriteonlyFunction()) {
                    checkAndRemoveInvalidParam(config, fun);
                }

                for (Function fun : config.getReadWriteFunction()) {
                    checkAndRemoveInvalidParam(config, fun);
                }

                for (Function fun : config.getStructDataExportFunction()) {
                    checkAndRemoveInvalidParam(config, fun);
                }

                Map<String, Param> paramList = config.getParamConfig();
                List<ModbusBlock> modbusBlkList = config.getModbusBlcokConfig();

                // A param joins every block that fully contains its span. With a block from 100 to
                // 199, a param at 190 of length 10 ends at 199 and is included, while length 11
                // ends at 200 and is not; overlapping blocks can both list the same param.
                for (Param tempParam : paramList.values()) {
                    for (ModbusBlock blk : modbusBlkList) {
                        if (tempParam.getStartAddress() >= blk.getStartAddress()
                                && (tempParam.getStartAddress() + tempParam.getAddrLength() - 1) <= blk.getEndAddress()) {
                            blk.addRelatedParam(tempParam.getId());
                        }
                    }
                }

                // Each readable function gets the ids of every block holding one of its params;
                // the contains check keeps each block id once per function.
                for (Function fun : config.getReadableFunction()) {
                    for (String paramId : fun.getRefParamList()) {
                        for (ModbusBlock blk : config.getModbusBlcokConfig()) {
                            Param tempParam = paramList.get(paramId);
                            // A correction param is often outside any block itself, so the block
                            // holding its target param is linked as well; the null check covers
                            // references that were never pruned, such as those of reserved
                            // functions.
                            if (tempParam != null && tempParam instanceof CorrectionParam
                                    && blk.getRelatedParamList().contains(
                                    ((CorrectionParam) tempParam).getTargetParamId())) {
                                if (!((ReadableFunction) fun).getRelatedBlockList().contains(blk.getId())) {
                                    ((ReadableFunction) fun).addRelatedBlock(blk.getId());
                                }
                            }

                            // The direct case: the referenced param's own span lies inside this
                            // block.
                            if (blk.getRelatedParamList().contains(paramId)) {
                                if (!((ReadableFunction) fun).getRelatedBlockList().contains(blk.getId())) {
                                    ((ReadableFunction) fun).addRelatedBlock(blk.getId());
                                }
                            }
                        }
                    }
                }
            } catch (Throwable err1) {
                Log.e(TAG, "link config component error", err1);
            }

            // Returning here means parsing finished; the linking stage may still have stopped
            // early and only logged why.
            return config;
        } catch (Throwable e) {
            // Reached by parser setup errors and by malformed XML raised from next.
            Log.e(TAG, "load config error", e);
            return null;
        }
    }

    /**
     * Drops from fun's reference list every id that has no entry in config's params. Missing ids
     * are collected first and removed afterwards, so the list is not changed while it is being
     * iterated; nothing happens for a null config or function.
     */
    private static void checkAndRemoveInvalidParam(Config config, Function fun) {
        if (config == null || fun == null) {
            return;
        }

        Map<String, Param> paramMap = config.getParamConfig();
        List<String> refParamList = fun.getRefParamList();
        ArrayList<String> needRemoveParamList = new ArrayList<String>();

        for (String paramId : refParamList) {
            if (!paramMap.containsKey(paramId)) {
                needRemoveParamList.add(paramId);
            }
        }

        for (String paramId : needRemoveParamList) {
            // remove(Object) takes out the first match; an id referenced twice is collected twice,
            // so both copies go.
            refParamList.remove(paramId);

            Log.e(TAG, String.format("remove the unexist param: %s from function: %s", paramId, fun.getId()));
        }
    }

    /**
     * Turns a permission attribute such as engineer|service into a five-character binary string.
     * Each name sets a 1 at the position that PublicClass.USER_GROUP_LIST.indexOf reports for it,
     * and names it does not know are skipped.
     */
    private static String parserPermission(String permission) {
        if (TextUtils.isEmpty(permission)) {
            permission = "engineer|service";
        }

        // Position 0 ends up as the most significant bit once the string is parsed base 2, so a
        // name at position 1 alone gives "01000", which is 8.
        StringBuilder strb = new StringBuilder("00000");
        // The pipe is wrapped in a character class because a bare pipe means alternation in a
        // regex and would split between every character.
        String[] permissionArr = permission.split("[|]");
        for (String perm : permissionArr) {
            int index = PublicClass.USER_GROUP_LIST.indexOf(perm);
            if (index != -1) {
                strb.replace(index, index + 1, "1");
            }
        }
        return strb.toString();
    }

    /**
     * Parses a map attribute of the form "(value,name),(value,name)" into an ordered value-to-name
     * map. For "(0,off),(1,on)" the first pass reads 0 and off, skips the comma after the closing
     * parenthesis, and the second pass reads 1 and on. It throws on empty input, on a pair with an
     * unparsable value or empty name, and when no pair was found.
     */
    private static LinkedHashMap<Integer, String> parseMap(String mapStr) {
        if (mapStr == null || mapStr.isEmpty()) {
            throw new IllegalArgumentException("mapStr is null or empty");
        }

        LinkedHashMap<Integer, String> retMap = new LinkedHashMap<Integer, String>();
        int nextStartPos = 0;
        int pos1 = 0;
        int pos2 = 0;
        int pos3 = 0;

        while (true) {
            pos1 = mapStr.indexOf('(', nextStartPos);
            pos2 = mapStr.indexOf(')', nextStartPos);
            pos3 = mapStr.indexOf(',', nextStartPos);

            // All three markers are searched from the same start, so the loop stops as soon as any
            // one of them no longer appears after it.
            if (pos1 < 0 || pos2 < 0 || pos3 < 0) {
                break;
            }

            // The value lies between the opening parenthesis and the first comma, and the name
            // between that comma and the closing parenthesis; the value may be written in hex such
            // as 0x1.
            Integer optionValue = parseInteger(mapStr.substring(pos1 + 1, pos3).trim());
            String optionNameResName = mapStr.substring(pos3 + 1, pos2).trim();

            if (optionValue == null || optionNameResName == null || optionNameResName.isEmpty()) {
                throw new IllegalArgumentException("optionValue or optionNameResName is null or empty");
            }

            // A repeated value replaces the earlier name but keeps the earlier position in the
            // order.
            retMap.put(optionValue, optionNameResName);
            nextStartPos = pos2 + 1;
            // Another pair is only read when a comma follows the closing parenthesis; without one
            // the loop ends here even if more text remains.
            pos3 = mapStr.indexOf(',', nextStartPos);
            if (pos3 < 0) {
                break;
            } else {
                nextStartPos = pos3 + 1;
            }
        }

        if (retMap.size() < 1) {
            throw new IllegalArgumentException("option count less than 1");
        } else {
            return retMap;
        }
    }

    /**
     * Parses a comma list of integers into 16-bit masks, or returns null for empty input or when
     * any entry fails, so "0x1,bad" yields null rather than a partial array. Each value is
     * narrowed with shortValue, so 0xFFFF becomes -1.
     */
    private static short[] parseMask(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return null;
            }

            String[] maskStrArr = str.split(",");
            short[] retArr = new short[maskStrArr.length];

            for (int i = 0; i < maskStrArr.length; i++) {
                Integer iMask = parseInteger(maskStrArr[i]);
                if (iMask == null) {
                    retArr = null;
                    break;
                }

                retArr[i] = iMask.shortValue();
            }

            return retArr;
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Returns null only for a missing or empty attribute; otherwise the result is true for true in
     * any case and false for any other text.
     */
    private static Boolean parseBoolean(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return null;
            }

            return Boolean.parseBoolean(str);
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Returns null for missing, empty or unparsable text. A 0x or 0X prefix is read as a base-16
     * long and widened, so 0x1F gives 31.0; otherwise the standard decimal parse is used.
     */
    private static Double parseDouble(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return null;
            }

            if (str.startsWith("0x") || str.startsWith("0X")) {
                return Double.valueOf(Long.parseLong(str.substring(2), 16));
            } else {
                return Double.parseDouble(str);
            }
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Returns null for missing, empty or unparsable text. A 0x or 0X prefix is read as base 16, so
     * 0x10 gives 16, while a value above the int range such as 0xFFFFFFFF fails and gives null;
     * decimals may carry a sign.
     */
    private static Integer parseInteger(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return null;
            }

            if (str.startsWith("0x") || str.startsWith("0X")) {
                return Integer.parseInt(str.substring(2), 16);
            } else {
                return Integer.parseInt(str);
            }
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * The getters hand back the fields themselves, so changes a caller makes are seen by every
     * other user of this Config.
     */
    public SparseArray<RecordConfig> getRecordConfig() {
        return mRecordConfig;
    }

    public Map<String, Param> getParamConfig() {
        return mParamConfig;
    }

    public List<ModbusBlock> getModbusBlcokConfig() {
        return mModbusBlockConfig;
    }

    /**
     * Private, so instances come only from loadConfig.
     */
    private Config() {

    }

    /**
     * Only called while parsing; SparseArray put replaces any record already stored under the same
     * id.
     */
    private void addRecordConfig(int recordId, RecordConfig recordConfig) {
        mRecordConfig.put(recordId, recordConfig);
    }

    /**
     * Called at each param end tag; the id given is the param's own id.
     */
    private void addParam(String paramId, Param param) {
        mParamConfig.put(paramId, param);
    }

    /**
     * Appends in document order, which is the order blocks are matched against params in the
     * linking stage.
     */
    private void addModbusBlock(ModbusBlock modbusBlcok) {
        mModbusBlockConfig.add(modbusBlcok);
    }

    public List<Function> getReadonlyFunction() {
        return mReadonlyFunctionConfigList;
    }

    public List<Function> getWriteonlyFunction() {
        return mWriteonlyFunctionConfigList;
    }

    /**
     * Unlike the readonly and writeonly lists, this one keeps reserved functions, since
     * addFunction adds every ReadableFunction before the prefix checks.
     */
    public List<Function> getReadableFunction() {
        return mReadableFunctionConfigList;
    }

    public List<Function> getReadWriteFunction() {
        return mReadWriteFunctionConfigList;
    }

    public List<Function> getStructDataExportFunction() {
        return mStructDataExportFunctionConfigList;
    }

    /**
     * Files a function under its id and into the typed lists. The readable list is checked on its
     * own, and the other four checks form one else-if chain, so a function joins at most one of
     * those four lists besides the readable one. A null function throws, and the caller's catch
     * logs it.
     */
    private void addFunction(Function fun) {
        if (fun == null) {
            throw new IllegalArgumentException("fun is null");
        }

        // A repeated id replaces the earlier entry in this map, but both functions stay in
        // whichever lists they joined.
        mFunctionConfig.put(fun.getId(), fun);

        if (fun instanceof ReadableFunction) {
            mReadableFunctionConfigList.add((ReadableFunction) fun);
        }

        // Reserved readonly and writeonly ids are skipped here, so those functions are reached
        // only through getFunction or, when readable, the readable list.
        if (fun instanceof ReadonlyFunction) {
            if (!fun.getId().startsWith(FUN_ID_RSVD_PREFIX)) {
                mReadonlyFunctionConfigList.add((ReadonlyFunction) fun);
            }
        } else if (fun instanceof WriteonlyFunction) {
            if (!fun.getId().startsWith(FUN_ID_RSVD_PREFIX)) {
                mWriteonlyFunctionConfigList.add((WriteonlyFunction) fun);
            }
        } else if (fun instanceof ReadWriteFunction) {
            mReadWriteFunctionConfigList.add((ReadWriteFunction) fun);
        } else if (fun instanceof StructedDataExportFunction) {
            mStructDataExportFunctionConfigList.add((StructedDataExportFunction) fun);
        }
    }

    /**
     * Looks up any function that passed the permission check by id, reserved ones included; an
     * unknown id gives null.
     */
    public Function getFunction(String functionId) {
        return mFunctionConfig.get(functionId);
    }

    /**
     * Only the commconfig branch calls this, and only after its constructor succeeded, so a failed
     * build leaves the previous settings.
     */
    private void setCommSupportInfo(CommSupportInfo commSupportInfo) {
        mCommSupportInfo = commSupportInfo;
    }

    /**
     * Returns the settings from the last successful commconfig tag, or the defaults set on the
     * field when there was none.
     */
    public CommSupportInfo getCommSupportInfo() {
        return mCommSupportInfo;
    }
}
