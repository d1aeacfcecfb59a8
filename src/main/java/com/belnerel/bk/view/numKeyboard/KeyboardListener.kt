package com.belnerel.bk.view.numKeyboard

/**
 * The two save keys of [NumKeyboardView]: save and leave, or save and start the next entry.
 */
interface KeyboardListener {
    fun onSave()

    fun onSaveAgain()
}
