/*
 * Loads spectrometer and flicker measurement text files into two SPMFileKeyId-to-string maps,
 * recomputes derived values through ColorLib, and writes tab-separated files back out. parseFile
 * picks a parser by searching the raw text for a marker. The spectrum path gets key/value pairs
 * from native code and the flicker path splits lines itself; both fill ColorLib's shared
 * colorSpace or flickerSpace, run its calculations and copy the results into colorParamByKeyIdMap
 * or flickerParamByKeyIdMap. The save methods read those maps, ColorLib's spectrum and flkData,
 * and choose labels by the build flavor in DEV_TYPE. Many loops walk SPMFileKeyId ordinal ranges,
 * so they depend on the enum's declaration order.
 */
package com.nordatra.uspectrumx.MKModule.FileIO

import android.graphics.PointF
import android.os.Build
import com.nordatra.uspectrumx.MainActivity
import com.nordatra.uspectrumx.screen.module.DeviceConfig.ConfigKey
import java.io.File
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.pow
import com.nordatra.uspectrumx.BuildConfig

/** The product flavor that the label lists and file formats depend on. */
val DEV_TYPE: String = BuildConfig.FLAVOR

/**
 * getParamByKeyID treats any SPMFileKeyId whose value has this bit set as a flicker key and reads
 * it from flickerParamByKeyIdMap; all other ids are read from colorParamByKeyIdMap.
 */
val SPMFileKeyGroupFlicker: Int = 8192
val SPMFileKeyGroupHatoAddition: Int = 4352
val SPMFileKeyGroupSpectrometer: Int = 4096

var cal_irr: Float = 0f

/*
 * SPMFile.kt -- reads and writes spectrometer (.xls) and flicker (.flk) measurement files.
 */
class SPMFile {

    /**
     * Both extensions can be read from anywhere, but the private setters mean only code inside
     * SPMFile can reassign them.
     */
    companion object {
        var FILE_EXTENSION_COMMON: String = "xls"
            private set
        var FILE_EXTENSION_FLICKER: String = "flk"
            private set
    }

    /**
     * parseFile searches the whole file text for these markers and checks the spectrum one first,
     * so a file containing both strings is parsed as a spectrum file. The flicker marker is the
     * same header row that the flicker savers write before the time samples.
     */
    private val IdentifiedTagSpectrum = "I-Time"
    private val IdentifiedTagFlicker  = "Time(sec)\tVoltage"

    /**
     * Values are held as text: parsed strings as they were read, and computed numbers as
     * Float.toString output, which uses '.' as the decimal separator in every locale.
     * getColorParamByKeyID and getFlickerParamByKeyID return "0" for a key that is absent.
     */
    var colorParamByKeyIdMap = HashMap<SPMFileKeyId, String>() //index is enum ...
    var flickerParamByKeyIdMap = HashMap<SPMFileKeyId, String>() //index is enum ...

    /**
     * This initializer runs before the init block below because property initializers and init
     * blocks run in declaration order, and the init block's reverse mapping needs this map already
     * filled.
     */
    var keyIdByNameMap: HashMap<String,SPMFileKeyId> = initSPMFileKeyNameMapOfuSpectrumX()  //get keyID from KeyName
    /**
     * Filled once by the init block; getSPMFileKeyNameForId uses it to turn ids back into the
     * labels written to files.
     */
    var keyNameByIdMap: HashMap<SPMFileKeyId,String> = HashMap()      //get keyName from keyID

    init {
        // build the reverse lookup (id -> name) from the name map
        val keyNames = keyIdByNameMap.keys.toList()
        // The keys and values of one HashMap iterate in the same entry order, so index i of both
        // lists belongs to one entry. Each id appears only once in the name map, so every id gets
        // exactly one name here.
        val keyIds = keyIdByNameMap.values.toList()
        for (i in 0 until keyIds.size) {
            keyNameByIdMap[keyIds[i]] = keyNames[i]
        }
        // Loads the native library behind nativeParseFile and stringFromJNI. If it cannot be
        // found, System.loadLibrary throws UnsatisfiedLinkError and construction fails. The call
        // runs for every new instance; the runtime ignores a second load of a library that is
        // already loaded.
        System.loadLibrary("spmfileio-lib")
    }

    /**
     * Leaves mainActivity null. isEuropeanUser, siColorCalc and saveAsSpectrumFileOfuSpectrumX
     * dereference it with !!, so an instance built this way needs mainActivity assigned before
     * spectrum parsing or any save that checks the locale.
     */
    constructor()

    constructor(activity: MainActivity) {
        mainActivity = activity
    }

    /**
     * Labels are matched exactly and case-sensitively, so "x" and "X" resolve to SmallX and BigX.
     * A label with a unit suffix, such as "LUX (lx)" from saveAsSpectrumFileOfuSpectrumX, is not
     * in this map and resolves to Unknown. All such lines therefore share the single Unknown entry
     * of a parameter map, and the last one read wins.
     */
    fun initSPMFileKeyNameMapOfuSpectrumX(): HashMap<String,SPMFileKeyId> {
        return hashMapOf(
            //ID info...
            "Model Name"        to SPMFileKeyId.ModelName,
            "Serial Number"     to SPMFileKeyId.SerialName,
            "Time"              to SPMFileKeyId.Time,
            "Memo"              to SPMFileKeyId.Memo,
            /*** ID for color ***/
            "PFD"               to SPMFileKeyId.PFD,
            "PPFD"              to SPMFileKeyId.PPFD,
            "PFD-UV"            to SPMFileKeyId.PFDUV,
            "PFD-B"             to SPMFileKeyId.PFDB,
            "PFD-G"             to SPMFileKeyId.PFDG,
            "PFD-R"             to SPMFileKeyId.PFDR,
            "PFD-FR"            to SPMFileKeyId.PFDFR,
            "R:FR ratio"        to SPMFileKeyId.PFDRFRR,            //RRFR  (R / FR)
            "B:G ratio"         to SPMFileKeyId.PFDBGR,             //BRG(B / G)
            "PFD-CUSTOM"        to SPMFileKeyId.PFDCUSTOM,
            "LUX"               to SPMFileKeyId.LUX,
            "Gallilux"          to SPMFileKeyId.HatoGallilux,
            "fc"               to SPMFileKeyId.FC,              //foot-candle
            "CCT"               to SPMFileKeyId.CCT,
            "Duv"               to SPMFileKeyId.DeltaUV,
            "I-Time"            to SPMFileKeyId.IntegrationTime,
            "x"                 to SPMFileKeyId.SmallX,
            "y"                 to SPMFileKeyId.SmallY,
            "x10"               to SPMFileKeyId.SmallX10,
            "y10"               to SPMFileKeyId.SmallY10,
            "u'"                to SPMFileKeyId.U,
            "v'"                to SPMFileKeyId.V,
            "u'10"              to SPMFileKeyId.U10,
            "v'10"              to SPMFileKeyId.V10,
            "deltax"            to SPMFileKeyId.DeltaX,
            "deltay"            to SPMFileKeyId.DeltaY,
            "deltau'"           to SPMFileKeyId.DeltaU,
            "deltav'"           to SPMFileKeyId.DeltaV,
            "LambdaP"           to SPMFileKeyId.LambdaP,
            "LambdaPValue"      to SPMFileKeyId.LambdaPValue,        //Value of Lambda_p
            "LambdaD"           to SPMFileKeyId.LambdaD,
            "X"                 to SPMFileKeyId.BigX,
            "Y"                 to SPMFileKeyId.BigY,
            "Z"                 to SPMFileKeyId.BigZ,
            "X10"               to SPMFileKeyId.BigX10,
            "Y10"               to SPMFileKeyId.BigY10,
            "Z10"               to SPMFileKeyId.BigZ10,
            "S/P"               to SPMFileKeyId.LuxSP,
            "Purity"            to SPMFileKeyId.Purity,
            /*** ID for CRI ***/
            "CRI"               to SPMFileKeyId.CRI,                  //Ra CRI average
            "R1"                to SPMFileKeyId.CriR1,
            "R2"                to SPMFileKeyId.CriR2,
            "R3"                to SPMFileKeyId.CriR3,
            "R4"                to SPMFileKeyId.CriR4,
            "R5"                to SPMFileKeyId.CriR5,
            "R6"                to SPMFileKeyId.CriR6,
            "R7"                to SPMFileKeyId.CriR7,
            "R8"                to SPMFileKeyId.CriR8,
            "R9"                to SPMFileKeyId.CriR9,
            "R10"               to SPMFileKeyId.CriR10,
            "R11"               to SPMFileKeyId.CriR11,
            "R12"               to SPMFileKeyId.CriR12,
            "R13"               to SPMFileKeyId.CriR13,
            "R14"               to SPMFileKeyId.CriR14,
            "R15"               to SPMFileKeyId.CriR15,

            "CQS"               to SPMFileKeyId.CQS,
            "GAI"               to SPMFileKeyId.GAI,
            "TLCI"              to SPMFileKeyId.TLCI,
            "Rf"                to SPMFileKeyId.TM30Rf,
            "Rg"                to SPMFileKeyId.TM30Rg,

            "IRR"               to SPMFileKeyId.IRR,                  // Irradiance
            "Temperature"       to SPMFileKeyId.Temperature,
            "Humidity"          to SPMFileKeyId.Humidity,
            /*** DRL ***/
            "MelanopicLux"      to SPMFileKeyId.MelanopicLux,
            "MelanopicRatio"    to SPMFileKeyId.MelanopicRatio,
            "MelanopicDaylightLux" to SPMFileKeyId.MelanopicDaylightLux,
            "MelanopicIrr"      to SPMFileKeyId.MelanopicIrr,
            "RhodopicLux"       to SPMFileKeyId.RhodopicLux,
            "ChloropicLux"      to SPMFileKeyId.ChloropicLux,
            "ErythropicLux"     to SPMFileKeyId.ErythropicLux,

            /*** ID for flicker paramter ***/
            "Sample Number"         to SPMFileKeyId.FlkSamplingNum,
            "Sample Frequency"      to SPMFileKeyId.FlkSamplingFreq,
            "Frequency"             to SPMFileKeyId.FlkFrequency,
            "RMS %"                 to SPMFileKeyId.FlkRMSPct,
            "RMS dB"                to SPMFileKeyId.FlkRMSdB,
            "JEITA %"               to SPMFileKeyId.FlkJEITAPct,
            "JEITA dB"              to SPMFileKeyId.FlkJEITAdB,
            "VESA FMA"              to SPMFileKeyId.FlkVESAFMA,
            "VESA %"                to SPMFileKeyId.FlkVESAPct,
            "VESA dB"               to SPMFileKeyId.FlkVESAdB,
            "DC"                    to SPMFileKeyId.FlkDC,
            "contrast"              to SPMFileKeyId.FlkContrast,
            "contrast dB"           to SPMFileKeyId.FlkContrastdB,
            "Min"                   to SPMFileKeyId.FlkMin,
            "Max"                   to SPMFileKeyId.FlkMax,
            "Max-Min"               to SPMFileKeyId.FlkMaxSubMin,
            "Percentage(IES)"        to SPMFileKeyId.FlkIESPct,
            "Index(IES)"             to SPMFileKeyId.FlkIESIndex,
            "Average"               to SPMFileKeyId.FlkAvg,
            "SVM"                   to SPMFileKeyId.FlkSVM,
            "AC/DC"                 to SPMFileKeyId.FlkACDC
        )
    }

