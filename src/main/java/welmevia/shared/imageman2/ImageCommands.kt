/*
 * Holds one command locator per external image or archive tool, all resolved against the same
 * search path.
 */
package welmevia.shared.imageman2

class ImageCommands(
    searchPath: String
) {
    val cmdImConvert = CmdLocator(searchPath, "convert")
    /**
     * Locators that are given two words, such as gm with convert, name a program followed by its
     * subcommand.
     */
    val cmdGmConvert = CmdLocator(searchPath, "gm","convert")
    val cmdVips = CmdLocator(searchPath, "vips")
    val cmdVipsThumbnail = CmdLocator(searchPath, "vipsthumbnail")
    val cmdIdentify = CmdLocator(searchPath, "gm", "identify")
    val cmdImageMagickIdentify = CmdLocator(searchPath, "identify" )
    val cmdComposite = CmdLocator(searchPath, "gm", "composite")
    val cmdDcRaw = CmdLocator( searchPath, "dcraw" )
    val cmdDcRawEmu = CmdLocator(searchPath, "dcraw_emu")
    val cmdDcRawEmuSnapshot = CmdLocator(searchPath, "dcraw_emu_snapshot")
    val cmdUnzip = CmdLocator(searchPath,"unzip")
}
