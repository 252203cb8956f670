/*
 * Keeps a list of selected parameter labels in a text file, one per line, for either spectrum or
 * flicker parameters. Construction and reload read the file, keep only lines that are valid labels
 * for the type, fall back to the first five labels when none remain, and write the result back, so
 * after loading the file matches items.
 */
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
        // A missing file is created empty, so a first run reads no lines and ends with the
        // defaults.
        if (!file.exists()) file.createNewFile()
        file.forEachLine {
            items.add(it)
        }
        /**
         * check content matched
         */
        val spmFile = SPMFile()
        var validLabels: List<String>
        validLabels = spmFile.getFlickerParamLabelList()
        if (selectorFileType == SelectorFileType.Spectrum)
            validLabels = spmFile.getColorParamLabelList()
        else if (selectorFileType == SelectorFileType.Flicker)
            validLabels = spmFile.getFlickerParamLabelList()
        val matchedItems = LinkedList<String>()
        // Keeps the file's order and any duplicates; lines that are not valid labels are dropped.
        for (matchName in items) {
            if (validLabels.contains(matchName))
                matchedItems.add(matchName)
        }
        items.clear()
        items = matchedItems.clone() as LinkedList<String>
        if (items.size == 0) {
            if (selectorFileType == SelectorFileType.Spectrum) {
                loadDefaults(SelectorFileType.Spectrum)
            } else {
                loadDefaults(SelectorFileType.Flicker)
            }
        }
        save()
    }

    //reload
    fun reload() {
        loadFile(path)
    }

    //load default content
    fun loadDefaults(selectorFileType: SelectorFileType) {
        val spmFile = SPMFile()
        var paramList: List<String>
        paramList = if (selectorFileType == SelectorFileType.Spectrum)
            spmFile.getColorParamLabelList()
        else
            spmFile.getFlickerParamLabelList()

        items.clear()

        // Takes the first five labels, and a list shorter than five throws
        // IndexOutOfBoundsException. It does not save, so callers other than loadFile must call
        // save to persist the result.
        for (i in 0..4) {
            items.add(paramList[i])
        }
    }

    //save content
    fun save() {
        val file = File(path)
        // bufferedWriter truncates the file, so it is fully replaced by items, each followed by
        // "\n".
        file.bufferedWriter().use { out ->
            items.forEach {
                out.write(it + "\n")
            }
        }

    }


    enum class SelectorFileType {
        Spectrum, Flicker
    }
}