    fun getSPMFileKeyIdForName(name:String): SPMFileKeyId {
        // An unlisted name returns SPMFileKeyId.Unknown rather than null, so callers can store the
        // result without a check. For example, "I-Time (us)" yields Unknown, which is why
        // parseSpectrometerFile also matches that label by its exact text.
        return keyIdByNameMap[name] ?: SPMFileKeyId.Unknown
    }

    fun getSPMFileKeyNameForId(keyId: SPMFileKeyId): String {
        // An id missing from the name map comes back as the text of
        // SPMFileKeyId.Unknown.toString(). Label lists built from ordinal ranges therefore carry
        // that text for any enum entry that has no file label.
        return keyNameByIdMap[keyId] ?: SPMFileKeyId.Unknown.toString()
    }

    fun getSPMFileKeyNameForId(keyIdx: Int): String {
        // The index is an ordinal of SPMFileKeyId. values() builds a new array on each call, and
        // an out-of-range index throws ArrayIndexOutOfBoundsException.
        return getSPMFileKeyNameForId(SPMFileKeyId.values()[keyIdx])
    }

    fun getParamByKeyID(itsID: SPMFileKeyId): String {
        var value = "0"
        // Routing is a bitwise test on the enum's value. With a value of 8193, 8193 and 8192 gives
        // 8192, which is greater than 0, so the flicker map is read; a value of 4100 gives 0 and
        // the color map is read. Either lookup returns "0" when the key is absent.
        if ((itsID.value and SPMFileKeyGroupFlicker) > 0) {
            value = getFlickerParamByKeyID(itsID)
        }
        else {
            value = getColorParamByKeyID(itsID)
        }
        return value
    }

    fun getParamByKeyID(key: Int): String { return getParamByKeyID(SPMFileKeyId.values()[key]) }

    fun getFormattedParamByKeyID(itsID: SPMFileKeyId): String {
        // The stored text goes straight to String.toFloat. A text entry such as a model name, or a
        // number saved with a comma such as "12,5", throws NumberFormatException. A missing key
        // reads as "0" and formats as "0.0000" plus any unit in a dot-decimal locale.
        val origin = getParamByKeyID(itsID)
        val value = origin.toFloat()

        return formatValue(value, itsID)
    }

    fun getFormattedParamByKeyID(key:Int): String { return getFormattedParamByKeyID(SPMFileKeyId.values()[key]) }


    private fun getUnitText(itsID: SPMFileKeyId): String {
        // The unit carries its leading space so formatValue can append it directly; ids not listed
        // get an empty string and are shown without a unit.
        var unit = ""
        when ( itsID ) {
            SPMFileKeyId.CCT -> unit = " K"
            SPMFileKeyId.LambdaP -> unit = " nm"
            SPMFileKeyId.LambdaD -> unit = " nm"
            SPMFileKeyId.IntegrationTime -> unit = " μs"
            SPMFileKeyId.Purity -> unit = " %"
            SPMFileKeyId.FlkRMSPct -> unit = " %"
            SPMFileKeyId.FlkJEITAPct -> unit = " %"
            SPMFileKeyId.FlkVESAPct -> unit = " %"
            SPMFileKeyId.FlkACDC -> unit = " %"
            SPMFileKeyId.FlkContrast -> unit = " %"
            SPMFileKeyId.FlkIESPct -> unit = " %"
            SPMFileKeyId.FlkVESAFMA -> unit = " %"
            SPMFileKeyId.LambdaPValue -> unit = " mw/m²"
            SPMFileKeyId.FlkFrequency -> unit = " Hz"
            SPMFileKeyId.FlkSamplingFreq -> unit = " Hz"
            else -> {}
        }
        return unit;
    }

    fun formatValue(value:Float,itsID:SPMFileKeyId): String {
        // Fewer decimals are kept as the magnitude grows: 0.5 becomes "0.5000", 5.0 becomes
        // "5.000", 42.0 becomes "42.00" and 523.46 becomes "523.5". Values of 1000 or more match
        // no branch and keep the formatter's default fraction settings, and negative values all
        // take the four-digit branch. getNumberInstance uses the default locale, so the decimal
        // separator may be a comma.
        var formatted = NumberFormat.getNumberInstance().run {
            // Grouping is off, so 12345 is written without thousands separators.
            isGroupingUsed = false
            var lenOfDigit = 1

            when {
                (value < 1) -> { lenOfDigit = 4; setMaximumFractionDigits(lenOfDigit); setMinimumFractionDigits(lenOfDigit);}
                (value < 10) -> { lenOfDigit = 3; setMaximumFractionDigits(lenOfDigit); setMinimumFractionDigits(lenOfDigit);}
                (value < 100) -> { lenOfDigit = 2; setMaximumFractionDigits(lenOfDigit); setMinimumFractionDigits(lenOfDigit);}
                (value < 1000) -> { lenOfDigit = 1; setMaximumFractionDigits(lenOfDigit); setMinimumFractionDigits(lenOfDigit);}
            }
            format(value)
        }

        formatted = formatted + getUnitText(itsID)

        return formatted
    }


    private fun StringToFloat(valuestring:String) : Float {
        // Accepts either decimal separator by turning every comma into a dot first, so "1,25"
        // gives 1.25. Text that still fails to parse gives 0f instead of throwing; this includes
        // "1,234.5", which becomes "1.234.5".
        var value = valuestring.replace(',', '.').toFloatOrNull() ?: 0f
        return value
    }

    // index of the ANSI entry whose CCT is nearest to the current CCT
    private fun findNearCctInAnsi(ansiList: ArrayList<ANSI>): Int {
        // Needs a numeric CCT entry in colorParamByKeyIdMap: a missing entry throws
        // NullPointerException at !!, and a non-numeric one throws NumberFormatException. Ties go
        // to the lowest index because indexOf returns the first match. With CCT 4000 and entries
        // at 3500 and 4500, both differences are 500 and 0 is returned. An empty list throws when
        // the minimum is taken.
        val cct = colorParamByKeyIdMap[SPMFileKeyId.CCT]!!.toFloat()
        val cctDiffs = FloatArray(ansiList.size)
        for (i in 0 until cctDiffs.size) {
            cctDiffs[i] = abs(cct - ansiList[i].CCT)
        }
        val nearest = cctDiffs.min()!!
        return cctDiffs.toList().indexOf(nearest)
    }


    //
    //  we should decide which country .... english or european....
    //==================
    private fun isEuropeanUser() : Boolean {
        val europeanCodeList = arrayListOf<String>(
            "FR", "GB", "IE", "BE", "LU", "NL", "MC", "DE", "AT", "CH", "LI", "PL", "CZ", "SK", "HU", "IS", "DK", "NO", "SE", "FI", "RU",
            "BY", "UA", "EE", "LV", "LT", "MD", "RO", "BG", "AZ", "AM", "GE", "PT", "ES", "AD", "IT", "SM", "MT", "RS", "HR", "VA", "SI", "BA", "ME", "MK", "AL",
            "GR"
        )
        var isEurope = false
        val localCountry:String
        // Uses the country of the first configured locale on API 24 and later, and of the single
        // legacy locale before that. Codes are compared exactly, so a locale without a region
        // gives an empty country and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localCountry = mainActivity!!.resources.configuration.locales[0].country
        } else {
            localCountry = mainActivity!!.resources.configuration.locale.country
        }
        for (item in europeanCodeList) {
            if (item == localCountry) {
                isEurope = true
                break
            }
        }

