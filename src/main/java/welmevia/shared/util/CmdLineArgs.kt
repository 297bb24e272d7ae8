/*
 * Keeps the original input in allArgs and hands a mutable copy to CmdLineUtil.extractOptionsAny
 * for options; nextArg walks that copy in order.
 */
package welmevia.shared.util

import welmevia.shared.collection.MultiValueMap

class CmdLineArgs(args: Array<String>) {
    val allArgs: List<String> = listOf(*args)
    val args : List<String> get() = _args
    val options: MultiValueMap<String, String>
    val _args : MutableList<String>
    private var argPos: Int = 0

    init  {
        _args = args.toMutableList()
        options = CmdLineUtil.extractOptionsAny(_args)
    }

    fun nextArg(): String {
        // Throws IndexOutOfBoundsException once every remaining argument has been read.
        return  _args[argPos++]
    }

}
