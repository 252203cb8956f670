package com.nordatra.uspectrumx.screen.module

import com.nordatra.uspectrumx.MKModule.FileIO.SPMFile
import java.io.File
import java.util.LinkedList

class SelectorFile(val path: String, private val selectorFileType: SelectorFileType) {
    private val TAG = "SelectorFile"
    var items = LinkedList<String>()
        private set

    init {
        loadFile(path)
    }

    //read file
    private fun loadFile(path: String) {
        items.clear()
        val file = File(path)
        if (!file.exists()) file.createNewFile()
        file.forEachLine {
            items.add(it)
        }
        /**
         * check content matched
         */
        val spmFile = SPMFile()
        var currencyName: List<String>
        currencyName = spmFile.getFlickerParamLabelList()
        if (selectorFileType == SelectorFileType.Spectrum)
            currencyName = spmFile.getColorParamLabelList()
        else if (selectorFileType == SelectorFileType.Flicker)
            currencyName = spmFile.getFlickerParamLabelList()
        val checkContentsMatched = LinkedList<String>()
        for (matchName in items) {
            if (currencyName.contains(matchName))
                checkContentsMatched.add(matchName)
        }
        items.clear()
        items = checkContentsMatched.clone() as LinkedList<String>
        if (items.size == 0) {
            if (selectorFileType == SelectorFileType.Spectrum) {
                loadDefaults(SelectorFileType.Spectrum)
            } else {
                loadDefaults(SelectorFileType.Flicker)
            }
        }
        save()
        val summary = "size:" + items.size + ", " + items.toString()
    }

    //reload
    fun reload() {
        loadFile(path)
    }

    //load default content
    fun loadDefaults(selectorFileType: SelectorFileType) {
        val spmFile = SPMFile()
        var colorParamList: List<String>
        colorParamList = if (selectorFileType == SelectorFileType.Spectrum)
            spmFile.getColorParamLabelList()
        else
            spmFile.getFlickerParamLabelList()

        items.clear()

        for (i in 0..4) {
            items.add(colorParamList[i])
        }
    }

    //save content
    fun save() {
        val fileContent = File(path)
        fileContent.bufferedWriter().use { out ->
            items.forEach {
                out.write(it + "\n")
            }
        }

    }


    enum class SelectorFileType {
        Spectrum, Flicker
    }
}