        return isEurope
    }


    //if((float)123.45 => "123,45") in eu
    fun transFloatStrToEUFloatString(str:String,isEU:Boolean) : String{
        var europemValue = str
        // Every dot is replaced, not only a decimal one, and nothing else changes: "1.2E-4"
        // becomes "1,2E-4". With isEU false the string comes back unchanged. The savers apply this
        // to parameter values only, never to header rows or sample rows.
        if(isEU) {
            europemValue = str.replace('.',',')
        }
        return europemValue
    }

    private fun isSampleList(filepath:String) : Boolean {
        // The whole path string is compared with bare file names, so it matches only when it
        // equals one of them with no directory part. "Standard A.xls" gives true but
        // "/sdcard/Standard A.xls" gives false. A match sends parseSpectrometerFile down its
        // simpler branch.
        var sampleFileSet = ArrayList<String>(5)
        sampleFileSet.add("Cold White 5500K.xls")
        sampleFileSet.add("Cold White 11500K.xls")
        sampleFileSet.add("Spectrometer_result.xls")
        sampleFileSet.add("Standard A.xls")
        sampleFileSet.add("Warm White 3000K.xls")
        if (sampleFileSet.contains(filepath)) {
            return true
        }
        else{
            return false
        }
    }


    //check string if contains unit than remove it ....

    private fun stringRemoveUnit(str:String, unit:String) : String {
        //create a list of string by splitting it with the unit
        var value : String
        // Keeps the text before the first occurrence of the unit: "380nm(mW/m^2)" with
        // "nm(mW/m^2)" gives "380". If the unit is absent, split returns one element and the whole
        // string comes back unchanged.
        var list : List<String> = str.split(unit)
        value = list[0];
        return value
    }

    // keeps a numeric string; returns "0.0" when other characters are found, expands an exponent part
    fun stringRemoveNonNumChar(str:String) : String{ //return floatstr
        var strArray = str.toCharArray()
        var hasExponent = false;
        var exponentPos = 0;
        var isInvalid = false;
        // The allowed characters are a leading '-', '.' or ',', digits, 'E' or 'e', and '-'
        // directly after 'E'; any other character sets the invalid flag. For example, "12.5"
        // passes unchanged, while "12.5 lx" hits the space and the method returns "0.0". An empty
        // string skips the loop and comes back empty, which the callers' toFloat then rejects.
        for (idx in str.indices){
            if((idx==0) && (strArray[idx] == '-')){}  //pass this char..
            else if((strArray[idx] == '.')||(strArray[idx] == ',')) {}   //pass this char
            else if((strArray[idx] >= '0')&&(strArray[idx] <= '9')) {}
            else if((strArray[idx] == '-')&&(strArray[idx-1] == 'E')) { isInvalid = false }
            else if((strArray[idx] == 'E')) { isInvalid = false; hasExponent = true; exponentPos = idx; }
            else {
                isInvalid=true;
                if(strArray[idx] == 'e') { hasExponent = true; exponentPos = idx; isInvalid = false; }
            }
        }

        if(hasExponent) {
            // The mantissa ends at the 'E'. Example: "1.5E3" takes "1.5" and gives 1500.0.
            var strFront = str.substring(0,exponentPos)
            // Mantissa and exponent both go through String.toFloat, which rejects a comma, so text
            // such as "1,5E3" throws NumberFormatException here. This is why the spectrum loops in
            // parseSpectrometerFile replace commas before the call whose result they keep. The
            // product is computed in Double, and its Float.toString text replaces the characters
            // returned.
            var strFrontNum = strFront.toFloat()
            var strOfEExp = str.substring(exponentPos+1,str.length)
            var strNumOfEExp = strOfEExp.toFloat()
            var straddExp = (strFrontNum * 10.0.pow(strNumOfEExp.toDouble()))
            var strResultOfEExp = straddExp.toFloat().toString()
            strArray = strResultOfEExp.toCharArray()
        }

        // The invalid check comes after the exponent step, so text flagged invalid returns "0.0"
        // even when an exponent was expanded.
        if(isInvalid){
            return "0.0"
        }
        var strFinalRet = String(strArray)
        strFinalRet.trim()
        return strFinalRet
    }

    fun parseFile(path:String) : SPMFileType {
        val fileContent = try {
            // The whole file is read only to detect its type; the chosen parser reads it again. A
            // read failure, or a file with neither marker, clears both parameter sets and returns
            // Unknown. A successful parse of one type leaves the other type's data in place.
            File(path).readText()
        } catch (e: Exception) {
            clearSpectrumData()
            clearFlickerData()
            return SPMFileType.Unknown
        }
        if (fileContent.contains(IdentifiedTagSpectrum)) {
            return parseSpectrometerFile(path)
        }
        if (fileContent.contains(IdentifiedTagFlicker)) {
            return parseFlickerFile(path)
        }
        clearSpectrumData()
        clearFlickerData()
        return SPMFileType.Unknown
    }

    fun parseFlickerFile(path:String) : SPMFileType {
        // Flicker state is cleared first, so a failed read leaves an empty map and a null flkData.
        // The finally block records the path whether or not the read succeeded.
        clearFlickerData()
        val fileContent = try {
            File(path).readText()
        } catch (e: Exception) {
            return SPMFileType.Unknown
        } finally {
            filepathOfFlicker = path
        }
        flkData = FlickerDataClass()
        // Splitting on "\n" leaves a trailing '\r' on lines written with CRLF, as the savers write
        // them; the parameter branch strips it with removeSuffix.
        val lines = fileContent.split("\n")
        // 0: parameter lines, 1: time domain, 2: frequency domain
        var dataSection = 0
        // A blank line returns to parameter parsing, and a header containing "Time(sec)" or
        // "Amplitude" switches to time or frequency samples. A file from
        // saveAsFlickerFileOfuSpectrumX therefore reads as parameters, a blank line,
        // "Time(sec)\tVoltage", time rows, a blank line, "Hz\tAmplitude", then frequency rows.
        // Every other non-blank line must contain a tab, because chunks[1] is read
        // unconditionally.
        for (i in 0 until lines.size) {
            val line = lines[i]
            if (line.isNullOrBlank()) {
                dataSection = 0
            } else if (line.contains("Time(sec)")) {
                dataSection = 1
            } else if (line.contains("Amplitude")) {
                dataSection = 2
            } else {
                val chunks = line.split("\t") as ArrayList<String>
                // In the parameter section each label goes through getSPMFileKeyIdForName, so
                // every unknown label lands on the one Unknown entry, and a repeated label keeps
                // its last value.
                when (dataSection) {
                    1 -> flkData!!.timeDomain.add(PointF(StringToFloat(chunks[0]), StringToFloat(chunks[1])))
                    2 -> flkData!!.freqDomain.add(PointF(StringToFloat(chunks[0]), StringToFloat(chunks[1])))
                    else -> flickerParamByKeyIdMap[getSPMFileKeyIdForName(chunks[0])] = chunks[1].removeSuffix("\r").trim()
                }
            }
        }

        ColorLib.flickerSpace.doReset()
        // flickerSpace is shared global state. doReset runs before the new inputs are assigned,
        // and all inputs must be in place before doCalculateFlickerParams below.
        ColorLib.flickerSpace.timeSeries = flkData!!.timeDomain
        // The sample count is read as a float first, so a value written as "2048.0" or "2048,0"
        // still parses. A missing key reads as "0", and the fallback below then applies.
        ColorLib.flickerSpace.sample_num = StringToFloat(getFlickerParamByKeyID(SPMFileKeyId.FlkSamplingNum)).toInt()
        ColorLib.flickerSpace.sample_freq = StringToFloat(getFlickerParamByKeyID(SPMFileKeyId.FlkSamplingFreq)).toInt()

        // When the file gives no sample count, both count and frequency come from the saved user
        // configuration, replacing any frequency read from the file. Without mainActivity the zero
        // count goes into the calculation. The map entries for these two keys still hold the
        // file's text.
        if (ColorLib.flickerSpace.sample_num == 0) {
            if (mainActivity != null) {
                mainActivity!!.userConfig.loadConfig()
                ColorLib.flickerSpace.sample_freq = mainActivity!!.userConfig.getValue(ConfigKey.FlickerSamplingFrequency).toInt()
                ColorLib.flickerSpace.sample_num = mainActivity!!.userConfig.getValue(ConfigKey.FlickerSamplingNumber).toInt()
            }
        }

        // Results are recomputed from the time series and overwrite any same-keyed values read
        // from the file, so the file's own numbers for these keys are not kept. Keys not written
        // here, such as the header rows and the sampling settings, keep their file text.
        ColorLib.doCalculateFlickerParams()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkFrequency] = ColorLib.flickerSpace.frequency.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkRMSPct] = ColorLib.flickerSpace.rmsPct.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkRMSdB] = ColorLib.flickerSpace.rmsDb.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkJEITAPct] = ColorLib.flickerSpace.jeitaPct.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkJEITAdB] = ColorLib.flickerSpace.jeitaDb.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkVESAFMA] = ColorLib.flickerSpace.vesaFma.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkVESAPct] = ColorLib.flickerSpace.vesaPct.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkVESAdB] = ColorLib.flickerSpace.vesaDb.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkDC] = ColorLib.flickerSpace.dc.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkContrast] = ColorLib.flickerSpace.contrast.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkContrastdB] = ColorLib.flickerSpace.contrastDb.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkMin] = ColorLib.flickerSpace.min.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkMax] = ColorLib.flickerSpace.max.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkMaxSubMin] = ColorLib.flickerSpace.diffMaxMin.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkIESPct] = ColorLib.flickerSpace.iesPct.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkIESIndex] = ColorLib.flickerSpace.iesIndex.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkAvg] = ColorLib.flickerSpace.avg.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkSVM] = ColorLib.flickerSpace.svm.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkACDC] = ColorLib.flickerSpace.acdc.toString()
        flickerParamByKeyIdMap[SPMFileKeyId.FlkFrequency] = ColorLib.flickerSpace.frequency.toString()
        // The frequency section read from the file is replaced by flickerSpace.freqSeries, so a
        // later save writes the recomputed points.
        flkData!!.freqDomain = ColorLib.flickerSpace.freqSeries
        return SPMFileType.Flicker
    }

    fun parsePpfd(path:String) : String {
        // Returns the file's full text, or the literal "ERROR" when reading throws, so callers
        // compare the result against that text.
        try {
            return File(path).readText()
        } catch (e: Exception) {
            return "ERROR"
        }
    }

    fun parseSpectrometerFile(path:String) : SPMFileType {
        // The path is recorded before parsing and is cleared again by clearSpectrumData if the
        // native parser returns nonzero. colorParamByKeyIdMap is not cleared on success, so a key
        // that neither this file nor siColorCalc writes keeps its value from the previous file.
        filepathOfSpectrum = path
        val dataPairs = ArrayList<DataPair>()
        val parseResult = nativeParseFile(path, dataPairs)
        val floatBuf = ArrayList<Float>()
        if (parseResult != 0) {
            clearSpectrumData()
            return SPMFileType.Unknown
        }
        // isSampleList needs an exact bare file name. Only then is the branch at the bottom taken;
        // it reads spectrum rows in the bare "<n>nm" form and sets no integration time,
        // temperature or humidity.
        val isSample = isSampleList(path)
        var iTime = "0"
        var rawStart: Float
        var temperature: String
        var humidity: String
        if (!isSample) {
            // Spectrum rows come in three key forms: "380nm(mW/m^2)" matches spdKeyRegex, a bare
            // "380nm" matches nmKeyRegex, and "380(umol/m^2/s)" matches ppfdKeyRegex. The first
            // two feed floatBuf. Photon rows are skipped, so values written under the PPFD section
            // never enter the calculation.
            val spdKeyRegex = Regex("[0-9]+nm\\(mW/m\\^2\\)")
            val nmKeyRegex = Regex("^[0-9]+nm")
            val ppfdKeyRegex = Regex("[0-9]+\\(umol/m\\^2/s\\)")
            val debugEuro = "isEuro:" + isEuropeanUser()
            temperature = "0"
            humidity = "0"
            rawStart = 0f
            var dataSection = 0
            for (d in dataPairs) {
                // A path containing "Spectrometer_sample" takes this sub-branch, which is separate
                // from the isSampleList test. Spectrum keys go to floatBuf, and labels before the
                // key "Wavelength(nm)" are stored as parameters. After that key, the remaining
                // keys are wavelength rows that must parse as integers. Integration time,
                // temperature and humidity stay "0" in this branch.
                val isSampleFile = path.contains("Spectrometer_sample")
                if (isSampleFile) {
                    if (d.key != null) {
                        val debugKey = "d.key:" + Regex(d.key)
                        if (spdKeyRegex.containsMatchIn(d.key)) {
                            if (d.value.contains(",")) {
                                d.value = d.value.replace(",", ".")
                            }
                            val value = stringRemoveNonNumChar(d.value).toFloat()
                            // Only the first spectrum key sets the start wavelength. Later rows
                            // are taken to follow in 1 nm steps, because siColorCalc derives the
                            // end wavelength from the sample count.
                            if (rawStart == 0f) {
                                rawStart = stringRemoveUnit(d.key, "nm(mW/m^2)").toFloat()
                            }
                            floatBuf.add(value)
                        } else {
                            if (dataSection == 1) {
                                val wavelength = d.key.toInt()
                                if (wavelength in 350..800 && d.value.contains(",")) {
                                    d.value = d.value.replace(",", ".")
                                }
                            } else if (dataSection == 0) {
                                colorParamByKeyIdMap[getSPMFileKeyIdForName(d.key)] = d.value
                            }
                            if (d.key.equals("Wavelength(nm)")) {
                                dataSection = 1
                            }
                        }
                    }
                } else if (!isSampleFile && d.key != null) {
                    val debugKey = "d.key:" + Regex(d.key)
                    val value: Float
                    if (spdKeyRegex.containsMatchIn(d.key)) {
                        val debugNum = "stringRemoveNonNumChar(d.value):" + stringRemoveNonNumChar(d.value)
                        if (d.value.contains(",")) {
                            d.value = d.value.replace(",", ".")
                        }
                        value = stringRemoveNonNumChar(d.value).toFloat()
                        if (rawStart == 0f) {
                            rawStart = stringRemoveUnit(d.key, "nm(mW/m^2)").toFloat()
                        }
                    } else if (nmKeyRegex.containsMatchIn(d.key)) {
                        if (d.value.contains(",")) {
                            d.value = d.value.replace(",", ".")
                        }
                        value = stringRemoveNonNumChar(d.value).toFloat()
                        if (rawStart == 0f) {
                            rawStart = stringRemoveUnit(d.key, "nm").toFloat()
                        }
                    } else if (ppfdKeyRegex.containsMatchIn(d.key)) {
                        if (d.value.contains(",")) {
                            d.value = d.value.replace(",", ".")
                        }
                        continue
                    } else {
                        // Any other key is stored under its resolved id. The labels that
                        // saveAsSpectrumFileOfuSpectrumX writes for integration time, temperature
                        // and humidity are not in the name map, so they are also picked up here by
                        // their exact text. For example, "I-Time (us)" with "100000" sets iTime,
                        // which later becomes expTime.
                        colorParamByKeyIdMap[getSPMFileKeyIdForName(d.key)] = d.value
                        if (d.key.equals("I-Time (us)")) {
                            iTime = d.value
                        }
                        if (d.key.equals("Temperature (Degree C)")) {
                            temperature = d.value
                        }
                        if (d.key.equals("Humidity (%RH)")) {
                            humidity = d.value
                        }
                        continue
                    }
                    floatBuf.add(value)
                }
            }
        } else {
            // For the named sample files, only bare "<n>nm" keys are spectrum rows. Their values
            // pass through without comma replacement, and every other key is stored as a
            // parameter.
            val nmKeyRegex = Regex("^[0-9]+nm")
            rawStart = 0f
            for (d in dataPairs) {
                val debugKey = "d.key:" + Regex(d.key)
                if (nmKeyRegex.containsMatchIn(d.key)) {
                    val debugNum = "stringRemoveNonNumChar(d.value):" + stringRemoveNonNumChar(d.value)
                    val value = stringRemoveNonNumChar(d.value).toFloat()
                    if (rawStart == 0f) {
                        rawStart = stringRemoveUnit(d.key, "nm").toFloat()
                    }
                    floatBuf.add(value)
                    continue
                }
                colorParamByKeyIdMap[getSPMFileKeyIdForName(d.key)] = d.value
            }
            humidity = "0"
            temperature = "0"
            iTime = "0"
        }
        // iTime.toInt() needs whole-number text, so "100000.0" or an empty value throws
        // NumberFormatException. Temperature and humidity accept a comma as the decimal separator:
        // "23,5" becomes 23.5. They are set on colorSpace before siColorCalc, which copies nonzero
        // temp and humid into the map.
        ColorLib.colorSpace.expTime = iTime.toInt()
        val temperatureText = if (temperature.contains(",")) temperature.replace(",", ".") else temperature
        ColorLib.colorSpace.temp = temperatureText.toFloat()
        val humidityText = if (humidity.contains(",")) humidity.replace(",", ".") else humidity
        ColorLib.colorSpace.humid = humidityText.toFloat()
        // Hands the collected samples and the first wavelength to siColorCalc. Afterwards the
        // spectrum is in ColorLib.colorSpace and all derived color values are in
        // colorParamByKeyIdMap.
        siColorCalc(rawStart, floatBuf.size + rawStart, floatBuf)
        return SPMFileType.Spectrometer
    }


    /**
     * Writes CRLF-terminated, tab-separated rows. First come the header ids from ModelName through
     * Time by ordinal, then the eight fixed flicker labels, then a blank line with the
     * "Time(sec)\tVoltage" header, then the time samples. No frequency section is written, and
     * values are not converted to comma decimals.
     */
    fun saveAsFlickerFileOfHatoOne(path:String) {
        var recordString = StringBuilder();
        var paramkeyName:String = "";
        var paramkeyValue:String = "";
        var flickerItemsI = getFlickerParamLabelListOfHatoOne()

        for(i in (SPMFileKeyId.ModelName.ordinal )..(SPMFileKeyId.Time.ordinal)) {
            paramkeyName = getSPMFileKeyNameForId(i)
            paramkeyValue = getFlickerParamByKeyID(i)
            recordString.append(String.format("%s\t%s\r\n",paramkeyName,paramkeyValue))
        }


        for (item in flickerItemsI) {
            paramkeyValue = getFlickerParamByKeyID(getSPMFileKeyIdForName(item))
            recordString.append(String.format("%s\t%s\r\n",item,paramkeyValue))
        }
        recordString.append(String.format("\r\n%s\t%s\r\n","Time(sec)","Voltage"))
        // flkData must be non-null, which holds after a successful parseFlickerFile; otherwise !!
        // throws NullPointerException.
        for (i in 0 until flkData!!.timeDomain.size) {
            val spmKeyTime = flkData!!.timeDomain[i];
            // String.format without a locale uses the default one, so in comma-decimal locales
            // these samples come out as "0,001000". parseFlickerFile's StringToFloat turns such
            // commas back into dots.
            val spmKeyTimeX = String.format("%.6f", spmKeyTime.x)
            val spmKeyTimeY = String.format("%.6f", spmKeyTime.y)
            recordString.append("$spmKeyTimeX" + "\t" + "$spmKeyTimeY" + "\r\n")
        }

        // writeText replaces any existing file and encodes the text as UTF-8.
        File(path).writeText(recordString.toString())
    }

    /**
     * Picks the writer by exact comparison of the build flavor string; every flavor other than the
     * one tested here uses saveAsFlickerFileOfuSpectrumX.
     */
    fun saveAsFlickerFile(path:String){
        if( DEV_TYPE =="HATO ONE"){
            saveAsFlickerFileOfHatoOne(path)
        }
        else{
            saveAsFlickerFileOfuSpectrumX(path)
        }
    }

    /**
     * Writes the header rows straight from the map. Next comes every id from FlkSamplingNum
     * through FlkACDC by ordinal, with comma decimals for European locales. Then come the time
     * section and a "Hz\tAmplitude" section with the frequency points. parseFlickerFile switches
     * on these section headers, so a saved file can be read back.
     */
    fun saveAsFlickerFileOfuSpectrumX(path:String) {
        var recordString = StringBuilder();
        var spmKeyName:String = "xxx"
        var spmKeyData:String = "XXX"

        val allParamStringID = SPMFileKeyId.values()

        val strWithEUNum = isEuropeanUser()
        for(i in (SPMFileKeyId.ModelName.ordinal )..(SPMFileKeyId.Time.ordinal)) {
            // A header id missing from the map is formatted by %s as the text "null". The later
            // rows go through getFlickerParamByKeyID and default to "0".
            recordString.append(String.format("%s\t%s\r\n",getSPMFileKeyNameForId(i),flickerParamByKeyIdMap[allParamStringID[i]]))
        }

        for(i in (SPMFileKeyId.FlkSamplingNum.ordinal ) .. (SPMFileKeyId.FlkACDC.ordinal) ){
            spmKeyName = getSPMFileKeyNameForId(i)
            spmKeyData = getFlickerParamByKeyID(i)
            spmKeyData = transFloatStrToEUFloatString(spmKeyData, strWithEUNum)
            recordString.append(String.format("%s\t%s\r\n",spmKeyName,spmKeyData))
        }

        recordString.append(String.format("\r\n%s\t%s\r\n","Time(sec)","Voltage"))
        for (i in 0 until flkData!!.timeDomain.size) {
            val spmKeyTime = flkData!!.timeDomain[i];
            val spmKeyTimeX = String.format("%.6f", spmKeyTime.x)
            val spmKeyTimeY = String.format("%.6f", spmKeyTime.y)
            recordString.append("$spmKeyTimeX" + "\t" + "$spmKeyTimeY" + "\r\n")
        }

        recordString.append(String.format("\r\n%s\t%s\r\n","Hz","Amplitude"))
        for (i in 0 until flkData!!.freqDomain.size) {
            val spmKeyFreq = flkData!!.freqDomain[i];
            val spmKeyFreqX = String.format("%.6f", spmKeyFreq.x)
            val spmKeyFreqY = String.format("%.6f", spmKeyFreq.y)
            recordString.append("$spmKeyFreqX" + "\t" + "$spmKeyFreqY" + "\r\n")
        }

        File(path).writeText(recordString.toString())

    }

    /**
     * Uses the same flavor test as saveAsFlickerFile; all other flavors write the layout of
     * saveAsSpectrumFileOfuSpectrumX.
     */
    fun saveAsSpectrumFile(path:String){
        if (DEV_TYPE=="HATO ONE"){
            saveAsSpectrumFileOfHatoOne(path)
        }
        else{
            saveAsSpectrumFileOfuSpectrumX(path)
        }
    }

    /**
     * Writes header rows ModelName through Memo by ordinal, then the fixed label list with comma
     * decimals for European locales, then one "<n>nm\t<value>" row per spectrum sample. The label
     * list includes IntegrationTime, whose label is "I-Time", so the file carries the marker
     * parseFile uses to recognise spectra. The bare "<n>nm" rows are what nmKeyRegex reads back.
     */
    fun saveAsSpectrumFileOfHatoOne(path:String) {
        var recordString = StringBuilder();
        var paramkeyName:String = "";
        var paramkeyValue:String = "";
        var colorItemsI:ArrayList<String> = getColorParamLabelListOfHatoOne()

        val strWithEUNum = isEuropeanUser()

        //not all key...
        for(i in (SPMFileKeyId.ModelName.ordinal )..(SPMFileKeyId.Memo.ordinal)) {
            paramkeyName = getSPMFileKeyNameForId(i)
            paramkeyValue = getColorParamByKeyID(i)
            recordString.append(String.format("%s\t%s\r\n",paramkeyName,paramkeyValue))
        }


        for ( item in colorItemsI ) {
            val value = getColorParamByKeyID(getSPMFileKeyIdForName(item))
            val formated = transFloatStrToEUFloatString(value,strWithEUNum)
            paramkeyName = item
            recordString.append(String.format("%s\t%s\r\n",paramkeyName,formated))
        }

        val colorSpace = ColorLib.colorSpace
        val spdA = colorSpace.raw
        val spuAmol = colorSpace.umraw

        // raw[0] is taken to be the sample at rawStart, so row i is labelled rawStart + i. With
        // rawStart 380 and rawCount 401, the rows run from "380nm" to "780nm".
        val startSpc = colorSpace.rawStart.toInt()
        val lenSpc   = colorSpace.rawCount.toInt()
        for (i in 0 until lenSpc) {
            recordString.append("${startSpc+i}nm" + "\t" + "${String.format("%.6f", spdA[i])}" + "\r\n")
        }

        File(path).writeText(recordString.toString())
    }


    /**
     * Needs mainActivity for both the locale test and the custom PPFD range from user
     * configuration. Writes header rows, one labelled row per entry of getColorParamLabelList, an
     * "SPD:" block of "<n>nm(mW/m^2)" rows and a "PPFD:" block of "<n>(umol/m^2/s)" rows. These
     * match the key forms parseSpectrometerFile recognises.
     */
    fun saveAsSpectrumFileOfuSpectrumX(path:String) {
        var recordString = StringBuilder();
        var spmKeyName:String = "xxx"
        var spmKeyData:String = "XXX"

        val allParamStringID = SPMFileKeyId.values()
        var ColorParamListArray:ArrayList<String> = getColorParamLabelList()

        val colorSpace = ColorLib.colorSpace
        val spdA = colorSpace.raw
        val spuAmol = colorSpace.umraw

        val spcStart = colorSpace.rawStart.toInt()
        val spcEnd   = colorSpace.rawEnd.toInt()

        val spcLength = colorSpace.rawCount.toInt()

        val strWithEUNum = isEuropeanUser()
        // The configured range text is split on " ~ "; a value such as "400 ~ 700 nm" gives "400"
        // and "700 nm", which are written verbatim into the PFD-CUSTOM label. Text without that
        // separator leaves a single element, and reading ppfdRange[1] then throws.
        val ppfdRange = mainActivity!!.userConfig.getValue(ConfigKey.PPFDRange).split(" ~ ")

        for(i in (SPMFileKeyId.ModelName.ordinal) .. (SPMFileKeyId.Memo.ordinal)) {
            spmKeyName = getSPMFileKeyNameForId(i)
            // The header value is built with a string template, so a missing entry is written as
            // "null".
            spmKeyData = "${colorParamByKeyIdMap[allParamStringID[i]]}"
            recordString.append(String.format("%s\t%s\r\n", spmKeyName, spmKeyData))
        }
        // Each label first picks a format string. The custom-range and plain cases append and
        // continue at once; the rest fall through to the argument switch below, which supplies
        // wavelength bounds or a literal '%'. With spcStart 380 and spcEnd 780, PFD becomes
        // "PFD(380~780 nm)", PFD-UV becomes "PFD-UV(380~400 nm)" and PFD-FR becomes
        // "PFD-FR(700~780 nm)". Labels the chain does not list are written under their plain name.
        for (item in ColorParamListArray) {
            val keyID = getSPMFileKeyIdForName(item)
            val index = keyID.ordinal
            spmKeyData = getColorParamByKeyID(keyID)
            spmKeyData = transFloatStrToEUFloatString(spmKeyData, strWithEUNum)
            spmKeyName = item;
            var formatStr = ""
            // The temperature and integration-time labels come out as "Temperature (Degree C)" and
            // "I-Time (us)", the exact texts parseSpectrometerFile checks when reading a file
            // back.
            if (index == SPMFileKeyId.Temperature.ordinal) {
                formatStr = "%s (Degree C)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.Humidity.ordinal){
                formatStr = "%s (%sRH)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.LUX.ordinal) {
                formatStr = "%s (lx)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.CCT.ordinal) {
                formatStr = "%s (K)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.IntegrationTime.ordinal) {
                formatStr = "%s (us)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.LambdaP.ordinal) {
                formatStr = "%s(nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.LambdaPValue.ordinal) {
                formatStr = "%s(mW/m^2)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.LambdaD.ordinal) {
                formatStr = "%s(nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.Purity.ordinal) {
                formatStr = "%s(%s)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.IRR.ordinal) {
                formatStr = "%s(W/m^2)\t%s\r\n"
                spmKeyName = item
            }
            else if((index == SPMFileKeyId.PPFD.ordinal)) {
                formatStr = "%s(400~700 nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFD.ordinal) {
                formatStr = "%s(%d~%d nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFDUV.ordinal) {
                formatStr = "%s(%d~400 nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFDB.ordinal) {
                formatStr = "%s(400~500 nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFDG.ordinal) {
                formatStr = "%s(500~600 nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFDR.ordinal) {
                formatStr = "%s(600~700 nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(index == SPMFileKeyId.PFDFR.ordinal) {
                formatStr = "%s(700~%d nm)\t%s\r\n"
                spmKeyName = item
            }
            else if(getSPMFileKeyNameForId(keyID) == "PFD-CUSTOM"){
                formatStr = "%s(%s~%s)\t%s\r\n"
                spmKeyName = getSPMFileKeyNameForId(keyID)
                recordString.append(String.format(formatStr, spmKeyName, ppfdRange[0],ppfdRange[1], spmKeyData))
                continue
            }
            else {
                formatStr = "%s\t%s\r\n"
                spmKeyName = getSPMFileKeyNameForId(keyID)
                recordString.append(String.format(formatStr, spmKeyName, spmKeyData))
                continue
            }

            spmKeyName = item
            if (index == SPMFileKeyId.PFD.ordinal) {
                recordString.append(String.format(formatStr, spmKeyName, spcStart, spcEnd, spmKeyData))
            } else if (index == SPMFileKeyId.PFDUV.ordinal) {
                recordString.append(String.format(formatStr, spmKeyName, spcStart, spmKeyData))
            } else if (index == SPMFileKeyId.PFDFR.ordinal) {
                recordString.append(String.format(formatStr, spmKeyName, spcEnd, spmKeyData))
            } else if ((index == SPMFileKeyId.Humidity.ordinal)||(index == SPMFileKeyId.Purity.ordinal)) {
                // The percent sign is passed through %s because a literal % in the format string
                // would be read as a conversion. Humidity becomes "Humidity (%RH)", the exact
                // label parseSpectrometerFile matches, and Purity becomes "Purity(%)".
                recordString.append(String.format(formatStr, spmKeyName, "%", spmKeyData))
            } else {
                recordString.append(String.format(formatStr, spmKeyName, spmKeyData))
            }
        }

        // The SPD and PPFD blocks are each preceded by a bare "\n" rather than CRLF.
        recordString.append(String.format("\n"));
        recordString.append(String.format("SPD:\r\n"))

        for (i in 0 until spcLength) {
            // Row i is labelled spcStart + i and reads index i, so spdA and spuAmol are both taken
            // to start at the first wavelength and to hold spcLength samples.
            recordString.append("${spcStart+i}nm(mW/m^2)" + "\t" + "${String.format("%.6f", spdA[i])}" + "\r\n")
        }

        recordString.append(String.format("\n"));
        recordString.append(String.format("PPFD:\r\n"))
        for (i in 0 until spcLength) {
            // These photon rows match ppfdKeyRegex, which parseSpectrometerFile skips on reading.
            recordString.append("${spcStart+i}(umol/m^2/s)" + "\t" + "${String.format("%.6f", spuAmol[i])}" + "\r\n" )
        }

        File(path).writeText(recordString.toString())
    }

    // fills ColorLib.colorSpace with the spectrum and stores the calculated color parameters
    fun siColorCalc(rawStart: Float, rawEnd: Float, floatBuf: ArrayList<Float>) {
        // doReset runs first. Then rawCount, rawStart and rawEnd are set from the buffer, with
        // rawEnd = rawStart + rawCount - 1, so 401 samples from 380 give 780. Samples are copied
        // into raw from index 0, so raw[i] is taken as wavelength rawStart + i.
        // xspcet_GetIrradiance and xspcet_GetMicroMole, by contrast, index raw as wavelength minus
        // 350.
        ColorLib.colorSpace.doReset()
        ColorLib.colorSpace.rawCount = floatBuf.size.toFloat()
        val colorSpace = ColorLib.colorSpace
        colorSpace.rawStart = rawStart
        colorSpace.rawEnd = colorSpace.rawStart + colorSpace.rawCount - 1
        for (i in 0 until floatBuf.size) {
            ColorLib.colorSpace.raw[i] = floatBuf[i]
        }
        // The range is read before the calculation and needs mainActivity; its text is parsed
        // further down for PFD-CUSTOM.
        val ppfdRange = mainActivity!!.userConfig.getValue(ConfigKey.PPFDRange).split(" ~ ")

        // doCalculateColorParams reads the inputs set above. Each result is then stored as
        // Float.toString text, overwriting any value under the same key that was read from the
        // file.
        ColorLib.doCalculateColorParams()
        colorParamByKeyIdMap[SPMFileKeyId.LUX] = ColorLib.colorSpace.lux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.FC] = ColorLib.colorSpace.footCandle.toString()
        colorParamByKeyIdMap[SPMFileKeyId.CCT] = ColorLib.colorSpace.cct.toString()
        colorParamByKeyIdMap[SPMFileKeyId.DeltaUV] = ColorLib.colorSpace.deltaUV.toString()
        colorParamByKeyIdMap[SPMFileKeyId.SmallX] = ColorLib.colorSpace.smallX.toString()
        colorParamByKeyIdMap[SPMFileKeyId.SmallY] = ColorLib.colorSpace.smallY.toString()
        colorParamByKeyIdMap[SPMFileKeyId.SmallX10] = ColorLib.colorSpace.smallX10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.SmallY10] = ColorLib.colorSpace.smallY10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.U] = ColorLib.colorSpace.u.toString()
        colorParamByKeyIdMap[SPMFileKeyId.V] = ColorLib.colorSpace.v.toString()
        colorParamByKeyIdMap[SPMFileKeyId.U10] = ColorLib.colorSpace.u10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.V10] = ColorLib.colorSpace.v10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.DeltaX] = ColorLib.colorSpace.deltaX.toString()
        colorParamByKeyIdMap[SPMFileKeyId.DeltaY] = ColorLib.colorSpace.deltaY.toString()
        colorParamByKeyIdMap[SPMFileKeyId.DeltaU] = ColorLib.colorSpace.deltaU.toString()
        colorParamByKeyIdMap[SPMFileKeyId.DeltaV] = ColorLib.colorSpace.deltaV.toString()
        colorParamByKeyIdMap[SPMFileKeyId.LambdaD] = ColorLib.colorSpace.lambdaD.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigX] = ColorLib.colorSpace.bigX.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigY] = ColorLib.colorSpace.bigY.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigZ] = ColorLib.colorSpace.bigZ.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigX10] = ColorLib.colorSpace.bigX10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigY10] = ColorLib.colorSpace.bigY10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.BigZ10] = ColorLib.colorSpace.bigZ10.toString()
        colorParamByKeyIdMap[SPMFileKeyId.LuxSP] = ColorLib.colorSpace.luxSP.toString()
        colorParamByKeyIdMap[SPMFileKeyId.Purity] = ColorLib.colorSpace.purity.toString()
        colorParamByKeyIdMap[SPMFileKeyId.CRI] = ColorLib.colorSpace.criAvg.toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR1] = ColorLib.colorSpace.cri[0].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR2] = ColorLib.colorSpace.cri[1].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR3] = ColorLib.colorSpace.cri[2].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR4] = ColorLib.colorSpace.cri[3].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR5] = ColorLib.colorSpace.cri[4].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR6] = ColorLib.colorSpace.cri[5].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR7] = ColorLib.colorSpace.cri[6].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR8] = ColorLib.colorSpace.cri[7].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR9] = ColorLib.colorSpace.cri[8].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR10] = ColorLib.colorSpace.cri[9].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR11] = ColorLib.colorSpace.cri[10].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR12] = ColorLib.colorSpace.cri[11].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR13] = ColorLib.colorSpace.cri[12].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR14] = ColorLib.colorSpace.cri[13].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CriR15] = ColorLib.colorSpace.cri[14].toString()
        colorParamByKeyIdMap[SPMFileKeyId.CQS] = ColorLib.colorSpace.cqs.toString()
        colorParamByKeyIdMap[SPMFileKeyId.GAI] = ColorLib.colorSpace.gai.toString()
        colorParamByKeyIdMap[SPMFileKeyId.TLCI] = ColorLib.colorSpace.tlci.toString()
        colorParamByKeyIdMap[SPMFileKeyId.TM30Rf] = ColorLib.colorSpace.tm30Rf.toString()
        colorParamByKeyIdMap[SPMFileKeyId.TM30Rg] = ColorLib.colorSpace.tm30Rg.toString()
        // Irradiance is not taken from colorSpace; it is summed here over the stored wavelength
        // range with the trapezoid rule in xspcet_GetIrradiance.
        colorParamByKeyIdMap[SPMFileKeyId.IRR] =
            xspcet_GetIrradiance(ColorLib.colorSpace.rawStart.toInt(), ColorLib.colorSpace.rawEnd.toInt()).toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFD] = ColorLib.colorSpace.pfd.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PPFD] = ColorLib.colorSpace.ppfd.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDUV] = ColorLib.colorSpace.pfd_uv.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDB] = ColorLib.colorSpace.pfd_b.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDG] = ColorLib.colorSpace.pfd_g.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDR] = ColorLib.colorSpace.pfd_r.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDFR] = ColorLib.colorSpace.pfd_fr.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDBGR] = ColorLib.colorSpace.pfd_bg.toString()
        colorParamByKeyIdMap[SPMFileKeyId.PFDRFRR] = ColorLib.colorSpace.pfd_rfr.toString()
        // The end bound is cut at "nm" and then at the first space, so "700 nm" gives "700 " and
        // then "700". The start is parsed as it stands: "400" works, but a start carrying a unit
        // or space throws NumberFormatException.
        val rangeEndChunks = ppfdRange[1].split("nm")
        val rangeEndParts = rangeEndChunks[0].split(" ")
        colorParamByKeyIdMap[SPMFileKeyId.PFDCUSTOM] =
            xspcet_GetMicroMole(ppfdRange[0].toInt(), rangeEndParts[0].toInt()).toString()
        colorParamByKeyIdMap[SPMFileKeyId.LambdaP] = ColorLib.colorSpace.lambdaP.toString()
        colorParamByKeyIdMap[SPMFileKeyId.LambdaPValue] = ColorLib.colorSpace.lambdaPValue.toString()
        colorParamByKeyIdMap[SPMFileKeyId.IntegrationTime] = ColorLib.colorSpace.expTime.toString()
        colorParamByKeyIdMap[SPMFileKeyId.MelanopicLux] = ColorLib.colorSpace.MelanopicLux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.MelanopicRatio] = ColorLib.colorSpace.MelanopicRatio.toString()
        colorParamByKeyIdMap[SPMFileKeyId.MelanopicDaylightLux] = ColorLib.colorSpace.MelanopicDaylightLux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.MelanopicIrr] = ColorLib.colorSpace.MelanopicIrr.toString()
        colorParamByKeyIdMap[SPMFileKeyId.RhodopicLux] = ColorLib.colorSpace.RhodopicLux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.ChloropicLux] = ColorLib.colorSpace.ChloropicLux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.ErythropicLux] = ColorLib.colorSpace.ErythropicLux.toString()
        colorParamByKeyIdMap[SPMFileKeyId.HatoGallilux] = ColorLib.colorSpace.gallilux.toString()
        // Temperature and humidity enter the map only when nonzero and are then set back to 0 in
        // colorSpace. When they are zero, the map keeps any entry it already had.
        if (ColorLib.colorSpace.temp != 0f) {
            colorParamByKeyIdMap[SPMFileKeyId.Temperature] = ColorLib.colorSpace.temp.toString()
            ColorLib.colorSpace.temp = 0f
        }
        if (ColorLib.colorSpace.humid != 0f) {
            colorParamByKeyIdMap[SPMFileKeyId.Humidity] = ColorLib.colorSpace.humid.toString()
            ColorLib.colorSpace.humid = 0f
        }
        // A new TM30DataClass is built on each call. ptRfRg takes Rf as x and Rg as y. Each of the
        // 16 reference and test points takes row 0 of its two-row array as x and row 1 as y.
        // add(i, ...) on the new empty lists, with i rising from 0, appends in order.
        tm30Data = TM30DataClass()
        tm30Data?.ptRfRg?.x = ColorLib.colorSpace.tm30Rf
        tm30Data?.ptRfRg?.y = ColorLib.colorSpace.tm30Rg
        for (i in 0 until 16) {
            tm30Data?.ref_cdicon?.add(i, PointF(ColorLib.colorSpace.tm30_ref_cdicon[0][i], ColorLib.colorSpace.tm30_ref_cdicon[1][i]))
            tm30Data?.tst_cdicon?.add(i, PointF(ColorLib.colorSpace.tm30_tst_cdicon[0][i], ColorLib.colorSpace.tm30_tst_cdicon[1][i]))
        }
    }


    /**
     * Set by the matching parser and set to null by the matching clear method; parseFlickerFile
     * sets its path even when reading fails.
     */
    var filepathOfSpectrum:String? = null
    var filepathOfFlicker:String? = null

    /**
     * isEuropeanUser, siColorCalc and saveAsSpectrumFileOfuSpectrumX require this and use !!.
     * parseFlickerFile checks for null and skips its configuration fallback when it is absent.
     */
    var mainActivity : MainActivity? = null;

    /**
     * Time samples are (seconds, voltage) points and frequency samples are (Hz, amplitude) points,
     * matching the section headers of the flicker file; sampleRate and sampleNumber default to 0.
     */
    data class FlickerDataClass(
        var timeDomain: ArrayList<PointF> = ArrayList<PointF>(),
        var freqDomain: ArrayList<PointF> = ArrayList<PointF>(),
        var sampleRate: Int = 0,
        var sampleNumber: Int = 0
    )

    /**
     * Null until parseFlickerFile succeeds, and null again after clearFlickerData; both flicker
     * savers dereference it with !!.
     */
    var flkData: FlickerDataClass? = null

    /**
     * ptRfRg holds Rf as x and Rg as y; the two lists hold the 16 reference and test points that
     * siColorCalc copies in.
     */
    data class TM30DataClass(
        var ptRfRg: PointF = PointF(),
        var ref_cdicon: ArrayList<PointF> = ArrayList<PointF>(),
        var tst_cdicon: ArrayList<PointF> = ArrayList<PointF>()
    )

    /**
     * Null until siColorCalc runs, and null again after clearSpectrumData.
     */
    var tm30Data: TM30DataClass? = null

    enum class SPMFileType {
        Unknown,   //should be the first for initial process....
        Spectrometer,
        Flicker
    }

    data class SpecDataClass(
        var start: Float,
        var end: Float,
        var data: ArrayList<Float>
    )



    /*
     * scoped for native..
     */
    // filled by nativeParseFile
    class DataPair { var key: String = ""; var value: String = "" }


    /**
     * Implemented in the native library loaded by init; calling it before that load throws
     * UnsatisfiedLinkError.
     */
    external fun stringFromJNI(): String
    /**
     * Fills dataOutPair with key/value pairs. parseSpectrometerFile treats any nonzero return as
     * failure and walks the list in order, so the first spectrum key it meets sets the start
     * wavelength.
     */
    private external fun nativeParseFile(filepath:String, dataOutPair:ArrayList<DataPair>) : Int

    // irradiance between two wavelengths (nm), trapezoid-corrected
    fun xspcet_GetIrradiance(spcStart: Int, spcEnd: Int) : Float {
        // Wavelength w is read from raw[w - 350], and samples whose index falls outside 0..451,
        // that is outside 350..801 nm, are skipped. Summing 1 nm samples and subtracting half of
        // each end sample is the trapezoid rule. Dividing by 1000 turns the mW/m^2 spectrum units
        // into the W/m^2 that the spectrum writer uses for IRR. For example, samples 10, 20 and 30
        // at 380..382 nm sum to 60; subtracting (10 + 30) / 2 = 20 leaves 40, returned as 0.04.
        var spcCt = spcEnd - spcStart + 1
        var irr = 0f
        for (i in 0 until spcCt) {
            var idx = spcStart+i-350
            if ((idx >= 0) && (idx < 452)) {
                irr += ColorLib.colorSpace.raw[idx]
            }
        }
        // Each end sample is clamped on one side only: a start below 350 uses raw[0], and an end
        // above 801 uses raw[451].
        val ed = if (spcStart < 350) ColorLib.colorSpace.raw[0] else ColorLib.colorSpace.raw[spcStart-350]
        val ee = if (spcEnd > 801) ColorLib.colorSpace.raw[451] else ColorLib.colorSpace.raw[spcEnd-350]
        return (irr - (ed + ee) / 2) / 1000
    }

    /**
     * Uses the same indexing and trapezoid rule as xspcet_GetIrradiance, but first converts each
     * sample with xspect_GetMicroMole_value. When start equals end, the single converted sample is
     * used without halving, or 0 if it lies outside 350..801 nm. Both paths divide by 1000. A raw
     * value of 2.0 at 500 nm alone gives 2.0 × 0.008359347 × 500 = 8.359347, returned as
     * 0.008359347.
     */
    fun xspcet_GetMicroMole(spcStart: Int, spcEnd: Int) : Float {
        var umole:Float = 0f
        var spcCt   = spcEnd - spcStart + 1;
        if ( spcStart == spcEnd ) {

            var idx = spcStart - 350

            if ((idx < 0) || (idx >= 452)) {
            } else {
                umole = xspect_GetMicroMole_value( ColorLib.colorSpace.raw[idx], idx+350 );
            }
        } else {
            var sp = 0f;
            for (i in 0 until spcCt) {
                var idx = spcStart+i-350

                if( (idx < 0) ||(idx >= 452)){ }
                else{
                    sp += xspect_GetMicroMole_value(ColorLib.colorSpace.raw[idx], idx+350) }
            }
            var ed = 0.toFloat()
            if(spcStart<350){
                ed = (xspect_GetMicroMole_value(ColorLib.colorSpace.raw[0],350))
            }
            else{
                ed  = (xspect_GetMicroMole_value(ColorLib.colorSpace.raw[spcStart-350],spcStart))
            }

            var ee = 0.toFloat()
            if (spcEnd>801){
                ee = (xspect_GetMicroMole_value(ColorLib.colorSpace.raw[451],801))
            }
            else{
                ee = (xspect_GetMicroMole_value(ColorLib.colorSpace.raw[spcEnd-350],spcEnd))
            }
            umole = (sp-(ed+ee)/2)
        }

        var umole_rpt = umole/1000
        return umole_rpt;
    }


    /**
     * The power is scaled linearly by both the wavelength and the fixed factor.
     */
    fun xspect_GetMicroMole_value(spcPower:Float, spcWavelength:Int) : Float {
        var ret = (spcPower * 0.008359347f * spcWavelength)
        return ret;
    }

    /**
     * Resets only this object's flicker state; ColorLib.flickerSpace keeps its last values.
     */
    fun clearFlickerData() {
        filepathOfFlicker = null
        flickerParamByKeyIdMap.clear()
        flkData = null
    }

    /**
     * Resets only this object's spectrum state. ColorLib.colorSpace is not touched, so its last
     * spectrum stays available to the save methods and the xspcet functions.
     */
    fun clearSpectrumData() {
        filepathOfSpectrum = null
        colorParamByKeyIdMap.clear()
        tm30Data = null
    }

    /**
     * Labels for every id from FlkFrequency through FlkACDC by ordinal;
     * saveAsFlickerFileOfuSpectrumX writes a wider range that starts at FlkSamplingNum.
     */
    fun getFlickerParamLabelListOfuSpectrumX():ArrayList<String>{
        var FlickerParamListArray:ArrayList<String> = java.util.ArrayList<String> ()
        for(i in (SPMFileKeyId.FlkFrequency.ordinal ) .. (SPMFileKeyId.FlkACDC.ordinal) ){
            FlickerParamListArray.add(getSPMFileKeyNameForId(i))
        }

        return FlickerParamListArray;
    }
    /**
     * A fixed set of eight labels in display order; saveAsFlickerFileOfHatoOne writes them in this
     * order and looks up each value again by name.
     */
    fun getFlickerParamLabelListOfHatoOne():ArrayList<String>{
        var FlickerParamListArray:ArrayList<String> = java.util.ArrayList<String> ()

        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkSamplingNum))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkSamplingFreq))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkFrequency))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkIESPct))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkIESIndex))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkMin))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkMax))
        FlickerParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FlkAvg))

        return FlickerParamListArray;
    }
    /**
     * Chooses by the same flavor string test as saveAsFlickerFile.
     */
    fun getFlickerParamLabelList():ArrayList<String>{
        return if( DEV_TYPE =="HATO ONE") getFlickerParamLabelListOfHatoOne()
        else getFlickerParamLabelListOfuSpectrumX()
    }

    /**
     * Matches the build flavor by exact string. The third and fourth branches return the same
     * list, and any unmatched flavor gets the LUX-through-IRR ordinal range.
     */
    fun getColorParamLabelList() : ArrayList<String> {
        if(DEV_TYPE =="HATO ONE"){
            return getColorParamLabelListOfHatoOne()
        }
        else if(DEV_TYPE =="DL001照明侦探"){
            return getColorParamLabelListOfuSpectrumDRL()
        }
        else if((DEV_TYPE =="uSpectrumPAR")||(DEV_TYPE =="HiPoint")){
            return getColorParamLabelListOfuSpectrumPAR()
        }
        else if(DEV_TYPE =="uSpectrumMK"){
            return getColorParamLabelListOfuSpectrumPAR()    //same list as uSpectrumPAR
        }
        else{
            return getColorParamLabelListOfuSpectrumX()
        }
    }

    /**
     * Temperature and humidity come first, then several ordinal ranges of SPMFileKeyId, then IRR
     * last. Each range includes whatever ids the enum declares between its ends, so reordering the
     * enum changes this list and the saved file.
     */
    fun getColorParamLabelListOfuSpectrumPAR() : ArrayList<String> {
        var ColorParamListArray:ArrayList<String> = java.util.ArrayList<String> ()
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.Temperature.ordinal ))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.Humidity.ordinal ))

        for (i in (SPMFileKeyId.PPFD.ordinal ) .. (SPMFileKeyId.PFDCUSTOM.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }

        for (i in (SPMFileKeyId.LUX.ordinal ) .. (SPMFileKeyId.SmallY.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }
        for (i in (SPMFileKeyId.U.ordinal ) .. (SPMFileKeyId.V.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }

        for (i in (SPMFileKeyId.DeltaX.ordinal ) .. (SPMFileKeyId.LambdaD.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }


        for (i in (SPMFileKeyId.Purity.ordinal ) .. (SPMFileKeyId.CriR15.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.IRR.ordinal))

        return ColorParamListArray
    }

    /**
     * Uses the same LUX-through-IRR ordinal range as getColorParamLabelListOfuSpectrumX.
     */
    fun getColorParamLabelListOfuSpectrumDRL() : ArrayList<String> {
        var ColorParamListArray: ArrayList<String> = java.util.ArrayList<String>()
        for (i in (SPMFileKeyId.LUX.ordinal ) .. (SPMFileKeyId.IRR.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }
        return ColorParamListArray
    }

    fun getColorParamLabelListOfuSpectrumX() :ArrayList<String> {
        var ColorParamListArray:ArrayList<String> = java.util.ArrayList<String> ()
        for (i in (SPMFileKeyId.LUX.ordinal ) .. (SPMFileKeyId.IRR.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }
        return ColorParamListArray;
    }

    /**
     * Fixed labels in file order. IntegrationTime is last, and its label "I-Time" is the text
     * parseFile looks for when recognising a spectrum file.
     */
    fun getColorParamLabelListOfHatoOne() : ArrayList<String> {
        var ColorParamListArray:ArrayList<String> = java.util.ArrayList<String> ()
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.LUX))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.HatoGallilux))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.CCT))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.CRI))

        for (i in (SPMFileKeyId.CriR1.ordinal ) .. (SPMFileKeyId.CriR15.ordinal) ) {
            ColorParamListArray.add(getSPMFileKeyNameForId(i))
        }

        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.FC))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.SmallX))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.SmallY))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.U))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.V))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.LambdaP))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.LambdaPValue))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.LambdaD))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.BigX))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.BigY))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.BigZ))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.LuxSP))
        ColorParamListArray.add(getSPMFileKeyNameForId(SPMFileKeyId.IntegrationTime))

        return ColorParamListArray
    }

    /**
     * Returns "0" only when the key is absent; a stored empty string is returned as it is.
     */
    fun getFlickerParamByKeyID(keyId: SPMFileKeyId): String {
        var value = "0"
        flickerParamByKeyIdMap[keyId]?.let { value = it }
        return value;
    }

    fun getFlickerParamByKeyID(idx: Int): String {
        return getFlickerParamByKeyID(SPMFileKeyId.values()[idx])
    }

    /**
     * Follows the same rule as getFlickerParamByKeyID: "0" only when the key is absent.
     */
    fun getColorParamByKeyID(keyId: SPMFileKeyId): String {
        var value = "0"
        this.colorParamByKeyIdMap[keyId]?.let { value = it }
        return value
    }

    fun getColorParamByKeyID(idx: Int): String {
        return getColorParamByKeyID(SPMFileKeyId.values()[idx]);
    }

    /**
     * Computes from whatever spectrum ColorLib.colorSpace currently holds and stores the result as
     * PFD-CUSTOM, replacing the value siColorCalc derived from the configured range.
     */
    fun calculatePpfdCustomRange(rangeStart:Int,rangeEnd:Int){
        var rangeAns = xspcet_GetMicroMole(rangeStart,rangeEnd)

        this.colorParamByKeyIdMap.set(SPMFileKeyId.PFDCUSTOM,rangeAns.toString())
    }

    /**
     * Runs the same calculation without storing the result; when start equals end it returns the
     * single converted sample, as xspcet_GetMicroMole does.
     */
    fun getPpfdCustomRange(rangeStart:Int,rangeEnd:Int) : String{
        var rangeAns = xspcet_GetMicroMole(rangeStart,rangeEnd)
        return rangeAns.toString()
    }

}
